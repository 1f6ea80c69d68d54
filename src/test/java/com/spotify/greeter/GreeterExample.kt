/*
 * Runs a complete gRPC round trip inside one process. GreeterService answers the four call shapes
 * with coroutine primitives: async for a single reply and produce for a stream of replies. main
 * starts a Netty server on a free port and opens a plaintext channel to it. It then drives all
 * four calls from one runBlocking block: the command-line names become GreetRequest messages, go
 * through the stub to the service, and come back as printed GreetReply greetings. The channel and
 * server are shut down only after runBlocking returns, so every call has finished before shutdown.
 */
package com.spotify.greeter

import io.grpc.ManagedChannelBuilder
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlinx.coroutines.experimental.channels.produce
import kotlinx.coroutines.experimental.channels.toList
import kotlinx.coroutines.experimental.runBlocking
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** A service that overrides all four methods of the coroutine base class. */
class GreeterService : GreeterGrpcKt.GreeterImplBase() {

    private fun reply(greeting: String) = GreetReply.newBuilder().setGreeting(greeting).build()

    override fun greet(request: GreetRequest) = async { reply("Hello, ${request.name}") }

    override fun greetServerStream(request: GreetRequest) = produce {
        // The four replies go out in this fixed order, and the stream ends when the produce block
        // returns.
        for (word in listOf("Hello", "Hola", "Bonjour", "Hej")) send(reply("$word, ${request.name}"))
    }

    override fun greetClientStream(requestChannel: ReceiveChannel<GreetRequest>) = async {
        // toList suspends until the client closes its request channel, so the single reply comes
        // only after the last name; for example, Ada and Grace give "Hello, Ada and Grace".
        reply("Hello, " + requestChannel.toList().joinToString(" and ") { it.name })
    }

    override fun greetBidirectional(requestChannel: ReceiveChannel<GreetRequest>) = produce {
        for (request in requestChannel) send(reply("Hi, ${request.name}"))
    }
}

/** Serves GreeterService on a free localhost port and makes the four calls with the names given. */
fun main(args: Array<String>) {
    // With no arguments, one request named World is made, so requests.first() below always has an
    // element.
    val names = if (args.isEmpty()) listOf("World") else args.toList()
    val requests = names.map { GreetRequest.newBuilder().setName(it).build() }

    // Port 0 lets the operating system pick a free port, and server.port then reports the port
    // that was bound.
    val server = NettyServerBuilder.forAddress(InetSocketAddress("localhost", 0)).addService(GreeterService()).build().start()
    val channel = ManagedChannelBuilder.forAddress("localhost", server.port).usePlaintext().build()
    val stub = GreeterGrpcKt.newStub(channel)

    runBlocking {
        for (request in requests) println("greet: " + stub.greet(request).await().greeting)

        for (reply in stub.greetServerStream(requests.first())) println("greetServerStream: " + reply.greeting)

        val clientStream = stub.greetClientStream()
        for (request in requests) clientStream.request.send(request)
        clientStream.request.close()
        println("greetClientStream: " + clientStream.response.await().greeting)

        val bidirectional = stub.greetBidirectional()
        for (request in requests) {
            bidirectional.request.send(request)
            // Receiving right after each send keeps requests and replies in lockstep, with one
            // reply per name.
            println("greetBidirectional: " + bidirectional.response.receive().greeting)
        }
        bidirectional.request.close()
    }

    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
    server.shutdown().awaitTermination(5, TimeUnit.SECONDS)
}
