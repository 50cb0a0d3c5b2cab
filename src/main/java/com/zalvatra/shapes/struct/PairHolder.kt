/*
 * Builds up a shape item step by step: a type gives a side for each Size, a shape picks one size,
 * and PairHolder adds the sprites drawn for the shape and its frame.
 */
package com.zalvatra.shapes.struct

import com.badlogic.gdx.graphics.g2d.Sprite

/** A shape type with its side for each size. */
class ShapeType(val sizes: Map<Size, Float>)

class Shape(val type: ShapeType, val size: Size)

/** A shape and the frame it belongs in. */
class ShapePair(val shape: Shape)

class PairHolder(val pair: ShapePair, val shapeSprite: Sprite, val frameSprite: Sprite)
