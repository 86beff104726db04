/*
 * Method-channel entry for the mode change. The raw argument map is passed on unread, and
 * VpnModeSwitcher receives it together with the activity and the result.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setModeLauncher(
    activity: MainActivity,
    arguments: Map<*, *>,
    result: MethodChannel.Result
) {
    // VpnModeSwitcher runs on IO, and the caller suspends until it completes.
    withContext(Dispatchers.IO) {
        VpnModeSwitcher(arguments, activity, result).run()
    }
}
