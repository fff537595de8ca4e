package fr.selsalin.dostuff.presentation.figure

/** The affine identity, packed as `a b tx, c d ty` over an implicit `0 0 1`. */
internal val identityTransform = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)

/**
 * The composed affine `a × b`, both packed as `a b tx, c d ty`, computed in double precision and rounded
 * to float on store.
 */
internal fun affineMultiply(
    a: FloatArray,
    b: FloatArray,
): FloatArray {
    val a00 = a[0].toDouble()
    val a01 = a[1].toDouble()
    val a02 = a[2].toDouble()
    val a10 = a[3].toDouble()
    val a11 = a[4].toDouble()
    val a12 = a[5].toDouble()
    val b00 = b[0].toDouble()
    val b01 = b[1].toDouble()
    val b02 = b[2].toDouble()
    val b10 = b[3].toDouble()
    val b11 = b[4].toDouble()
    val b12 = b[5].toDouble()
    // Applying this to a point runs b first, so b's translation passes through a's linear part
    // before a's own translation is added.
    return floatArrayOf(
        (a00 * b00 + a01 * b10).toFloat(),
        (a00 * b01 + a01 * b11).toFloat(),
        (a00 * b02 + a01 * b12 + a02).toFloat(),
        (a10 * b00 + a11 * b10).toFloat(),
        (a10 * b01 + a11 * b11).toFloat(),
        (a10 * b02 + a11 * b12 + a12).toFloat(),
    )
}

/**
 * The least common multiple of two positive counts.
 */
internal fun leastCommonMultiple(
    first: Int,
    second: Int,
): Int {
    var a = first
    var b = second
    while (b != 0) {
        val remainder = a % b
        a = b
        b = remainder
    }
    // Dividing before multiplying delays overflow. For example, 4 and 6 share 2, giving 4 / 2 × 6
    // = 12.
    return first / a * second
}
