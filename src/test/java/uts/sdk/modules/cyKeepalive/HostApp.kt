/*
 * Prepares the Robolectric application with what a real host would supply, so the managers can
 * run: a launcher activity named by LAUNCH, and media info for any MediaPlayer source so that
 * MediaPlayer.create can prepare it.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Does the host app's part: registers its launch activity and lets MediaPlayer.create succeed. */
fun hostApp(): Application {
    val app = RuntimeEnvironment.getApplication()
    val launch = ComponentName(app, LAUNCH)
    shadowOf(app.packageManager).addActivityIfNotPresent(launch)
    // The MAIN/LAUNCHER filter lets the notification's tap intent resolve to LAUNCH.
    shadowOf(app.packageManager).addIntentFilterForActivity(launch,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so a created player
    // does not wait in a preparing state.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    return app
}

const val LAUNCH = "host.MainActivity"
