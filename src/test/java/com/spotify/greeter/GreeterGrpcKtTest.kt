/*
 * Tests the coroutine stub and base class end to end over a real Netty server. Each test calls
 * serve to start a server on a free port, using either the example GreeterService or an anonymous
 * GreeterImplBase subclass. It then makes calls through the returned stub inside runBlocking. The
 * server and channel are kept in fields so that shutDown can stop them after every test.
 * assertFails turns an expected gRPC failure into a check of its status code, covering deadlines,
 * methods that are not overridden, exceptions raised on the server, and a client that closes its
 * request stream with a cause.
 */
package com.spotify.greeter

import io.grpc.BindableService
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Server
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import kotlinx.coroutines.experimental.CompletableDeferred
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.channels.produce
import kotlinx.coroutines.experimental.channels.toList
import kotlinx.coroutines.experimental.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

class GreeterGrpcKtTest {

    /** A call that never ends fails its test instead of stalling the build. */
    @get:Rule
    val timeout: Timeout = Timeout.seconds(10)

    /**
     * Set by serve and still null if a test never calls it, which is why shutDown uses safe calls.
     */
    private var server: Server? = null
    private var channel: ManagedChannel? = null

    /**
     * Binds the service (the example's GreeterService unless a test needs its own) into a server
     * on a free localhost port and returns a stub that calls it.
     */
    private fun serve(service: BindableService): GreeterGrpcKt.GreeterKtStub {
        val started = NettyServerBuilder.forAddress(InetSocketAddress("localhost", 0)).addService(service).build().start()
        server = started
        channel = ManagedChannelBuilder.forAddress("localhost", started.port).usePlaintext().build()
        return GreeterGrpcKt.newStub(channel!!)
    }

    @After
    fun shutDown() {
        // shutdownNow cancels any call that is still open, such as the greet call that never
        // completes, without waiting for it.
        channel?.shutdownNow()
        server?.shutdownNow()
    }

    private fun request(name: String) = GreetRequest.newBuilder().setName(name).build()

    private fun reply(greeting: String) = GreetReply.newBuilder().setGreeting(greeting).build()

    /**
     * Passes only if block throws StatusRuntimeException, and a null code accepts any status. fail
     * throws AssertionError, which this catch does not take, so a call that succeeds still fails
     * the test.
     */
    private fun assertFails(code: Status.Code?, block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("the call did not fail")
        } catch (e: StatusRuntimeException) {
            if (code != null) assertEquals(code, e.status.code)
        }
    }

    @Test
    fun greet() {
        val stub = serve(GreeterService())
        assertEquals("Hello, Ada", runBlocking { stub.greet(request("Ada")).await() }.greeting)
    }

    @Test
    fun greetServerStream() {
        val stub = serve(GreeterService())
        val replies = runBlocking { stub.greetServerStream(request("Ada")).toList() }
        assertEquals(listOf("Hello, Ada", "Hola, Ada", "Bonjour, Ada", "Hej, Ada"), replies.map { it.greeting })
    }

    @Test
    fun greetClientStream() {
        val stub = serve(GreeterService())
        val call = stub.greetClientStream()
        val greeting = runBlocking {
            for (name in listOf("Ada", "Grace", "Alan")) call.request.send(request(name))
            call.request.close()
            call.response.await().greeting
        }
        assertEquals("Hello, Ada and Grace and Alan", greeting)
    }

    @Test
    fun greetBidirectional() {
        val stub = serve(GreeterService())
        val call = stub.greetBidirectional()
        runBlocking {
            for (name in listOf("Ada", "Grace")) {
                call.request.send(request(name))
                assertEquals("Hi, $name", call.response.receive().greeting)
            }
            call.request.close()
            // Once the client closes, the server's loop over its request channel ends, so the
            // reply stream closes and receiveOrNull returns null.
            assertEquals(null, call.response.receiveOrNull())
        }
    }

    @Test
    fun stubCopiesCarryTheirCallOptions() {
        val stub = serve(object : GreeterGrpcKt.GreeterImplBase() {
            // The deferred is never completed, so only the 200 ms deadline on the stub copy can
            // end the call.
            override fun greet(request: GreetRequest): Deferred<GreetReply> = CompletableDeferred()
        })
        assertFails(Status.Code.DEADLINE_EXCEEDED) {
            stub.withDeadlineAfter(200, TimeUnit.MILLISECONDS).greet(request("Ada")).await()
        }
    }

    @Test
    fun methodsNotOverriddenFailTheCall() {
        val stub = serve(object : GreeterGrpcKt.GreeterImplBase() {})
        // The code is null because the test checks only that each call fails, not which status the
        // base class reports.
        assertFails(null) { stub.greet(request("Ada")).await() }
        assertFails(null) { stub.greetServerStream(request("Ada")).receive() }
        assertFails(null) { stub.greetClientStream().response.await() }
        assertFails(null) { stub.greetBidirectional().response.receive() }
    }

    @Test
    fun serverFailuresReachTheClientAsTheirStatus() {
        val stub = serve(object : GreeterGrpcKt.GreeterImplBase() {
            override fun greet(request: GreetRequest): Deferred<GreetReply> =
                    CompletableDeferred<GreetReply>().apply { completeExceptionally(StatusRuntimeException(Status.NOT_FOUND)) }

            override fun greetServerStream(request: GreetRequest) = produce<GreetReply> {
                send(reply("Hello"))
                // The reply sent before the throw still arrives first, so the client receives
                // "Hello" and then the failure.
                throw StatusRuntimeException(Status.PERMISSION_DENIED)
            }
        })
        assertFails(Status.Code.NOT_FOUND) { stub.greet(request("Ada")).await() }
        val replies = stub.greetServerStream(request("Ada"))
        assertEquals("Hello", runBlocking { replies.receive() }.greeting)
        assertFails(Status.Code.PERMISSION_DENIED) { replies.receive() }
    }

    @Test
    fun requestChannelClosedWithACauseEndsTheCall() {
        val call = serve(GreeterService()).greetClientStream()
        // Closing with a cause instead of closing normally ends the call, and the client sees this
        // as CANCELLED.
        call.request.close(IllegalStateException("gave up"))
        assertFails(Status.Code.CANCELLED) { call.response.await() }
    }
}
