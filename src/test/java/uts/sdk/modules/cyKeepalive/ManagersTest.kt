/*
 * Checks MusicManager and NotificationManager against Robolectric shadows of MediaPlayer and the
 * system notification service. Each test builds fresh managers on the app from hostApp and drives
 * them through setters and calls such as start, stop, show, update, hide and cancel. It then reads
 * back shadow state: the player's state, volume and looping, or the posted notification, its
 * channel and its tap intent. A listener registered before each test captures the players that are
 * created.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.content.Intent
import android.media.MediaPlayer
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class ManagersTest {
    private val app = hostApp()
    private val system = app.getSystemService(android.app.NotificationManager::class.java)!!
    private val shadowSystem = shadowOf(system)
    /**
     * Holds the players created during one test, in creation order, so tests can reach the first,
     * second or later player by index.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun listen() {
        ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
    }

    /**
     * single() fails the test if start() created no player or more than one.
     */
    private fun started(music: MusicManager): ShadowMediaPlayer {
        music.start()
        return shadowOf(players.single())
    }

    @Test
    fun startPlaysTheNamedTrackOnALoop() {
        val music = MusicManager(app)
        // A volume set before start must reach the new player: 0.25 shows up as a left volume of
        // 0.25f.
        music.setVolume(0.25)
        val player = started(music)
        assertEquals("keepalive", app.resources.getResourceEntryName(player.sourceResId))
        assertEquals(State.STARTED, player.state)
        assertTrue(players[0].isLooping)
        assertEquals(0.25f, player.leftVolume, 0f)
    }

    @Test
    fun stopReleasesAndSetEnabledFalseStops() {
        val music = MusicManager(app)
        val player = started(music)
        music.stop()
        assertEquals(State.END, player.state)
        // players[1] belongs to this second manager, because players[0] came from the first.
        val second = MusicManager(app)
        second.start()
        second.setEnabled(false)
        assertEquals(State.END, shadowOf(players[1]).state)
        val third = MusicManager(app)
        // A second start on the same manager releases the first player (players[2] ends in END)
        // and leaves the new one (players[3]) STARTED, so a restart replaces the player instead of
        // adding one.
        third.start()
        third.start()
        assertEquals(State.END, shadowOf(players[2]).state)
        assertEquals(State.STARTED, shadowOf(players[3]).state)
    }

    @Test
    fun setVolumeChangesARunningPlayer() {
        val music = MusicManager(app)
        val player = started(music)
        music.setVolume(0.5)
        assertEquals(0.5f, player.rightVolume, 0f)
    }

    @Test
    fun startWithAnUnknownTrackOrWhileDisabledCreatesNoPlayer() {
        val music = MusicManager(app)
        // A name with no matching resource, and later a disabled manager, must each keep start()
        // from creating any player.
        music.setResId("missing")
        music.start()
        music.setResId("keepalive")
        music.setEnabled(false)
        music.start()
        assertTrue(players.isEmpty())
    }

    @Test
    fun showPostsAnOngoingNotificationOnTheSetChannel() {
        val manager = NotificationManager(app)
        manager.setTitle("T")
        manager.setContent("C")
        manager.setChannelId("ch")
        manager.setChannelName("Channel")
        manager.enableVibration(true)
        manager.setNotifaicationSoundEnable(true)
        manager.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
        manager.setAutoCancel(true)
        // The id set here is the key used later to look up the posted notification.
        manager.setNotifationId(7)
        manager.show()
        val channel = system.getNotificationChannel("ch")
        assertEquals("Channel", channel.name)
        assertTrue(channel.shouldVibrate())
        // With sound enabled, the channel is expected to carry a non-null sound.
        assertNotNull(channel.sound)
        assertEquals(Notification.VISIBILITY_SECRET, channel.lockscreenVisibility)
        val posted = shadowSystem.getNotification(7)
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("C", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("ch", posted.channelId)
        // The ongoing flag is expected even though no setter asked for it.
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The tap intent must target the launcher activity that hostApp registered.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(LAUNCH, tap.component!!.className)
    }

    @Test
    fun hideUpdateCancelAndCancelGroup() {
        val manager = NotificationManager(app)
        manager.show()
        manager.setContent("changed")
        manager.update()
        // update() reposts under the default id 1001 with the changed content.
        assertEquals("changed", shadowSystem.getNotification(1001).extras.getString(Notification.EXTRA_TEXT))
        manager.hide()
        assertNull(shadowSystem.getNotification(1001))
        manager.show()
        manager.cancel(1001)
        assertNull(shadowSystem.getNotification(1001))
        manager.show()
        // A group name that was never set still removes the default notification.
        manager.cancelGroup("any")
        assertNull(shadowSystem.getNotification(1001))
    }

    @Test
    fun checkEnabledFollowsTheUser() {
        val manager = NotificationManager(app)
        // checkEnabled must follow the system's notifications-enabled switch both ways.
        shadowSystem.setNotificationsEnabled(false)
        assertFalse(manager.checkEnabled())
        shadowSystem.setNotificationsEnabled(true)
        assertTrue(manager.checkEnabled())
    }

    @Test
    fun openSettingsStartsThisPackagesNotificationSettings() {
        NotificationManager(app).openSettings()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun openSettingsThatNoActivityTakesIsOnlyLogged() {
        // With activity checking on, starting an intent that no activity resolves throws, and
        // openSettings is expected to catch this and log the message.
        shadowOf(app).checkActivities(true)
        NotificationManager(app).openSettings()
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("打开通知设置失败") })
    }

    /**
     * Each value gets its own channel id, such as "c1" or "c3", because on Android an existing
     * channel's importance cannot be changed by creating it again.
     */
    private fun importanceOf(value: Number): Int {
        val manager = NotificationManager(app)
        manager.setChannelId("c$value")
        manager.setChannelImportance(value)
        manager.show()
        return system.getNotificationChannel("c$value").importance
    }

    @Test
    fun importanceMapsOneToLowThreeToHighElseDefault() {
        assertEquals(android.app.NotificationManager.IMPORTANCE_LOW, importanceOf(1))
        // 3L is a Long and must map the same way as an Int 3.
        assertEquals(android.app.NotificationManager.IMPORTANCE_HIGH, importanceOf(3L))
        assertEquals(android.app.NotificationManager.IMPORTANCE_DEFAULT, importanceOf(2))
    }

    @Test
    fun defaultsLeaveOutSoundExtraDataGroupAndLargeIcon() {
        NotificationManager(app).show()
        val channel = system.getNotificationChannel("cy_keepalive")
        assertNull(channel.sound)
        val posted = shadowSystem.getNotification(1001)
        // With default settings, the tap intent has no "notificationData" extra, the notification
        // has no group and no large icon, and the channel has no sound.
        assertFalse(shadowOf(posted.contentIntent).savedIntent.hasExtra("notificationData"))
        assertNull(posted.group)
        assertNull(posted.getLargeIcon())
        // The default small icon is the "ic_notification" drawable, looked up by name in this
        // package.
        assertEquals(app.resources.getIdentifier("ic_notification", "drawable", app.packageName), posted.smallIcon.resId)
    }

    @Test
    fun setExtraDataGroupAndIconsAreUsedWhenPresent() {
        val manager = NotificationManager(app)
        // The extra data passes through to the tap intent as the same raw string under
        // "notificationData".
        manager.setNotifationExterData("{\"a\":1}")
        manager.setNotifationMsgGroup("g")
        manager.setLargeIcon("ic_notification")
        // "missing" names no drawable, so the expected small icon falls back to the application's
        // own icon.
        manager.setSmallIcon("missing")
        manager.show()
        val posted = shadowSystem.getNotification(1001)
        assertEquals("{\"a\":1}", shadowOf(posted.contentIntent).savedIntent.getStringExtra("notificationData"))
        assertEquals("g", posted.group)
        assertNotNull(posted.getLargeIcon())
        assertEquals(app.applicationInfo.icon, posted.smallIcon.resId)
    }
}
