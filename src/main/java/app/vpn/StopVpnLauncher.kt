package app.vpn

import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stopVpnLauncher(
    activity: MainActivity,
    result: MethodChannel.Result
) {
    // The stop runs on IO, and stopVpnTask itself switches back to Main to reply.
    withContext(Dispatchers.IO) {
        stopVpnTask(activity, result)
    }
}
