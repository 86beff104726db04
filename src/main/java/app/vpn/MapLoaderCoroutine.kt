package app.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import io.flutter.plugin.common.MethodChannel

// 用 kind 区分两个任务：
//   kind=0 → 等待 source 完成
//   kind=1 → 异步获取 map 并回调 source

internal suspend fun mapLoaderCoroutine(kind: Int, source: Any) {
    // Any kind other than 0 takes the map branch.
    when (kind) {
        0 -> {
            // 等待 source 完成
            val deferred = source as CompletableDeferred<*>
            deferred.await()
        }
        else -> {
            // 异步获取 map 并回调
            var result: Map<*, *>? = null
            try {
                val instance = AppSingletons.INSTANCE.getHardwareIdTask()
                val mapInfo = instance.await()
                // A null or non-Map value throws here. It is caught below, so the callback gets
                // null.
                result = mapInfo as Map<*, *>
            } catch (e: CancellationException) {
                // Rethrown so cancellation still propagates. The general handler would otherwise
                // swallow it.
                throw e
            } catch (e: Exception) {
                // 忽略错误，result 保持 null
            }
            val reply = source as MethodChannel.Result
            reply.success(result)
        }
    }
}
