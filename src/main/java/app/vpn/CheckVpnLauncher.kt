/*
 * Suspends the caller until checkVpnCoroutine finishes on the IO pool, and passes the activity and
 * the Flutter result through unchanged.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkVpnLauncher(activity: MainActivity, result: MethodChannel.Result) {
    // Runs the VPN check on the IO dispatcher instead of the caller's.
    withContext(Dispatchers.IO) {
        checkVpnCoroutine(activity, result)
    }
}
