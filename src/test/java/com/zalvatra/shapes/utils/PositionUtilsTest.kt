/*
 * Unit tests for PositionUtils: its angle helpers, and the overlap checks that run on 10 by 10
 * sprites made by sprite(). Each test starts a headless libGDX application and exits it
 * afterwards, so libGDX's Gdx globals are set while the test runs. The interception tests place a
 * sprite either a few units from a pair or a screen strip, or far from all of them, and expect a
 * hit only in the first case. hasInterceptions reads the static Screen.frameBounds and
 * Screen.shapeBounds, which its test sets before calling it.
 */
package com.zalvatra.shapes.utils

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.math.Rectangle
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.Quadro
import com.zalvatra.shapes.struct.Shape
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.struct.ShapeType
import com.zalvatra.shapes.struct.Size
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PositionUtilsTest
{
    private lateinit var gdx: HeadlessApplication

    @Before
    fun setUp() {
        gdx = HeadlessApplication(object : ApplicationAdapter() {}, HeadlessApplicationConfiguration().apply { updatesPerSecond = -1 })
    }

    @After
    fun tearDown() = gdx.exit()

    // The corner sits at (x, y) and the sprite spans 10 units, so a sprite at 115 beside one at
    // 100 leaves a gap of 115 - 110 = 5.
    private fun sprite(x: Float, y: Float) = Sprite().apply { setBounds(x, y, 10f, 10f) }

    @Test
    fun anglesAndPositions() {
        // From 10 to 350 degrees the shorter turn is 20 degrees backwards, so the expected result
        // is -20 and not +340.
        assertEquals(-20f, PositionUtils.angleDifference(10f, 350f), 0.001f)
        assertEquals(330f, PositionUtils.normalAbsoluteAngleDegrees(-30f), 0.001f)
        // From 350 to 10 the expected target is 370, raised past 360 so that the turn stays +20;
        // from 10 to 20 no wrap is needed.
        assertEquals(370f, PositionUtils.nearestWayAngle(350f, 10f), 0.001f)
        assertEquals(20f, PositionUtils.nearestWayAngle(10f, 20f), 0.001f)
        // From (3, 4), moving 5 at 90 degrees is expected to land at x 3 - 5 = -2, with y still 4.
        val position = PositionUtils.getPosition(3f, 4f, 0f, 5f, 90f)
        assertEquals(-2f, position.x, 0.001f)
        assertEquals(4f, position.y, 0.001f)
    }

    @Test
    fun hasInterceptionCountsLeavingTheBoundsAndTheSizeMarginAroundAPair() {
        val bounds = Rectangle(0f, 0f, 1000f, 1000f)
        val small = Shape(ShapeType(mapOf(Size.L to 100f, Size.S to 50f)), Size.S)
        val holders = mapOf(1 to PairHolder(ShapePair(small), sprite(100f, 100f), sprite(500f, 500f)))
        // At x -5 the sprite sticks out past the left edge of the bounds, which counts as a hit
        // even with no pairs.
        assertTrue(PositionUtils.hasInterception(sprite(-5f, 0f), bounds, 1.1f, emptyMap()))
        // 5 apart: clear at cfx 1.1 alone, touching once the margin grows 2.2 times.
        assertTrue(PositionUtils.hasInterception(sprite(115f, 100f), bounds, 1.1f, holders))
        // This is the same 5 unit gap, now above the pair's second sprite at (500, 500): 515 -
        // 510.
        assertTrue(PositionUtils.hasInterception(sprite(500f, 515f), bounds, 1.1f, holders))
        // At (300, 300) the sprite is 190 units from both pair sprites (300 - 110 and 500 - 310)
        // and lies inside the bounds.
        assertFalse(PositionUtils.hasInterception(sprite(300f, 300f), bounds, 1.1f, holders))
    }

    @Test
    fun hasInterceptionsChecksTheAreasThePairAndOtherPairs() {
        // This static state is shared: a frame strip from x 0 to 100 on the left and a shape strip
        // from x 900 to 1000 on the right.
        Screen.frameBounds = Rectangle(0f, 0f, 100f, 1000f)
        Screen.shapeBounds = Rectangle(900f, 0f, 100f, 1000f)
        // Only the first two sprites of each Quadro get positions; the other two are empty
        // Sprites.
        fun pair(first: Sprite, second: Sprite) = Quadro(first, second, Sprite(), Sprite())
        val apart = pair(sprite(200f, 100f), sprite(300f, 100f))
        // Within each pair the sprites are 90 apart, and the pairs are 190 apart vertically, so
        // nothing touches.
        assertFalse(PositionUtils.hasInterceptions(mapOf(1 to apart, 2 to pair(sprite(200f, 300f), sprite(300f, 300f)))))
        // x 50 lies inside the frame strip.
        assertTrue(PositionUtils.hasInterceptions(mapOf(1 to pair(sprite(50f, 100f), sprite(300f, 100f)))))
        // x 950 lies inside the shape strip.
        assertTrue(PositionUtils.hasInterceptions(mapOf(1 to pair(sprite(200f, 100f), sprite(950f, 100f)))))
        // Within one pair, sprites at 200 and 205 overlap by 5.
        assertTrue(PositionUtils.hasInterceptions(mapOf(1 to pair(sprite(200f, 100f), sprite(205f, 100f)))))
        // The sprite at (305, 105) overlaps the first pair's sprite at (300, 100), so pairs are
        // also checked against each other.
        assertTrue(PositionUtils.hasInterceptions(mapOf(1 to apart, 2 to pair(sprite(200f, 300f), sprite(305f, 105f)))))
    }
}
