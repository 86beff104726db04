/*
 * Polls for a replacement after the current network is lost. Up to maxRetries times it waits
 * retryDelayMs and asks findBestNetwork, then switches to the first network it finds. If none
 * appears, or an unexpected exception is thrown, it reports E3001 through ErrorReporter and sets
 * the status to DISCONNECTED.
 */
package app.vpn2

import com.torletra.vpn.SystemVpnService
import com.torletra.vpn.ErrorReporter
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlinx.coroutines.delay

suspend fun NetworkConnectivityMonitor.networkRetryCoroutine(service: SystemVpnService) {
    try {
        var attempt = 0
        repeat(maxRetries) {
            attempt++
            delay(retryDelayMs)

            val bestNetwork = findBestNetwork()
            if (bestNetwork != null) {
                SystemVpnService.logger.info("第${attempt}次重试找到网络: $bestNetwork")
                switchNetwork(bestNetwork)
                // Because repeat is inline, this return leaves the whole function and skips the
                // DISCONNECTED report.
                return
            }
        }

        SystemVpnService.logger.warning("达到最大重试次数，等待系统回调")
        ErrorReporter.report(
            service,
            "E3001",
            "NetworkConnectivityMonitor 重试 $maxRetries 次后仍无可用网络",
            "warning",
            mapOf("max_retry" to maxRetries.toString())
        )
        service.broadcastStatus(ConnectionState.DISCONNECTED)
        SystemVpnService.updateForegroundNotification(service, ConnectionState.DISCONNECTED)
    } catch (e: CancellationException) {
        // Cancellation ends quietly and leaves the status alone, because switchNetwork or onLost,
        // whichever cancelled the job, sets the status itself.
        SystemVpnService.logger.info("重试已取消（新网络接管）")
    } catch (e: Exception) {
        // As when the retries run out, the status falls back to DISCONNECTED.
        SystemVpnService.logger.log(Level.SEVERE, "网络重试异常", e)
        ErrorReporter.report(service, "E3001", "NetworkConnectivityMonitor 重试异常: ${e.message ?: e::class.java.simpleName}", "error", mapOf("exception" to e::class.java.name))
        service.broadcastStatus(ConnectionState.DISCONNECTED)
        SystemVpnService.updateForegroundNotification(service, ConnectionState.DISCONNECTED)
    }
}
