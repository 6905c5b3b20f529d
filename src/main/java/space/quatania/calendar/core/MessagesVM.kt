package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * Decoding requires locale, bcp47 and strings; draft, plurals and fallback may be omitted.
 */
@Serializable
data class MessagesVM(
    val locale: String,
    val bcp47: String,
    val draft: Boolean = false,
    val strings: Map<String, String>,
    val plurals: List<String> = emptyList(),
    val fallback: List<String> = emptyList()
) {
    // Falls back to the key itself when no translation exists
    fun get(key: String): String = strings[key] ?: key
}
