/*
 * Holds the settings for one posted notification: its text, icon names, channel id, name,
 * importance and lockscreen visibility, vibration and sound switches, id, group, extra data and
 * auto-cancel. The default factory uses id 1001 on channel cy_keepalive with public lockscreen
 * visibility, and turns vibration, sound and auto-cancel off.
 */
package uts.sdk.modules.cyKeepalive

import android.app.Notification

class NotificationConfig(
    var title: String,
    var content: String,
    var smallIconName: String,
    var largeIconName: String,
    var channelId: String,
    var channelName: String,
    var channelImportance: Number,
    var lockscreenVisibility: Number,
    var vibrationEnabled: Boolean,
    var soundEnabled: Boolean,
    var notificationId: Number,
    var notificationGroup: String,
    var notificationExterData: String,
    var autoCancel: Boolean
)

fun createDefaultNotificationConfig(): NotificationConfig {
    return NotificationConfig(
        "应用正在运行", "点击返回应用", "ic_notification", "",
        "cy_keepalive", "后台保活", 1, Notification.VISIBILITY_PUBLIC,
        false, false, 1001, "", "", false
    )
}
