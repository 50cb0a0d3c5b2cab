/*
 * Robolectric tests that run the app the way its manifest wires it. The launcher activity is
 * looked up from the package's launch intent and set up, and the test fires completion or error on
 * the splash's VideoView shadow by hand. The game activity is then built from the intent that the
 * splash started, so extras such as GAME reach it. The checks cover the application's config, the
 * visibility and size of the game buttons, the saved sound setting, and leaving the game.
 */
package com.zalvatra.shapesapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.FunFoxStudios.animatedbutton.CheckButton
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.config.AppConfig
import com.zalvatra.common.config.AppConfigHolder
import com.zalvatra.games.fragment.World
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as its manifest joins it, started from the launcher. */
@RunWith(RobolectricTestRunner::class)
class AppTest
{
    // The launcher class is found by name from the launch intent's component, so the test follows
    // whatever the manifest declares; setup() takes the activity through its start-up lifecycle.
    private fun launchSplash(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName returns Class<*>, which is why the cast to Class<Activity> is unchecked.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    // The shadow exposes the listeners and URI that the splash gave its VideoView, so tests can
    // call the listeners directly.
    private fun splashVideo(splash: Activity) = shadowOf(splash.findViewById<VideoView>(R.id.splash_video))

    /** Starts the activity that the finished activity started. */
    private fun next(finished: Activity): ShapesGameActivity {
        // nextStartedActivity removes the intent from the shadow's queue; the assert fails at once
        // if the finished activity opened anything other than the game.
        val intent = shadowOf(finished).nextStartedActivity
        assertEquals(ShapesGameActivity::class.java.name, intent.component!!.className)
        // Building the game from that same intent keeps its extras.
        return Robolectric.buildActivity(ShapesGameActivity::class.java, intent).setup().get()
    }

    private fun launchGame(): ShapesGameActivity {
        val splash = launchSplash()
        // Calling the completion listener directly is what moves the splash on to the game in
        // these tests.
        splashVideo(splash).onCompletionListener.onCompletion(null)
        return next(splash)
    }

    private fun printScreen(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            // Only views with an id are printed, under their resource entry name, but children are
            // walked whatever their parent's id.
            if (view.id != View.NO_ID) {
                // Text is added only for TextViews and the checked state only for CheckButtons; a
                // visibility outside the three mapped values prints as null.
                val word = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
                val checked = (view as? CheckButton)?.let { " checked=${it.isChecked}" } ?: ""
                val shown = mapOf(View.VISIBLE to "visible", View.INVISIBLE to "invisible", View.GONE to "gone")
                println("  ${activity.resources.getResourceEntryName(view.id)}$word ${shown[view.visibility]} " +
                        "${view.width}x${view.height}$checked")
            }
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { walk(group.getChildAt(it)) } }
        }
        // android.R.id.content is the root of the activity's content view.
        walk(activity.findViewById(android.R.id.content))
    }

    /** The README's start command: the splash, its video completed as the player would, then the game. */
    @Test
    fun start() {
        val splash = launchSplash()
        printScreen(splash)
        splashVideo(splash).onCompletionListener.onCompletion(null)
        val game = next(splash)
        printScreen(game)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.activity_main_btn_sound).visibility)
    }

    @Test
    fun appStartHoldsTheShapesConfig() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // Starting App is expected to have stored AppConfig.Shapes in the shared AppConfigHolder.
        assertEquals(AppConfig.Shapes, AppConfigHolder.config)
    }

    @Test
    fun splashPlaysItsVideoThenOpensTheGameEvenWhenTheVideoFails() {
        val splash = launchSplash()
        assertTrue(splash is ShapesSplashActivity)
        // The URI is expected to end in the id of the splash raw resource, which is how an
        // android.resource URI names a raw file.
        assertTrue(splashVideo(splash).videoURIString.endsWith("/${R.raw.splash}"))
        assertFalse(splash.isFinishing)
        // An error with code 1 and extra 0 must still finish the splash and open the game.
        splashVideo(splash).onErrorListener.onError(null, 1, 0)
        assertTrue(splash.isFinishing)
        assertEquals("SHAPES", next(splash).intent.getStringExtra("GAME"))
    }

    @Test
    fun gameButtonsShowScaledOnceTheGameAreaHasAHeight() {
        val game = launchGame()
        val home = game.findViewById<View>(R.id.activity_main_btn_home)
        val sound = game.findViewById<View>(R.id.activity_main_btn_sound)
        val info = game.findViewById<View>(R.id.activity_main_btn_info)
        // game_area gets exactly World.HEIGHT here, and the expected button size below is derived
        // from that height.
        assertEquals(game.findViewById<View>(com.zalvatra.games.R.id.game_area).height, World.HEIGHT)
        assertTrue(listOf(home, sound, info).all { it.visibility == View.VISIBLE })
        // Buttons are expected at World.getBtnSize of 1.1 times that height, truncated to an int,
        // in both width and height.
        val size = World.getBtnSize((World.HEIGHT * 1.1f).toInt())
        assertEquals(listOf(size, size, size, size), listOf(home.width, home.height, sound.width, sound.height))
        // onShowBtns(false) hides all three buttons with GONE, not INVISIBLE.
        game.onShowBtns(false)
        assertTrue(listOf(home, sound, info).all { it.visibility == View.GONE })
    }

    @Test
    fun soundToggleIsSavedAppliedAndKeptForTheNextLaunch() {
        val game = launchGame()
        val sound = game.findViewById<CheckButton>(R.id.activity_main_btn_sound)
        // A fresh launch shows the sound button checked.
        assertTrue(sound.isChecked)
        sound.performClick()
        // One click must update both the stored preference and the World.isMusicOn flag in the
        // shapes module.
        assertFalse(UserPreferences.isMusicEnabled(game))
        assertFalse(com.zalvatra.shapes.utils.World.isMusicOn)
        // A second launch within the same test reads the saved preference, so its button starts
        // unchecked.
        assertFalse(launchGame().findViewById<CheckButton>(R.id.activity_main_btn_sound).isChecked)
    }

    @Test
    fun homeButtonAndBackKeyLeaveTheGame() {
        val game = launchGame()
        game.findViewById<View>(R.id.activity_main_btn_home).performClick()
        assertTrue(game.isFinishing)
        val again = launchGame()
        // onBackPressed is deprecated, but it still drives the back handling that this test
        // checks.
        @Suppress("DEPRECATION")
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }
}
