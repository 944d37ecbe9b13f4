/*
 * Runs the module end to end under Robolectric, as a host app would. It prepares the app with
 * hostApp, captures the MediaPlayer that MusicManager creates, starts the music and shows the
 * notification with default settings. It then prints the name of the played resource, the looping
 * flag, the player state and the titles of all posted notifications.
 */
package uts.sdk.modules.cyKeepalive

import android.media.MediaPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The start: the host app creates both managers, plays the music and shows the notification. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = hostApp()
        var player: MediaPlayer? = null
        // The listener must be in place before start(), because shadowOf(player) on the next lines
        // needs the instance captured here.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        MusicManager(app).start()
        NotificationManager(app).show()
        val shadow = shadowOf(player)
        println("playing ${app.resources.getResourceEntryName(shadow.sourceResId)}: " +
            "looping=${player!!.isLooping}, state=${shadow.state}")
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        println("posted: ${posted.map { it.extras.getString("android.title") }}")
    }
}
