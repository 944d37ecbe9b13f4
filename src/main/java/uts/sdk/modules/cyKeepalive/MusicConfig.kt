/*
 * Holds background-music settings; the default enables track "keepalive" at half volume.
 */
package uts.sdk.modules.cyKeepalive

class MusicConfig(
    var enabled: Boolean,
    var volume: Number,
    var resId: String
)

fun createDefaultMusicConfig(): MusicConfig {
    return MusicConfig(true, 0.5, "keepalive")
}
