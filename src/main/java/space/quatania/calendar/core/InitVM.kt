/*
 * Serializable record of API version, build, zone and jsZone strings, a consistent flag, today,
 * and a locale list with its default.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class InitVM(
    val apiVersion: Int,
    val build: String,
    val zone: String,
    val jsZone: String,
    val consistent: Boolean,
    val today: String,
    val locales: List<String>,
    val defaultLocale: String,
)
