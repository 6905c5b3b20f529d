package space.quatania.calendar.core

import kotlinx.serialization.json.Json

/**
 * The one Json every core payload goes through. Keys the app does not know are skipped.
 */
val coreJson = Json { ignoreUnknownKeys = true }
