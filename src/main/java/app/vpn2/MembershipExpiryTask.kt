/*
 * Suspends for the given number of seconds, then, holding the service's monitor, tears the tunnel
 * down and reports an "expired" exit unless currentNode is already null.
 */
package app.vpn2

import com.torletra.vpn.SystemVpnService
import app.vpn2.util.reportExit
import io.sentry.Sentry
import kotlinx.coroutines.delay

/**
 * 会员到期计时：等待 N 秒后，若隧道仍在则停止 VPN（App 侧计时）
 */
suspend fun membershipExpiryTask(delaySeconds: Int, service: SystemVpnService) {
    // Multiplying by a Long literal widens the result, so 3600 seconds becomes 3,600,000 ms with
    // no Int overflow.
    delay(delaySeconds * 1000L)

    synchronized(service) {
        if (service.currentNode == null) {
            SystemVpnService.logger.info("到期计时触发时隧道已断开，忽略")
            return
        }
        SystemVpnService.logger.info("会员到期，停止 VPN（App 侧计时）")
        Sentry.addBreadcrumb("SystemVpnService: membership expired, tearing down tunnel")

        service.broadcastStatus(ConnectionState.DISCONNECTED)
        service.teardown()
        reportExit(service, exitCode = "expired", reason = null)
    }
}
