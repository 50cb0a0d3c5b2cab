/*
 * Base game screen: it lays out the game area, waits for its first non-zero height, stores that
 * height in World.HEIGHT and only then tells the subclass to show its buttons, so the subclass can
 * size them from it. Back presses go to the subclass's onBackPressedEvent, and leaving the game
 * only finishes this activity.
 */
package com.zalvatra.games

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import com.zalvatra.common.billing.BillingConfig
import com.zalvatra.games.fragment.World

/**
 * The game screen: once the game area has a height, World.HEIGHT takes it and the buttons show.
 */
abstract class GameActivity : Activity()
{
    abstract fun getBillingConfig(): BillingConfig

    abstract fun onBackPressedEvent()

    abstract fun onShowBtns(showBtns: Boolean)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        val gameArea = findViewById<View>(R.id.game_area)
        gameArea.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Early layout passes can report height 0; the listener removes itself at the
                // first positive height, so this block runs once.
                if (gameArea.height > 0) {
                    gameArea.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    World.HEIGHT = gameArea.height
                    onShowBtns(true)
                }
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackPressedEvent()
    }

    /** Leaves the game for the game menu that opened it. */
    fun navigateToGameMenu() {
        finish()
    }
}
