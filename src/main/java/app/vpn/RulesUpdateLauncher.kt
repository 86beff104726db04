/*
 * Runs updateRulesJob on the IO dispatcher and suspends the caller until the job, including its
 * main-thread reply, finishes.
 */
package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.MethodChannel

internal suspend fun rulesUpdateLauncher(activity: MainActivity, result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        updateRulesJob(activity, result)
    }
}
