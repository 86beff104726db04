package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.MethodChannel

suspend fun ApplyFlagsLauncher(
    activity: MainActivity,
    arguments: Map<*, *>,
    result: MethodChannel.Result
) {
    // Suspends until SwitchNodeJob finishes on the IO pool, keeping Main free.
    withContext(Dispatchers.IO) {
        switchNodeJob(arguments, activity, result)
    }
}
