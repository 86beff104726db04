package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun rulesUpdateLauncher(activity: MainActivity, result: ResultWrapper) {
    // Runs the rules update on IO. The job switches to Main itself to reply.
    withContext(Dispatchers.IO) {
        updateRulesJob(activity, result)
    }
}
