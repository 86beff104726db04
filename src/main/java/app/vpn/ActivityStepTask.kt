/*
 * Chooses by step: steps 0 to 3 prepare the VPN, and later steps rebind after a backoff.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.delay

suspend fun activityStepTask(step: Int, activity: MainActivity) {
    when (step) {
        0, 1, 2, 3 -> {
            activity.prepareVpn()
        }

        else -> rebindAfterBackoff(activity)
    }
}

private suspend fun rebindAfterBackoff(activity: MainActivity) {
    // The wait grows by 500 ms per bind retry, so 3 retries wait 1500 ms.
    delay(activity.bindRetries * 500L)
    activity.bindVpnService()
}
