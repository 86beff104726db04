/*
 * Waits the given number of milliseconds, then calls the activity's rebindVpnService.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.delay

internal suspend fun delayedRebindJob(delayMs: Long, activity: MainActivity) {
    // delay is cancellable, so cancelling during the wait skips the rebind.
    delay(delayMs)
    activity.rebindVpnService()
}
