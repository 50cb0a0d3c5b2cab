/*
 * Two shared libGDX Rectangles, all zero until they are set.
 */
package com.zalvatra.shapes.holder

import com.badlogic.gdx.math.Rectangle

/** The screen's areas: where the frames stand and where the shapes start. */
object Screen
{
    var frameBounds = Rectangle()
    var shapeBounds = Rectangle()
}
