package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ActivityWaitLauncher(
    activity: MainActivity,
    result: ChannelResult
) {
    withContext(Dispatchers.IO) {
        // CoreStatusReader runs on IO, and this returns only after it finishes.
        CoreStatusReader(activity, result)
    }
}
