package app.vpn

import com.torletra.skyline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun serviceStartLauncher(activity: MainActivity, result: ResultWrapper) {
    // Runs the VPN check on the IO dispatcher instead of the caller's.
    withContext(Dispatchers.IO) {
        CheckVpnCoroutine(activity, result)
    }
}
