/*
 * Splash screen base: subclasses supply the layout, the video resource and the activity to open,
 * and the video plays from the app's own resources through an android.resource URI. Both the end
 * of the video and a playback error lead to openMainActivity, which starts that activity and
 * finishes the splash, so back does not return to it.
 */
package com.zalvatra.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import com.zalvatra.common.billing.BillingConfig

/**
 * Plays the splash video, then opens the main activity, also when the video cannot play.
 */
abstract class BaseSplashActivity : Activity()
{
    abstract fun getMainActivityClass(): Class<*>

    abstract fun getBillingConfig(): BillingConfig

    abstract fun getSplashLayoutRes(): Int

    abstract fun getSplashVideoRes(): Int

    open fun createMainActivityIntent(): Intent = Intent(this, getMainActivityClass())

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(getSplashLayoutRes())
        findViewById<VideoView>(R.id.splash_video).apply {
            setOnCompletionListener { openMainActivity() }
            // Returning true tells the VideoView this listener has handled the error.
            setOnErrorListener { _, _, _ -> openMainActivity(); true }
            setVideoURI(Uri.parse("android.resource://$packageName/${getSplashVideoRes()}"))
            start()
        }
    }

    private fun openMainActivity() {
        startActivity(createMainActivityIntent())
        finish()
    }
}
