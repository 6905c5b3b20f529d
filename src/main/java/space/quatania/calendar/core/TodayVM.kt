package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * View model for today.
 * @property iso ISO date.
 * @property zone Time zone used for "today."
 * @property title Title.
 * @property label Label.
 * @property date Western date.
 * @property weekday Day of Western week.
 * @property weekdayTibetan Tibetan weekday.
 * @property lunar Lunar day.
 * @property numeral Tibetan numeral.
 * @property unit Tibetan unit.
 * @property phase Moon phase name.
 * @property moon Moon phase.
 * @property moonLabel Moon phase label.
 * @property illumination Fraction of lit Moon.
 * @property waxing True if waxing.
 * @property tibetanMonth Tibetan month.
 * @property year Tibetan year.
 * @property observances Observances falling today.
 * @property eclipse Eclipse, if present.
 * @property haircut Haircut information, if present.
 * @property skipped Skipped-day note, if any.
 * @property repeated Repeated-day note, if any.
 * @property more Section label for more details.
 * @property upcomingTitle Section label for upcoming days.
 * @property upcoming Upcoming days.
 */
@Serializable
data class TodayVM(
    val iso: String,
    val zone: String,
    val title: String,
    val label: String,
    val date: String,
    val weekday: String,
    val weekdayTibetan: TibWeekdayVM,
    val lunar: Int,
    val numeral: String,
    val unit: String,
    val phase: String,
    val moon: String,
    val moonLabel: String,
    val illumination: Double,
    val waxing: Boolean,
    val tibetanMonth: TibetanMonthVM,
    val year: YearVM,
    val observances: List<ObservanceVM>,
    val eclipse: EclipseVM? = null,
    val haircut: HaircutVM? = null,
    val skipped: String? = null,
    val repeated: String? = null,
    val more: String,
    val upcomingTitle: String,
    val upcoming: List<DayRowVM>,
)
