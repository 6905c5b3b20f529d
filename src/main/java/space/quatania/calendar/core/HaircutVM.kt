/*
 * Serializable per-day record with a favourable flag, text, verdict and an optional lead that
 * defaults to null.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class HaircutVM(
    val day: Int,
    val favourable: Boolean,
    val text: String,
    val verdict: String,
    val lead: String? = null,
)
