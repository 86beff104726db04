/*
 * Entry for a node switch from Flutter. The argument map is not inspected here but passed as is to
 * switchNodeJob, together with the activity and the result.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun switchNodeLauncher(
    activity: MainActivity,
    arguments: Map<*, *>,
    result: MethodChannel.Result
) {
    // Suspends until SwitchNodeJob finishes on the IO pool, keeping Main free.
    withContext(Dispatchers.IO) {
        switchNodeJob(arguments, activity, result)
    }
}
