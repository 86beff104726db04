package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.MethodChannel

suspend fun StopVpnLauncher(
    activity: MainActivity,
    result: MethodChannel.Result
) {
    // The stop runs on IO, and StopVpnTask itself switches back to Main to reply.
    withContext(Dispatchers.IO) {
        StopVpnTask(activity, result)
    }
}
