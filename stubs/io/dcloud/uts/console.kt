/*
 * Stand-in for the app runtime's console helper: log hands its message on to android.util.Log.
 */
package io.dcloud.uts

import android.util.Log

object console {
    fun log(message: String) {
        Log.i("console", message)
    }
}
