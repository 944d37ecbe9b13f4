/*
 * Plays a raw audio resource on a loop through one MediaPlayer held as state, driven by a
 * MusicConfig that the setters change. start turns the configured name into a resource id and
 * creates the player, and stop stops and releases it. setEnabled(false) and setVolume also act on
 * a player that is already running, and start releases one before it creates another.
 */
package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.media.MediaPlayer

import io.dcloud.uts.console

class MusicManager(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var config: MusicConfig = createDefaultMusicConfig()

    fun setEnabled(enabled: Boolean) {
        config.enabled = enabled
        if (!enabled && mediaPlayer != null) {
            stop()
        }
    }

    fun setVolume(vol: Number) {
        config.volume = vol
        if (mediaPlayer != null) {
            mediaPlayer!!.setVolume(vol.toFloat(), vol.toFloat())
        }
    }

    fun setResId(resId: String) {
        config.resId = resId
    }

    fun start() {
        if (!config.enabled) return

        try {
            val res = context.resources
            val pkg = context.packageName
            var resId = res.getIdentifier(config.resId, "raw", pkg)
            // getIdentifier returns 0 when no raw resource has that name, so start returns without
            // creating a player.
            if (resId == 0) {
                return
            }

            stop()
            mediaPlayer = MediaPlayer.create(context, resId)
            if (mediaPlayer != null) {
                mediaPlayer!!.isLooping = true
                mediaPlayer!!.setVolume(config.volume.toFloat(), config.volume.toFloat())
                mediaPlayer!!.start()
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 启动后台音乐失败: ${e.message}")
        }
    }

    fun stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
            } catch (e: Exception) {
                console.log("cy-Keepalive: 停止后台音乐失败")
            }
            // The field is cleared even after a failed stop or release, so the null checks in the
            // other methods treat the player as gone.
            mediaPlayer = null
        }
    }
}
