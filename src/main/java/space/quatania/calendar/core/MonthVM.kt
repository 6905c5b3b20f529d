/*
 * One month's calendar data as an immutable serializable value, linked to neighbouring months by
 * prev and next.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * Every property type, including DayRowVM, TibetanMonthVM and MonthRef, must itself be
 * serializable for this to compile.
 */
@Serializable
data class MonthVM(
    val id: String,
    val year: Int,
    val month: Int,
    val title: String,
    val subtitle: String,
    val isCurrent: Boolean,
    val weekdayHeaders: List<String>,
    val leading: Int,
    val days: List<DayRowVM>,
    val tibetanMonths: List<TibetanMonthVM>,
    val legend: String,
    val marked: List<String>,
    val markedTitle: String,
    val prev: MonthRef,
    val next: MonthRef
)
