/*
 * Geometry helpers for the shapes game: degree arithmetic, rotating an offset about a centre
 * point, and overlap tests on sprite bounding rectangles. hasInterception tests one sprite against
 * the screen bounds and each placed pair's shape and frame sprites, enlarging the rectangles
 * through overlapsRectMultiplied; hasInterceptions tests generated sprite pairs against the Screen
 * frame and shape areas and against each other.
 */
package com.zalvatra.shapes.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.Quadro
import com.zalvatra.shapes.struct.Size
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

object PositionUtils
{

    private fun insideScreen( sprite: Sprite
                            , bounds: Rectangle
                            ): Boolean = bounds.contains(sprite.boundingRectangle)

    // Grows both rectangles in place about their centres by cfx times the ratio of the pair
    // shape's Size.L size to its current size, or by cfx alone if either lookup is null. Example:
    // cfx 1.1, L 1.0, current 0.5 gives 2.2, so a 10x10 rect at (0,0) becomes 22x22 at (-6,-6).
    private fun overlapsRectMultiplied( rect1: Rectangle
                                      , rect2: Rectangle
                                      , cfx: Float = 1.1f
                                      , pair: PairHolder
                                      ): Boolean
    {
        var coeficient = cfx
        val currentSize = pair.pair.shape.type.sizes[pair.pair.shape.size]
        val largestSize = pair.pair.shape.type.sizes[Size.L]

        if (currentSize != null && largestSize != null)
            coeficient = cfx * (largestSize / currentSize)

        val width1 = rect1.width
        val height1 = rect1.height
        rect1.setSize(width1 * coeficient, height1 * coeficient)
        // Shifting by half the growth keeps the centre fixed; width1 and height1 hold the
        // pre-resize values this needs.
        rect1.setPosition(rect1.x + (width1 - rect1.width) / 2, rect1.y + (height1 - rect1.height) / 2)

        val width2 = rect2.width
        val height2 = rect2.height
        rect2.setSize(width2 * coeficient, height2 * coeficient)
        rect2.setPosition(rect2.x + (width2 - rect2.width) / 2, rect2.y + (height2 - rect2.height) / 2)

        return rect1.overlaps(rect2)
    }

    fun angleDifference( r1: Float
                       , r2: Float
                       ): Float {
        // The result lies in (-180, 180], with gaps over 180 returned as the negative wrap-around.
        // Example: 10 and 350 give 340, returned as -20.
        var result = Math.abs(r1 - r2) % 360.0f
        if (result > 180.0f) result -= 360.0f
        return result
    }

    // Takes the polar form of (dx, dy), with acos for the upper half and 360 minus it for the
    // lower, then adds angle to rotate the offset about (x, y). Example: dx 1, dy 0, angle 90
    // gives about (x, y + 1).
    fun getPosition( x: Float
                   , y: Float
                   , dx: Float
                   , dy: Float
                   , angle: Float
                   ): Vector2
    {
        val radius = sqrt(dy.toDouble().pow(2.0) + dx.toDouble().pow(2.0))
        val deg = if (dy >= 0)
                    acos(dx / radius).let { Math.toDegrees(it).toFloat() }
                  else
                    360f - acos(dx / radius).let { Math.toDegrees(it).toFloat() }
        return Vector2( (x + radius * MathUtils.cosDeg(deg + angle)).toFloat()
                        , (y + radius * MathUtils.sinDeg(deg + angle)).toFloat() )
    }

    fun hasInterception( sprite: Sprite
                       , bounds: Rectangle
                       , cfx: Float
                       , holders: Map<Int, PairHolder>
                       ): Boolean
    {
        // A sprite not wholly inside bounds counts as an interception at once; with an empty map
        // only this check applies.
        if (!insideScreen(sprite, bounds))
            return true
        else if (holders.isNotEmpty())
            // return inside the inline forEach leaves hasInterception at the first overlap, shape
            // sprite before frame sprite.
            holders.forEach { i ->
                if (overlapsRectMultiplied(sprite.boundingRectangle,
                            i.value.shapeSprite.boundingRectangle,
                            cfx,
                            i.value)
                ) return true
                if (overlapsRectMultiplied(sprite.boundingRectangle,
                            i.value.frameSprite.boundingRectangle,
                            cfx,
                            i.value)
                ) return true
            }

        return false
    }

    /**
     * Checks whether generated objects overlap the frame or shape areas,
     * each other within a pair, or the objects of other pairs.
     */
    fun hasInterceptions( generatedPairs: Map<Int, Quadro<Sprite, Sprite, Sprite, Sprite>>
                        ): Boolean
    {
        // Only first and second of each Quadro are tested.
        generatedPairs.forEach { p1 ->
            with(p1.value)
            {
                val dontIntersect = !first.boundingRectangle.overlaps(Screen.frameBounds)
                                && !first.boundingRectangle.overlaps(second.boundingRectangle)
                                && !second.boundingRectangle.overlaps(Screen.shapeBounds)
                if (!dontIntersect) return true

                generatedPairs.forEach { p2 ->
                    val samePairObjects = p1.key == p2.key

                    val objectsNotIntersect = (!first.boundingRectangle.overlaps(p2.value.first.boundingRectangle)
                            && !first.boundingRectangle.overlaps(p2.value.second.boundingRectangle)
                            && !second.boundingRectangle.overlaps(p2.value.first.boundingRectangle)
                            && !second.boundingRectangle.overlaps(p2.value.second.boundingRectangle))

                    // Entries with the same key are skipped; every other ordered pair is compared,
                    // so each combination is tested twice.
                    if (!(samePairObjects || objectsNotIntersect)) return true
                }
            }
        }

        return false
    }

    // Rewrites toR so the move from fromR takes the shorter way round, logging each call through
    // Gdx.app.
    fun nearestWayAngle( fromR: Float
                       , toR: Float
                       ): Float {
        Gdx.app.log("nearestWayAngle", "from $fromR to $toR")
        var difference = (toR % 360.0f) - (fromR % 360.0f)
        var result = difference
        if (Math.abs(difference) > 180f) {
            // Example: fromR 350, toR 10 gives -340, corrected to 20, so 370 is returned.
            result -= (difference / Math.abs(difference)) * 360.0f
        }
        Gdx.app.log("nearestWayAngle", "difference $difference result $result")
        return fromR + result
    }

    fun normalAbsoluteAngleDegrees( r: Float
                                  ): Float {
        val newAngle = r % 360.0f
        // Kotlin's % keeps the dividend's sign, so -30 becomes 330.
        return if (newAngle >= 0.0f) newAngle else newAngle + 360.0f
    }
}
