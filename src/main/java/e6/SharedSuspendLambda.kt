/*
 * One SuspendLambda class stands in for twelve coroutine bodies, chosen by kind. They are flow and
 * channel plumbing (0 to 3), a guarded preferences edit (4), data migrations (5), a wrapped block
 * (6), a DrmIdStep run (7), an actor's receive loop (8), a blocking call on IO (9), a delayed
 * network switch (10) and a five-minute memory and core-status loop (11). Every run follows the
 * same protocol: invoke calls create for a fresh instance, then invokeSuspend drives a state
 * machine whose label records where to resume. A body returns COROUTINE_SUSPENDED to pause and is
 * resumed later with the next result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package e6

import android.app.ActivityManager
import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Process
import androidx.datastore.core.Data
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataMigrationInitializer
import androidx.datastore.core.InitializerApi
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.torletra.vpn.SystemVpnService
import drmid.DrmIdStep
import drmid.DrmIdScope
import java.util.logging.Level
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.getOrCreateCancellableContinuation
import kotlinx.coroutines.withContext
import app.vpn2.NetworkConnectivityMonitor
import u2.AppHelpers.throwOnFailure

/**
 * 多个挂起 lambda 共用的协程体，由 [kind] 选择执行哪一段。
 */
class SharedSuspendLambda(
    val arg: Any?,
    completion: Continuation<Any?>?,
    val kind: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Per kind, this holds either the receiver the body was started with or a second captured
     * value; kind 8 also parks its message handler here while a receive is suspended.
     */
    var scope: Any? = null
    /**
     * The state-machine position: 0 on a fresh instance, 1 after the first suspension point, and 2
     * only in kind 8, after a message has been handed to the handler.
     */
    var label: Int = 0

    /**
     * Used by kinds that capture two values: scope is fixed here instead of being taken from
     * create's value.
     */
    constructor(scope: Any?, arg: Any?, completion: Continuation<Any?>?, kind: Int) : this(arg, completion, kind) {
        this.scope = scope
    }

    /**
     * Kind 6 keeps the wrapped lambda in scope and the holder in arg. The lambda is invoked later
     * with the holder's value.
     */
    constructor(function: Function2<*, *, *>, holder: Data<*>, completion: Continuation<Any?>?) : this(holder, completion, 6) {
        // The cast requires the wrapped function to be a SuspendLambda; any other function throws
        // ClassCastException here.
        scope = function as SuspendLambda
    }

    /**
     * Each call builds a fresh instance so that label and scope start at 0 and null. Kinds 0, 1,
     * 2, 5, 7 and 11 take the incoming value as scope. Kinds 3, 4, 6, 9 and 10 carry their scope
     * over from this instance, and kind 8 ignores the value.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val next = completion as Continuation<Any?>
        // Each branch casts arg, and scope where it is carried over, to the type its kind expects,
        // so a mismatched kind fails with ClassCastException before the body runs; for example,
        // kind 0 needs arg to be a ChannelFlowBuilder.
        val created = when (kind) {
            0 -> SharedSuspendLambda(arg as ChannelFlowBuilder, next, 0).also { it.scope = value }
            1 -> SharedSuspendLambda(arg as ChannelFlowOperator, next, 1).also { it.scope = value }
            2 -> SharedSuspendLambda(arg as FlowCollector<*>, next, 2).also { it.scope = value }
            3 -> SharedSuspendLambda(scope as Flow<*>, arg as b0.ValueReceiver, next, 3)
            4 -> SharedSuspendLambda(scope as g3.JavaDataStorage, arg as n3.EditCallback, next, 4)
            5 -> SharedSuspendLambda(arg as List<*>, next, 5).also { it.scope = value }
            6 -> SharedSuspendLambda(scope as Function2<*, *, *>, arg as Data<*>, next)
            7 -> SharedSuspendLambda(arg as DrmIdStep, next, 7).also { it.scope = value }
            8 -> SharedSuspendLambda(arg as e2.SimpleActor, next, 8)
            9 -> SharedSuspendLambda(scope as s1.BlockingCall, arg as String, next, 9)
            10 -> SharedSuspendLambda(scope as NetworkConnectivityMonitor, arg as Network, next, 10)
            else -> SharedSuspendLambda(arg as SystemVpnService, next, 11).also { it.scope = value }
        }
        // The unchecked cast only satisfies create's declared type; invoke casts the result back
        // to SharedSuspendLambda.
        return created as Continuation<Unit>
    }

    override fun invokeSuspend(res: Result<Any?>): Any? {
        // res.value is read through the internal member that the file-level suppressions expose,
        // and every state hands it to throwOnFailure before using it.
        val result = res.value
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        val producer = scope as ProducerScope<Any?>
                        val flow = arg as ChannelFlowBuilder
                        // The label is set to 1 before the call, so a resume lands in the label 1
                        // branch, which only checks the result and finishes with Unit; kinds 1, 2,
                        // 3, 5 and 7 follow the same pattern.
                        label = 1
                        // collectTo receives this instance as its continuation, and when it
                        // suspends the marker is passed up unchanged.
                        if (flow.collectTo(producer, this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Reached either directly, when the call finished without suspending, or on resume
                // in label 1.
                return Unit
            }
            1 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        val collector = scope as FlowCollector<Any?>
                        val flow = arg as ChannelFlowOperator
                        label = 1
                        // The suspend lambda runs upstream.collect with this instance as its
                        // completion, started on the current thread without dispatching, so an
                        // upstream that never suspends completes inside this call.
                        if (suspend { flow.upstream.collect(collector) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            2 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        // For kind 2, scope holds the value to emit, set by create from its
                        // incoming argument, and arg holds the collector.
                        val value = scope
                        val collector = arg as FlowCollector<Any?>
                        label = 1
                        if (suspend { collector.emit(value) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            3 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        val flow = scope as Flow<Any?>
                        // The flow is collected into a d6.ForwardingCollector, built from the
                        // constant 1 and the ValueReceiver in arg.
                        val collector = d6.ForwardingCollector(1, arg as b0.ValueReceiver)
                        label = 1
                        if (suspend { flow.collect(collector) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            4 -> {
                // storage is read before the state switch because the flag has to be cleared on
                // whichever path the edit ends.
                val storage = scope as g3.JavaDataStorage
                var edited: Any? = null
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        // This flag guards against nesting: an edit started while another is still
                        // running fails at once instead of deadlocking.
                        if (storage.editLock.get() == true) {
                            throw IllegalStateException("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                        }
                        // The flag stays true across a suspension inside the edit. Every exit path
                        // below, including the failures, resets it, or every later edit would
                        // throw.
                        storage.editLock.set(true)
                        try {
                            // The EditCallback in arg is wrapped in a CallbackLambda and cast to
                            // the transform type that DataStore's edit expects; edit returns the
                            // Preferences it saved.
                            val transform = androidx.lifecycle.CallbackLambda(arg as n3.EditCallback, null, 1)
                            label = 1
                            edited = suspend { storage.dataStore.edit(transform as suspend (MutablePreferences) -> Unit) }.startCoroutineUninterceptedOrReturn(this)
                            if (edited === suspended) return suspended
                        } catch (e: Throwable) {
                            storage.editLock.set(false)
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            throwOnFailure(result)
                            // On resume, the saved Preferences arrive as the result value.
                            edited = result
                        } catch (e: Throwable) {
                            storage.editLock.set(false)
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A failed cast still clears the flag before the exception escapes.
                val preferences = try {
                    edited as Preferences?
                } catch (e: Throwable) {
                    storage.editLock.set(false)
                    throw e
                }
                storage.editLock.set(false)
                // Returned as this body's result, after the flag has been cleared.
                return preferences
            }
            5 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        val api = scope as InitializerApi<Any?>
                        val migrations = arg as List<DataMigration<Any?>>
                        label = 1
                        // DataMigrationInitializer.getInitializer builds an initializer from the
                        // migration list, which is then invoked with the InitializerApi held in
                        // scope.
                        if (suspend { DataMigrationInitializer.getInitializer(migrations)(api) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            6 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        val block = scope as SuspendLambda
                        // The holder's current value becomes the block's first argument, and this
                        // instance becomes its continuation.
                        val value = (arg as Data<*>).value
                        // The label is set before the block runs, so a suspended block resumes in
                        // label 1 and its result is returned unchanged.
                        label = 1
                        return (block as Function2<Any?, Any?, Any?>).invoke(value, this)
                    }
                    1 -> {
                        throwOnFailure(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            7 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        val api = scope as DrmIdScope
                        val target = arg as DrmIdStep
                        label = 1
                        // Nothing from run's result is kept; the body returns Unit either way.
                        if (DrmIdStep.run(target, api, this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            8 -> {
                // The actor supplies the shared counter, the message queue, the handler and the
                // scope whose Job gates the loop.
                val actor = arg as e2.SimpleActor
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        // The remaining-message counter must be positive on entry; a zero or
                        // negative count means nothing was queued for this run.
                        if (actor.remainingMessages.get() <= 0) {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    1 -> {
                        // Label 1 resumes after a suspended receive, so result is the received
                        // message and scope still holds the handler.
                        val consume = scope as SharedSuspendLambda
                        throwOnFailure(result)
                        // The handler reference is dropped before the call, so it is not kept
                        // alive while the handler itself is suspended.
                        scope = null
                        label = 2
                        // If the handler suspends, the machine resumes in label 2, which performs
                        // the same decrement.
                        if (consume.invoke(result, this) === suspended) return suspended
                        // Each handled message decrements the counter. When it reaches 0 the loop
                        // ends, and a later send has to start a new run.
                        if (actor.remainingMessages.decrementAndGet() == 0) return Unit
                    }
                    2 -> {
                        throwOnFailure(result)
                        // A count still above 0 falls through into the receive loop below for the
                        // next message.
                        if (actor.remainingMessages.decrementAndGet() == 0) return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // 逐条从队列取出消息交给处理函数，直到剩余消息计数归零。
                while (true) {
                    // A job that is no longer active ends the loop by throwing its cancellation
                    // cause, before any further message is taken.
                    val job = actor.scope.coroutineContext[Job]
                    if (job != null && !job.isActive) {
                        throw job.getCancellationException()
                    }
                    // The handler and queue are read from the actor again on each pass rather than
                    // kept across messages.
                    val consume = actor.consumeMessage
                    val queue = actor.messageQueue
                    // These two assignments must come before the receive, so that a receive which
                    // suspends resumes in label 1 with the handler already in scope.
                    scope = consume
                    label = 1
                    // These field accessors are applied to queue and give its close state, its
                    // receive index counter and its current receive segment.
                    val closeStatus = c6.BufferedChannel.SENDERS_AND_CLOSE_STATUS
                    val receivers = c6.BufferedChannel.RECEIVERS
                    val receiveSegment = c6.BufferedChannel.RECEIVE_SEGMENT
                    // The loop starts from the queue's current receive segment and moves forward
                    // only as the claimed indices require.
                    var segment = receiveSegment.get(queue) as c6.ChannelSegment
                    var message: Any? = null
                    var received = false
                    // This loop only exits without a message once the queue reports itself closed.
                    while (!queue.isClosed(closeStatus.get(queue), true)) {
                        // getAndIncrement claims the next receive index, so each pass, including a
                        // retry after a failed cell, works on a new index.
                        val index = receivers.getAndIncrement(queue)
                        val segmentSize = c6.BufferedChannelConstants.SEGMENT_SIZE
                        // With a segment size of 32, for example, index 70 maps to segment 2, cell
                        // 6.
                        val segmentId = index / segmentSize
                        val cell = (index % segmentSize).toInt()
                        // An index inside the current segment reuses it without a lookup.
                        if (segment.id != segmentId) {
                            // When the segment lookup fails, the loop retries with a fresh index.
                            segment = queue.findSegmentReceive(segmentId, segment) ?: continue
                        }
                        // Passing null as the waiter asks the cell for a value without parking
                        // anyone; the result is either a value or one of the markers tested next.
                        var value: Any? = queue.updateCellReceive(segment, cell, index, null)
                        val suspendMarker = c6.BufferedChannelConstants.SUSPEND
                        if (value === suspendMarker) {
                            // With no waiter given, the cell cannot report a parked receiver, so
                            // SUSPEND is treated as impossible here.
                            throw IllegalStateException("unexpected")
                        }
                        val failedMarker = c6.BufferedChannelConstants.FAILED
                        // The cell cannot deliver a value, so it is skipped and the next index is
                        // tried.
                        if (value === failedMarker) {
                            // cleanPrev runs only when senders have already claimed an index past
                            // this one.
                            if (index < queue.sendersCounter()) {
                                segment.cleanPrev()
                            }
                            continue
                        }
                        if (value === c6.BufferedChannelConstants.SUSPEND_NO_WAITER) {
                            // 队列暂时为空：挂起等待下一条消息。
                            val cont = getOrCreateCancellableContinuation(this.intercepted())
                            try {
                                // The same cell is tried again, now with the continuation as its
                                // waiter, since a sender may have filled it after the first try.
                                val first = queue.updateCellReceive(segment, cell, index, cont)
                                // The continuation is now parked in the cell and will be resumed
                                // when a sender fills it.
                                if (first === suspendMarker) {
                                    // The segment and cell are registered with the continuation's
                                    // cancellation handling.
                                    cont.invokeOnCancellation(segment, cell)
                                } else if (first === failedMarker) {
                                    if (index < queue.sendersCounter()) {
                                        segment.cleanPrev()
                                    }
                                    // The original cell is lost, so the retry starts over from the
                                    // queue's current receive segment and claims new indices until
                                    // one parks the continuation or delivers a value.
                                    var retrySegment = receiveSegment.get(queue) as c6.ChannelSegment
                                    while (true) {
                                        // Closure is checked before each retry index, so a closed
                                        // queue stops the claiming at once.
                                        if (queue.isClosed(closeStatus.get(queue), true)) {
                                            // The queue closed while waiting, so the continuation
                                            // resumes with the close error instead of a value.
                                            cont.resumeWith(Result.failure(queue.receiveException()))
                                            break
                                        }
                                        val retryIndex = receivers.getAndIncrement(queue)
                                        val retryId = retryIndex / c6.BufferedChannelConstants.SEGMENT_SIZE
                                        val retryCell = (retryIndex % c6.BufferedChannelConstants.SEGMENT_SIZE).toInt()
                                        val current = if (retrySegment.id != retryId) {
                                            queue.findSegmentReceive(retryId, retrySegment) ?: continue
                                        } else {
                                            retrySegment
                                        }
                                        val retried = queue.updateCellReceive(current, retryCell, retryIndex, cont)
                                        if (retried === c6.BufferedChannelConstants.SUSPEND) {
                                            cont.invokeOnCancellation(current, retryCell)
                                            break
                                        }
                                        if (retried === c6.BufferedChannelConstants.FAILED) {
                                            if (retryIndex < queue.sendersCounter()) {
                                                current.cleanPrev()
                                            }
                                            // The segment just used becomes the starting point for
                                            // the next index.
                                            retrySegment = current
                                            continue
                                        }
                                        // An empty result cannot come back once a continuation has
                                        // been offered.
                                        if (retried === c6.BufferedChannelConstants.SUSPEND_NO_WAITER) {
                                            throw IllegalStateException("unexpected")
                                        }
                                        // Unlike the FAILED case, cleanPrev always runs once a
                                        // value is delivered.
                                        current.cleanPrev()
                                        // A value found while retrying resumes the continuation at
                                        // once, so getResult below returns it instead of
                                        // suspending.
                                        cont.resume(retried)
                                        break
                                    }
                                } else {
                                    segment.cleanPrev()
                                    cont.resume(first)
                                }
                            } catch (e: Throwable) {
                                // The continuation is released before the exception is rethrown,
                                // so it is not left parked in the queue.
                                cont.releaseClaimedReusableContinuation()
                                throw e
                            }
                            // This may be COROUTINE_SUSPENDED, and the check below returns in that
                            // case.
                            value = cont.getResult()
                        } else {
                            // A value was found on the first try, so nothing was parked.
                            segment.cleanPrev()
                        }
                        message = value
                        received = true
                        break
                    }
                    // The queue was closed with nothing left, so its close error is rethrown.
                    if (!received) {
                        throw queue.receiveException()
                    }
                    if (message === suspended) return suspended
                    // scope is cleared before the handler runs, as in label 1, and label 2 marks
                    // that the next resume comes from the handler.
                    scope = null
                    label = 2
                    if (consume.invoke(message, this) === suspended) return suspended
                    // For example, with the counter at 3, three messages are handled (3 to 2, 2 to
                    // 1, 1 to 0), and the third decrement ends the run.
                    if (actor.remainingMessages.decrementAndGet() == 0) return Unit
                }
            }
            9 -> {
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        // The block runs on Dispatchers.IO through withContext. Its result, or the suspension
                        // marker, is returned directly, and label 1 passes the resumed value
                        // through.
                        val block = androidx.lifecycle.CallbackLambda(scope as s1.BlockingCall, arg as String, null)
                        label = 1
                        return suspend { withContext(Dispatchers.IO, block as suspend CoroutineScope.() -> Any?) }.startCoroutineUninterceptedOrReturn(this)
                    }
                    1 -> {
                        throwOnFailure(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            10 -> {
                // 等待一段时间后：若当前已是有线网络则不切换，否则网络具备 INTERNET 能力时直接切换。
                val network = arg as Network
                val monitor = scope as NetworkConnectivityMonitor
                when (label) {
                    0 -> {
                        throwOnFailure(result)
                        // The label is set before the delay, so resuming in label 1 skips straight
                        // to the checks and does not wait again.
                        val delayMs = monitor.wifiWaitMs
                        label = 1
                        if (suspend { delay(delayMs) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> throwOnFailure(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // This is null when the network is no longer known, and then no switch happens.
                val currentNetwork = monitor.connectivityManager.getNetworkCapabilities(network)
                if (monitor.isCurrentWiredValidated()) {
                    SystemVpnService.logger.info("WiFi等待结束时当前已是有线网络，不切换")
                } else if (currentNetwork != null &&
                    currentNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    // DHCP 应已完成，跳过连接性验证直接切换
                    SystemVpnService.logger.info("WiFi等待超时，DHCP应已完成，直接切换（跳过Google验证）")
                    monitor.switchNetwork(network)
                }
                // Every path ends here with Unit; only the INTERNET branch switches, and a network
                // without that capability ends without a log line.
                return Unit
            }
            else -> {
                val service = arg as SystemVpnService
                // scope holds the CoroutineScope passed to invoke, and its Job decides when the
                // loop stops.
                val coroutineScope = scope as CoroutineScope
                when (label) {
                    // Label 0 starts the loop and label 1 resumes it after the delay; both take
                    // the same path.
                    0, 1 -> Unit
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                throwOnFailure(result)
                // label 0/1 共享同一个循环：检查取消 → 内存监控 → 核心状态 → 5 分钟延迟 → 重入。
                do {
                    val job = coroutineScope.coroutineContext[Job]
                    // A cancelled or completed Job ends the loop quietly with Unit rather than
                    // throwing, unlike kind 8.
                    if (job != null && !job.isActive) return Unit
                    try {
                        // The ActivityManager is looked up on every pass, with the service itself
                        // as the Context.
                        val am = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val pids = intArrayOf(Process.myPid())
                        // Only this process's pid is queried, so the result holds exactly one
                        // entry.
                        val stats = am.getProcessMemoryInfo(pids)
                        // The PSS values are in kilobytes; for example, 204800 KB logs as 200 MB
                        // after integer division.
                        val total = stats[0].totalPss / 1024
                        val native = stats[0].nativePss / 1024
                        SystemVpnService.logger.info("内存使用情况：totalPss=$total MB, nativePss=$native MB")
                    } catch (ex: Exception) {
                        // A failed memory query is only logged, so the periodic loop keeps
                        // running.
                        SystemVpnService.logger.log(Level.WARNING, "内存检查失败", ex)
                    }
                    // Core status is logged with "periodic" only while the TUN is established, so
                    // a pass without a tunnel logs memory alone.
                    if (service.getCore().isTunEstablished()) {
                        service.logCoreStatus("periodic")
                    }
                    // Scope and label are saved before the delay so that a resumed call re-enters
                    // the loop with the same scope.
                    scope = coroutineScope
                    label = 1
                } while (suspend { delay(300000L) }.startCoroutineUninterceptedOrReturn(this) !== suspended)
                return suspended
            }
        }
    }

    /**
     * p2 must be a Continuation; the value returned is either the body's result or
     * COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Every call starts a new copy from label 0, and Unit is passed as the initial result.
        return (create(p1, p2 as Continuation<*>) as SharedSuspendLambda).invokeSuspend(Result.success(Unit))
    }
}
