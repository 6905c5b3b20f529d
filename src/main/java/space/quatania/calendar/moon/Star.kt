package space.quatania.calendar.moon

/** one star: unit-square position, diameter dp, opacity, eases in after [delay] */
internal class Star(val x: Double, val y: Double, val diameter: Double, val opacity: Double, val delay: Double)
