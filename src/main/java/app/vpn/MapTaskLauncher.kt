package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.MethodChannel

suspend fun MapTaskLauncher(
    activity: MainActivity,
    arguments: Map<*, *>,
    result: MethodChannel.Result
) {
    // VpnModeSwitcher runs on IO, and the caller suspends until it completes.
    withContext(Dispatchers.IO) {
        VpnModeSwitcher(arguments, activity, result).run()
    }
}
