/*
 * A four-value tuple like Pair and Triple, which can be destructured by position.
 */
package com.zalvatra.shapes.struct

data class Quadro<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
