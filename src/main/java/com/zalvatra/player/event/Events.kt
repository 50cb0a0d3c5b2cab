/*
 * Bus event classes without value equality; the player turns each into a PlayerEvent value.
 */
package com.zalvatra.player.event

class ImageLoadedEvent(val id: Int)

class MovingEvent(val fileName: String, val isMoving: Boolean)

class ShowErrorEvent(val error: String)

/** The opened items changed. */
class UpdateItemsEvent
