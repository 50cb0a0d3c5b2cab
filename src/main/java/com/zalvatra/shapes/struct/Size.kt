/*
 * Three shape sizes, whose ordinal order is S, M, L.
 */
package com.zalvatra.shapes.struct

enum class Size { S, M, L }
