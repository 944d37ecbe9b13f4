/*
 * Builds and posts an ongoing notification from a NotificationConfig that the setters fill in
 * before show is called. show first registers a NotificationChannel from the config, then builds
 * the notification with a tap intent for the app's launch activity, resolved icons, an optional
 * group and the auto-cancel flag, and posts it under config.notificationId. hide and update reuse
 * that id, so a notification posted before the id changes stays posted. checkEnabled and
 * openSettings read and open this package's notification settings.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon

import io.dcloud.uts.numberEquals
import io.dcloud.uts.console

class NotificationManager(private val context: Context) {
    private var notificationManager: android.app.NotificationManager? = null
    private var config: NotificationConfig = createDefaultNotificationConfig()

    init {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    }

    fun setTitle(title: String) {
        config.title = title
    }

    fun setContent(content: String) {
        config.content = content
    }

    fun setSmallIcon(iconName: String) {
        config.smallIconName = iconName
    }

    fun setLargeIcon(iconName: String) {
        config.largeIconName = iconName
    }

    fun setChannelId(channelId: String) {
        config.channelId = channelId
    }

    fun setChannelName(channelName: String) {
        config.channelName = channelName
    }

    fun setChannelImportance(importance: Number) {
        config.channelImportance = importance
    }

    fun setLockscreenVisibility(visibility: Number) {
        config.lockscreenVisibility = visibility
    }

    fun enableVibration(enable: Boolean) {
        config.vibrationEnabled = enable
    }

    fun setNotifaicationSoundEnable(enable: Boolean) {
        config.soundEnabled = enable
    }

    fun setNotifationId(id: Number) {
        config.notificationId = id
    }

    fun setNotifationMsgGroup(group: String) {
        config.notificationGroup = group
    }

    fun setNotifationExterData(data: String) {
        config.notificationExterData = data
    }

    fun setAutoCancel(autoCancel: Boolean) {
        config.autoCancel = autoCancel
    }

    private fun createNotificationChannel() {
        // 1 -> low, 3 -> high, anything else -> default
        var importance = android.app.NotificationManager.IMPORTANCE_DEFAULT
        if (numberEquals(config.channelImportance, 1)) {
            importance = android.app.NotificationManager.IMPORTANCE_LOW
        } else if (numberEquals(config.channelImportance, 3)) {
            importance = android.app.NotificationManager.IMPORTANCE_HIGH
        }

        // Android keeps the importance, sound and vibration of a channel id that already exists,
        // so changing these settings later does not change a channel that was registered earlier.
        val channel = NotificationChannel(config.channelId, config.channelName, importance)
        channel.description = "应用后台保活服务"
        channel.setShowBadge(false)
        channel.enableLights(false)
        channel.enableVibration(config.vibrationEnabled)
        // When sound is enabled, the channel keeps the default notification sound; setting null
        // removes it.
        if (!config.soundEnabled) {
            channel.setSound(null, null)
        }
        channel.lockscreenVisibility = config.lockscreenVisibility as Int
        if (notificationManager != null) {
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Searches drawables first, then mipmaps, and falls back to the application icon when neither
     * has the name, for example a misspelled icon name.
     */
    private fun getSmallIconResId(): Number {
        var res = context.resources
        var pkg = context.packageName
        var resId = res.getIdentifier(config.smallIconName, "drawable", pkg)
        if (resId == 0) {
            resId = res.getIdentifier(config.smallIconName, "mipmap", pkg)
        }
        if (resId == 0) {
            return context.applicationInfo.icon
        }
        return resId
    }

    /**
     * Returns 0 for an empty name or a name found in neither folder, and buildNotification treats
     * 0 as meaning no large icon.
     */
    private fun getLargeIconResId(): Number {
        if (config.largeIconName.length == 0) {
            return 0
        }
        var res = context.resources
        var pkg = context.packageName
        var resId = res.getIdentifier(config.largeIconName, "drawable", pkg)
        if (resId == 0) {
            resId = res.getIdentifier(config.largeIconName, "mipmap", pkg)
        }
        return resId
    }

    private fun buildNotification(): Notification {
        var packageName = context.packageName
        // The tap target is this package's launch intent. SINGLE_TOP reuses an instance that is
        // already on top instead of stacking a new one, and the extra data is attached under the
        // key notificationData only when it is not empty.
        var intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (config.notificationExterData.length > 0) {
                intent.putExtra("notificationData", config.notificationExterData)
            }
        }

        // The notification id is used as the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id, and recent
        // Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        var pendingIntent = PendingIntent.getActivity(
            context,
            config.notificationId as Int,
            intent!!,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        var builder = Notification.Builder(context, config.channelId)
        builder.setContentTitle(config.title)
        builder.setContentText(config.content)

        // 设置小图标
        val iconId = getSmallIconResId()
        builder.setSmallIcon(
            Icon.createWithResource(
                context.packageName,
                iconId as Int
            )
        )

        builder.setContentIntent(pendingIntent)
        // The user cannot swipe an ongoing notification away, and auto-cancel removes it only when
        // it is tapped.
        builder.setOngoing(true)
        builder.setAutoCancel(config.autoCancel)

        if (config.notificationGroup.length > 0) {
            builder.setGroup(config.notificationGroup)
        }

        var largeIconId = getLargeIconResId()
        if (!numberEquals(largeIconId, 0)) {
            var largeBitmap = BitmapFactory.decodeResource(context.resources, largeIconId as Int)
            builder.setLargeIcon(largeBitmap)
        }

        builder.setChannelId(config.channelId)

        return builder.build()
    }

    /**
     * The channel must exist before notify on Android 8 and later, so it is registered again on
     * every show. Posting with the same id replaces the earlier notification.
     */
    fun show() {
        createNotificationChannel()
        var notification = buildNotification()
        if (notificationManager != null) {
            notificationManager!!.notify(config.notificationId as Int, notification)
        }
    }

    fun hide() {
        if (notificationManager != null) {
            notificationManager!!.cancel(config.notificationId as Int)
        }
    }

    /**
     * Rebuilds from the current config and reposts under the configured id, replacing the
     * notification on screen.
     */
    fun update() {
        show()
    }

    /**
     * Uses the id passed in, not the one in the config.
     */
    fun cancel(id: Number) {
        if (notificationManager != null) {
            notificationManager!!.cancel(id as Int)
        }
    }

    fun cancelGroup(group: String) {
        if (notificationManager != null) {
            notificationManager!!.cancel(config.notificationId as Int)
        }
    }

    /**
     * Returns true when the system service is missing; otherwise returns whether the user allows
     * notifications for this app.
     */
    fun checkEnabled(): Boolean {
        if (notificationManager != null) {
            return notificationManager!!.areNotificationsEnabled()
        }
        return true
    }

    /**
     * NEW_TASK lets a context that is not an activity start the settings screen, and a failure to
     * open it is only logged.
     */
    fun openSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            console.log("cy-Keepalive: 打开通知设置失败")
        }
    }
}
