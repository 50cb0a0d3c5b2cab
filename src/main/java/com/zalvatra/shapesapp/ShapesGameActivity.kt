/*
 * Game activity that wires the home, info and sound buttons on top of GameActivity. onCreate finds
 * the buttons, restores the saved music setting into both the sound button and the shapes World
 * player, and saves later toggles. onShowBtns shows or hides all three buttons and enlarges the
 * sound and home buttons the first time they are shown. The back press and the home button both
 * lead to the game menu.
 */
package com.zalvatra.shapesapp

import android.os.Bundle
import android.util.Log
import android.view.View

import button.OnCheckedChangeListener
import com.FunFoxStudios.animatedbutton.AnimatedButton
import com.FunFoxStudios.animatedbutton.CheckButton
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.billing.BillingConfig
import com.zalvatra.games.GameActivity
import com.zalvatra.games.fragment.World

class ShapesGameActivity : GameActivity()
{
    private var infoBtnShapes: AnimatedButton? = null
    private var homeBtnShapes: AnimatedButton? = null
    private var soundBtn: CheckButton? = null
    /**
     * Set after the first show, so each button's scaling runs at most once per activity instance,
     * even if it was skipped because World.HEIGHT was not yet above 1.
     */
    private var soundScaled = false
    private var homeScaled = false

    /**
     * Makes the button a square of World.getBtnSize for 1.1 times World.HEIGHT, but only once
     * layout params exist and World.HEIGHT exceeds 1; reassigning layoutParams makes the view
     * apply the new size.
     */
    private fun scaleSoundBtn() {
        soundBtn?.let { btn ->
            if (btn.layoutParams != null && World.HEIGHT > 1) {
                val scaledBtnSize = World.getBtnSize((World.HEIGHT * 1.1f).toInt())
                btn.layoutParams?.apply {
                    width = scaledBtnSize
                    height = scaledBtnSize
                    btn.layoutParams = this
                }
            }
        }
    }

    private fun scaleHomeBtn() {
        homeBtnShapes?.let { btn ->
            if (btn.layoutParams != null && World.HEIGHT > 1) {
                val scaledBtnSize = World.getBtnSize((World.HEIGHT * 1.1f).toInt())
                btn.layoutParams?.apply {
                    width = scaledBtnSize
                    height = scaledBtnSize
                    btn.layoutParams = this
                }
            }
        }
    }

    override fun getBillingConfig(): BillingConfig = BillingConfig.SHAPES_INAPP

    override fun onBackPressedEvent() {
        Log.d("ShapesGameActivity", "onBackPressedEvent called, navigating to game menu")
        navigateToGameMenu()
    }

    override fun onShowBtns(showBtns: Boolean)
    {
        // Visibility and layout changes are posted to the UI thread, since Android allows view
        // changes only there.
        runOnUiThread {
            if (showBtns) {
                homeBtnShapes?.visibility = View.VISIBLE
                infoBtnShapes?.visibility = View.VISIBLE
                soundBtn?.visibility = View.VISIBLE

                if (!soundScaled) {
                    scaleSoundBtn()
                    soundScaled = true
                }
                if (!homeScaled) {
                    scaleHomeBtn()
                    homeScaled = true
                }
            } else {
                // GONE rather than INVISIBLE, so hidden buttons take no layout space.
                homeBtnShapes?.visibility = View.GONE
                infoBtnShapes?.visibility = View.GONE
                soundBtn?.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        homeBtnShapes = findViewById<AnimatedButton>(R.id.activity_main_btn_home)?.apply {
            setOnClickListener { navigateToGameMenu() }
        }
        soundBtn = findViewById(R.id.activity_main_btn_sound)
        
        // Load saved sound preference
        val isMusicEnabled = UserPreferences.isMusicEnabled(this)
        // The saved value is set before the listener is attached, so restoring it does not write
        // the preference back; this World is the shapes utils one, not the fragment World used for
        // sizing.
        soundBtn?.isChecked = isMusicEnabled
        com.zalvatra.shapes.utils.World.setPlayMusic(isMusicEnabled)
        
        soundBtn?.setOnCheckedChangeListener(object : OnCheckedChangeListener {
            override fun onCheckedChanged(isChecked: Boolean) {
                UserPreferences.setMusicEnabled(this@ShapesGameActivity, isChecked)
                com.zalvatra.shapes.utils.World.setPlayMusic(isChecked)
            }
        })
        infoBtnShapes = findViewById(R.id.activity_main_btn_info)
    }
}
