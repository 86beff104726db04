package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StopVpnLauncher(
    activity: MainActivity,
    result: ChannelResult
) {
    // The stop runs on IO, and StopVpnTask itself switches back to Main to reply.
    withContext(Dispatchers.IO) {
        StopVpnTask(activity, result)
    }
}
