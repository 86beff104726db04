package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApplyFlagsLauncher(
    activity: MainActivity,
    arguments: Map<*, *>,
    result: ChannelResult
) {
    // Suspends until SwitchNodeJob finishes on the IO pool, keeping Main free.
    withContext(Dispatchers.IO) {
        SwitchNodeJob(arguments, activity, result)
    }
}
