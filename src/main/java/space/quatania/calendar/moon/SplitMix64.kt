package space.quatania.calendar.moon

/** SplitMix64 pseudo-random generator */
internal class SplitMix64(seed: Long) {
    private var state = seed

    fun next(): Long {
        state += -0x61c8864680b583ebL
        var z = state
        // Long multiplication wraps modulo 2^64, and the mixing depends on that wraparound.
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    /** uniform double in [0,1) from the high 53 bits */
    fun nextUnit(): Double = (next() ushr 11) / (1L shl 53).toDouble()
}
