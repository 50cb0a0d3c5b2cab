/*
 * Supplies the shapes layout, splash video, billing config and target activity to the base splash
 * screen.
 */
package com.zalvatra.shapesapp

import android.content.Intent

import com.zalvatra.common.billing.BillingConfig
import com.zalvatra.player.BaseSplashActivity

class ShapesSplashActivity : BaseSplashActivity()
{
    override fun getMainActivityClass(): Class<*> = ShapesGameActivity::class.java

    override fun getBillingConfig(): BillingConfig = BillingConfig.SHAPES_INAPP

    override fun getSplashLayoutRes(): Int = R.layout.activity_splash_shapes

    override fun getSplashVideoRes(): Int = R.raw.splash

    override fun createMainActivityIntent(): Intent {
        return Intent(this, getMainActivityClass()).apply {
            // The GAME extra tells the opened activity which game to run.
            putExtra("GAME", "SHAPES")
        }
    }
}
