/*
 * Holds one calendar day as an immutable serializable record: Western date, lunar and Tibetan
 * values, moon state, flags, nested view objects, prebuilt display text and steps to the
 * neighbouring days.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats the defaulted nullable properties as optional when decoding; every
 * other property must be present in the input.
 */
@Serializable
data class DayVM(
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
    val a11y: String,
    val title: String,
    val heading: String,
    val weekdayLong: String,
    val weekdayTibetan: TibWeekdayVM,
    val todayWord: String? = null,
    val year: YearVM,
    val facts: List<FactVM>,
    val notice: String? = null,
    val prev: DayStepVM,
    val next: DayStepVM,
)
