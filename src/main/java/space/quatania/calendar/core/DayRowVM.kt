package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * One day, fully composed for a calendar row.
 */
@Serializable
data class DayRowVM(
    val iso: String,
    val westernDay: Int,
    val westernMonth: Int,
    val weekday: Int,
    val lunar: Int,
    val numeral: String,
    val tibetanMonth: Int,
    val illumination: Double,
    val waxing: Boolean,
    val phase: String,
    val moon: String,
    val moonLabel: String,
    val isToday: Boolean,
    val marked: Boolean,
    val festival: Boolean,
    val tsog: Boolean,
    val observances: List<ObservanceVM>,
    val tibWeekday: String,
    val eclipse: EclipseVM? = null,
    val skipped: String? = null,
    val repeated: String? = null,
    val haircut: HaircutVM? = null,
    val dateShort: String,
    val weekdayShort: String,
    val away: Int? = null,
    val countdown: String? = null,
    val soon: Boolean = false,
    val a11y: String,
)
