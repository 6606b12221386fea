/*
 * Builds ComposableLambdaImpl instances, either kept in and reused through a k_2 composer or made
 * fresh, and offers key-derived shift values and a null-tolerant f1_2 comparison.
 */
package app.longmap

import x.f1_2
import x.g1_2
import x.k_2

fun keyShift(number: Int, key: Int): Int {
    // For non-negative keys the shift is 1 to 28; keyShift(2, 13) shifts by 3*3+1=10, giving 2048.
    return number shl ((key % 10) * 3 + 1)
}

fun composableLambda(composer: k_2, key: Int, tracked: Boolean, block: Any): ComposableLambda {
    composer.e(key)
    // Reuse the instance remembered in this group, creating it on first use
    val slot = composer.f()
    // A slot identical to k_2.a.a() gets a new instance passed to G; any other slot must already
    // be a ComposableLambdaImpl, or the cast throws.
    val composableLambdaImpl = if (slot === k_2.a.a()) {
        val value = ComposableLambdaImpl(key, tracked)
        composer.G(value)
        value
    } else {
        slot as ComposableLambdaImpl
    }
    composableLambdaImpl.g(block)
    composer.J()
    return composableLambdaImpl
}

fun composableLambdaNoComposer(key: Int, tracked: Boolean, block: Any): ComposableLambda {
    val composableLambdaImpl = ComposableLambdaImpl(key, tracked)
    composableLambdaImpl.g(block)
    return composableLambdaImpl
}

fun keyOfTwo(key: Int): Int = keyShift(2, key)

fun isSameOrEquivalent(p1: f1_2?, p2: f1_2): Boolean {
    if (p1 == null) return true
    if (p1 is g1_2 && p2 is g1_2) {
        // A null p1 always matches, and a pair that is not both g1_2 never does.
        return !p1.s() || p1 == p2 || p1.j() == p2.j()
    }
    return false
}

fun keyOfOne(key: Int): Int = keyShift(1, key)
