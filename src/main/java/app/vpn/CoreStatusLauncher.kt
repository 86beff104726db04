/*
 * Moves CoreStatusReader off the caller's dispatcher; the reader is handed the method-channel
 * result along with the activity.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun coreStatusLauncher(
    activity: MainActivity,
    result: MethodChannel.Result
) {
    withContext(Dispatchers.IO) {
        // CoreStatusReader runs on IO, and this returns only after it finishes.
        CoreStatusReader(activity, result).run()
    }
}
