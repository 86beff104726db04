/*
 * Exercises SharedSuspendLambda, one class whose last constructor argument, an integer kind from 0
 * to 9, picks the suspend action it performs with the objects captured before it. Most tests call
 * it as a one-argument suspend lambda inside runBlocking; kinds 0 and 3 are instead handed to
 * produce or launch, which start it with a receiver. Results land in the shared seen list, filled
 * by the collector or by the tests' own blocks, so each test checks seen or the returned value.
 * The collector yields before every add, so each kind must carry on correctly after a suspension
 * and resume.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package e6

import androidx.datastore.core.Data
import androidx.datastore.core.DataMigration
import androidx.datastore.core.InitializerApi
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedSuspendLambdaTest {

    /**
     * Gives the kind 4 test its own directory for the preferences file, so runs do not share
     * stored data.
     */
    @get:Rule val dir = TemporaryFolder()

    /**
     * Gathers whatever the collector, receivers and blocks receive; JUnit builds a new test
     * instance for every test, so it starts empty each time.
     */
    private val seen = mutableListOf<Any?>()

    /** A collector that suspends before it takes each value, so every kind also resumes. */
    private val collector = FlowCollector<Any?> { yield(); seen.add(it) }

    /**
     * Casts a typed suspend lambda to a raw Function2 so it can be passed to constructors such as
     * ChannelFlowBuilder and DrmIdStep that expect one.
     */
    private fun block(body: suspend (Any?) -> Any?) = body as Function2<Any?, Any?, Any?>

    /** Called as Kotlin calls a suspend lambda: invoke(value, continuation). */
    private fun call(lambda: SharedSuspendLambda, value: Any?): Any? = runBlocking { (lambda as suspend (Any?) -> Any?)(value) }

    /** Started as launch starts a suspend lambda: create(scope, continuation). */
    private fun CoroutineScope.launched(lambda: SharedSuspendLambda) = launch(block = lambda as suspend CoroutineScope.() -> Unit)

    @Test fun kind0RunsTheProducerBlock() = runBlocking {
        // The block sends 1 then 2 into the producer scope it receives; produce closes the channel
        // when the block returns, so toList ends with exactly those two values.
        val flow = ChannelFlowBuilder(block { (it as ProducerScope<Any?>).send(1); it.send(2) })
        assertEquals(listOf(1, 2), produce(block = SharedSuspendLambda(flow, null, 0) as suspend ProducerScope<Any?>.() -> Unit).toList())
    }

    @Test fun kind1CollectsTheFlow() {
        // Kind 1 collects the wrapped flow into the collector passed as the call's value; the
        // yield between the emits makes collection suspend mid-stream.
        call(SharedSuspendLambda(ChannelFlowOperator(flow { emit(1); yield(); emit(2) }), null, 1), collector)
        assertEquals(listOf(1, 2), seen)
    }

    @Test fun kind2EmitsTheValue() {
        // Kind 2 emits the call's value into the captured collector and returns Unit.
        assertEquals(Unit, call(SharedSuspendLambda(collector, null, 2), "v"))
        assertEquals(listOf("v"), seen)
    }

    @Test fun kind3CollectsIntoTheReceiver() = runBlocking {
        // launched starts kind 3 as a launch block; join waits for it, so both values reach the
        // receiver before the check.
        launched(SharedSuspendLambda(flowOf(1, 2), b0.ValueReceiver { seen.add(it) }, null, 3)).join()
        assertEquals(listOf(1, 2), seen)
    }

    @Test fun kind4EditsTheStoreRefusesANestedEditAndAlwaysClearsTheFlag() {
        // DataStore runs its work in this scope, which is cancelled at the end of the test.
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val storage = g3.JavaDataStorage(PreferenceDataStoreFactory.create(scope = scope) { File(dir.root, "t.preferences_pb") })
        val key = stringPreferencesKey("k")
        // Kind 4 runs the callback on the mutable preferences inside an edit and returns the
        // resulting preferences.
        val edited = call(SharedSuspendLambda(storage, n3.EditCallback { it[key] = "v" }, null, 4), null) as androidx.datastore.preferences.core.Preferences
        assertEquals("v", edited[key])
        assertFalse(storage.editLock.get())
        try {
            // The inner kind 4 call starts while the outer edit holds editLock, so it throws; the
            // flag must still be cleared afterwards even though the edit failed.
            call(SharedSuspendLambda(storage, n3.EditCallback { call(SharedSuspendLambda(storage, n3.EditCallback { }, null, 4), null) }, null, 4), null)
            fail()
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.startsWith("Don't call JavaDataStorage.edit() from within"))
        }
        assertFalse(storage.editLock.get())
        scope.cancel()
    }

    @Test fun kind5RunsTheMigrations() {
        var data = "a"
        var cleaned = false
        val api = object : InitializerApi<String> {
            // Applies the transform to the current data and keeps the result, which is all the
            // migration path needs from the initializer.
            override suspend fun updateData(transform: suspend (t: String) -> String) = transform(data).also { data = it }
        }
        val migration = object : DataMigration<String> {
            override suspend fun shouldMigrate(currentData: String) = true
            override suspend fun migrate(currentData: String) = currentData + "b"
            override suspend fun cleanUp() { cleaned = true }
        }
        // Kind 5 runs each migration through the api passed as the value: shouldMigrate is true,
        // so migrate turns "a" into "ab", then cleanUp runs.
        call(SharedSuspendLambda(listOf(migration), null, 5), api)
        assertEquals("ab", data)
        assertTrue(cleaned)
    }

    @Test fun kind6InvokesTheBlockWithTheHoldersValue() {
        val wrapped: suspend (Any?) -> Any? = { yield(); "got $it" }
        // Kind 6 calls the captured block with the holder's value "x"; the second Data argument is
        // that value's own hashCode.
        assertEquals("got x", call(SharedSuspendLambda(wrapped as Function2<*, *, *>, Data("x", "x".hashCode(), 1), null), null))
    }

    @Test fun kind7RunsTheDrmIdStepWithItsScope() {
        val api = object : drmid.DrmIdScope {}
        // Kind 7 calls the step's block with the scope passed as the value, so seen receives
        // exactly api.
        call(SharedSuspendLambda(drmid.DrmIdStep(block { yield(); seen.add(it) }), null, 7), api)
        assertEquals(listOf<Any?>(api), seen)
    }

    /**
     * Builds an actor whose handler is a kind 2 lambda emitting each message into seen, with
     * remainingMessages raised to count.
     */
    private fun actor(job: Job = Job(), count: Int = 1) = e2.SimpleActor(CoroutineScope(job), SharedSuspendLambda(collector, null, 2)).also { actor -> repeat(count) { actor.remainingMessages.incrementAndGet() } }

    /**
     * Runs kind 8 on the actor and returns the message of the exception it is expected to throw.
     */
    private fun failure(actor: e2.SimpleActor) = runCatching { call(SharedSuspendLambda(actor, null, 8), null) }.exceptionOrNull()!!.message

    @Test fun kind8HandlesQueuedMessagesOneByOneUntilTheCounterReachesZero() {
        val actor = actor(count = 2)
        listOf(1, 2, 3).forEach { actor.messageQueue.trySend(it) }
        // Kind 8 takes messages from the queue one at a time and stops when the counter reaches
        // zero: with a count of 2, message 3 stays queued.
        call(SharedSuspendLambda(actor, null, 8), null)
        assertEquals(listOf(1, 2), seen)
        assertEquals(0, actor.remainingMessages.get())
    }

    @Test fun kind8EndsWithTheCloseErrorTheJobsCauseOrAFailedCheck() {
        val closed = actor()
        // A queue closed with a cause makes kind 8 throw that cause.
        closed.messageQueue.close(IllegalStateException("closed"))
        assertEquals("closed", failure(closed))
        // A queue holding a message but tied to a cancelled job makes kind 8 throw the job's
        // cancellation cause, and the message is not handled.
        val stopped = actor(Job().apply { cancel(CancellationException("stop")) })
        stopped.messageQueue.trySend(1)
        assertEquals("stop", failure(stopped))
        // With the counter already at zero, kind 8 fails a check whose message is Kotlin's default
        // for check.
        assertEquals("Check failed.", failure(actor(count = 0)))
        // None of the three failing actors handled a message.
        assertEquals(listOf<Any?>(), seen)
    }

    @Test fun kind9RunsTheBlockOnTheIoDispatcher() {
        // Kind 9 runs the blocking call with the captured "x" on Dispatchers.IO, whose threads
        // carry the DefaultDispatcher-worker- prefix.
        val lambda = SharedSuspendLambda(s1.BlockingCall { Thread.currentThread().name + " " + it }, "x", null, 9)
        val result = call(lambda, null) as String
        assertTrue(result, result.startsWith("DefaultDispatcher-worker-") && result.endsWith(" x"))
    }
}
