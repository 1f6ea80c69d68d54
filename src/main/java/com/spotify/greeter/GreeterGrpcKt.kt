/*
 * Adapts the callback-style gRPC StreamObserver API of the Greeter service to kotlinx coroutine
 * Deferred values and channels, for both client and server. On the client, GreeterKtStub passes an
 * observer-backed Deferred or channel to the GreeterGrpc stub, and for streaming requests it
 * launches a coroutine that drains a request channel into the observer that gRPC returns. On the
 * server, bindService registers one MethodHandlers per method ID. gRPC then calls invoke, which
 * routes to an Internal method; that method calls the overridable coroutine-style method and pumps
 * its result back into the response observer. StreamObserverDeferred and StreamObserverChannel
 * turn observer callbacks into those coroutine types.
 */
package com.spotify.greeter

import io.grpc.BindableService
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.stub.AbstractStub
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import kotlinx.coroutines.experimental.CompletableDeferred
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.channels.LinkedListChannel
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlinx.coroutines.experimental.channels.SendChannel
import kotlinx.coroutines.experimental.launch

object GreeterGrpcKt {

    /**
     * These IDs select the branch in MethodHandlers.invoke. IDs 0 and 1 are served by the overload
     * that takes a request, and IDs 2 and 3 by the overload that takes only an observer; an ID
     * sent to the wrong overload throws AssertionError.
     */
    val METHODID_GREET: Int = 0
    val METHODID_GREET_SERVER_STREAM: Int = 1
    val METHODID_GREET_CLIENT_STREAM: Int = 2
    val METHODID_GREET_BIDIRECTIONAL: Int = 3

    @JvmStatic
    fun newStub(channel: Channel) = GreeterKtStub(channel)

    /**
     * Returns at once and launches a coroutine that forwards channel elements to the observer in
     * order, then calls onCompleted when the channel closes normally. A channel closed with a
     * cause, or an onNext that throws, ends with onError instead.
     */
    private fun <E> connectChannelToObserver(channel: ReceiveChannel<E>, observer: StreamObserver<E>) {
        launch {
            try {
                for (item in channel) {
                    observer.onNext(item)
                }
                observer.onCompleted()
            } catch (t: Throwable) {
                observer.onError(t)
            }
        }
    }

    /**
     * Waits in a coroutine for the single value and sends it as one onNext followed by
     * onCompleted; a Deferred that fails reaches the observer through onError.
     */
    private fun <E> connectDeferredToObserver(deferred: Deferred<E>, observer: StreamObserver<E>) {
        launch {
            try {
                val value = deferred.await()
                observer.onNext(value)
                observer.onCompleted()
            } catch (t: Throwable) {
                observer.onError(t)
            }
        }
    }

    /**
     * The caller sends requests on request and closes it to end the request stream; response
     * carries the single reply or the call's error.
     */
    data class ManyToOneCall<TRequest, TResponse>(val request: SendChannel<TRequest>, val response: Deferred<TResponse>)
    data class ManyToManyCall<TRequest, TResponse>(val request: SendChannel<TRequest>, val response: ReceiveChannel<TResponse>)

    class GreeterKtStub : AbstractStub<GreeterKtStub> {

        /**
         * Performs the actual gRPC calls; the second constructor rebuilds it with the same
         * callOptions, so both stubs carry identical options.
         */
        private val delegate: GreeterGrpc.GreeterStub

        constructor(channel: Channel) : super(channel) {
            delegate = GreeterGrpc.newStub(channel)
        }

        constructor(channel: Channel, callOptions: CallOptions) : super(channel, callOptions) {
            delegate = GreeterGrpc.newStub(channel).build(channel, callOptions)
        }

        /**
         * AbstractStub calls this whenever a copy with changed options is needed, so each copy
         * also gets a matching delegate.
         */
        override fun build(channel: Channel, callOptions: CallOptions): GreeterKtStub {
            return GreeterKtStub(channel, callOptions)
        }

        /**
         * Returns before the call finishes; the Deferred completes on the reply's onNext, or
         * completes exceptionally on onError.
         */
        fun greet(request: GreetRequest): Deferred<GreetReply> {
            val responseDeferred = StreamObserverDeferred<GreetReply>()
            delegate.greet(request, responseDeferred)
            return responseDeferred
        }

        /**
         * The returned channel is unbounded, so replies are buffered until the caller receives
         * them; onCompleted closes it normally, and onError closes it with the cause.
         */
        fun greetServerStream(request: GreetRequest): ReceiveChannel<GreetReply> {
            val responseChannel = StreamObserverChannel<GreetReply>()
            delegate.greetServerStream(request, responseChannel)
            return responseChannel
        }

        fun greetClientStream(): ManyToOneCall<GreetRequest, GreetReply> {
            val responseDeferred = StreamObserverDeferred<GreetReply>()
            val requestObserver = delegate.greetClientStream(responseDeferred)

            // Closing requestChannel ends the loop in connectChannelToObserver, which then calls
            // onCompleted on requestObserver to finish the client stream. The channel is
            // unbounded, so sends do not wait on the network.
            val requestChannel = LinkedListChannel<GreetRequest>()
            connectChannelToObserver(requestChannel, requestObserver)

            return ManyToOneCall(requestChannel, responseDeferred)
        }

        /**
         * Requests and replies flow independently: one coroutine drains requestChannel while gRPC
         * feeds responseChannel.
         */
        fun greetBidirectional(): ManyToManyCall<GreetRequest, GreetReply> {
            val responseChannel = StreamObserverChannel<GreetReply>()
            val requestObserver = delegate.greetBidirectional(responseChannel)

            val requestChannel = LinkedListChannel<GreetRequest>()
            connectChannelToObserver(requestChannel, requestObserver)

            return ManyToManyCall(requestChannel, responseChannel)
        }
    }

    abstract class GreeterImplBase : BindableService {
        /**
         * Hello.
         */
        open fun greet(request: GreetRequest): Deferred<GreetReply> {
            // Thrown synchronously out of greet, so it propagates out of greetInternal before
            // connectDeferredToObserver runs, rather than arriving through onError.
            throw StatusRuntimeException(Status.UNIMPLEMENTED)
        }

        /**
         * Wrapped Hello.
         */
        internal fun greetInternal(request: GreetRequest, responseObserver: StreamObserver<GreetReply>) {
            val responseDeferred = greet(request)
            connectDeferredToObserver(responseDeferred, responseObserver)
        }

        /**
         * Multi-response Hello.
         */
        open fun greetServerStream(request: GreetRequest): ReceiveChannel<GreetReply> {
            throw StatusRuntimeException(Status.UNIMPLEMENTED)
        }

        /**
         * Wrapped Multi-response Hello.
         */
        internal fun greetServerStreamInternal(request: GreetRequest, responseObserver: StreamObserver<GreetReply>) {
            val responseChannel = greetServerStream(request)
            connectChannelToObserver(responseChannel, responseObserver)
        }

        /**
         * Multi-Request Hello.
         */
        open fun greetClientStream(requestChannel: ReceiveChannel<GreetRequest>): Deferred<GreetReply> {
            throw StatusRuntimeException(Status.UNIMPLEMENTED)
        }

        /**
         * Wrapped Multi-Request Hello.
         */
        internal fun greetClientStreamInternal(responseObserver: StreamObserver<GreetReply>): StreamObserver<GreetRequest> {
            // The request channel doubles as the observer returned to gRPC, which pushes incoming
            // requests into it. The implementation is called before any request arrives and
            // consumes the channel as requests come in.
            val requestChannel = StreamObserverChannel<GreetRequest>()
            val responseDeferred = greetClientStream(requestChannel)

            connectDeferredToObserver(responseDeferred, responseObserver)

            return requestChannel
        }

        /**
         * Bidirectional Hello.
         */
        open fun greetBidirectional(requestChannel: ReceiveChannel<GreetRequest>): ReceiveChannel<GreetReply> {
            throw StatusRuntimeException(Status.UNIMPLEMENTED)
        }

        /**
         * Wrapped Bidirectional Hello.
         */
        internal fun greetBidirectionalInternal(responseObserver: StreamObserver<GreetReply>): StreamObserver<GreetRequest> {
            // As with the client-stream case, gRPC writes requests into requestChannel while a
            // separate coroutine forwards the implementation's replies.
            val requestChannel = StreamObserverChannel<GreetRequest>()
            val responseChannel = greetBidirectional(requestChannel)

            connectChannelToObserver(responseChannel, responseObserver)

            return requestChannel
        }

        /**
         * The ServerCalls wrapper chosen for each method decides which invoke overload gRPC calls,
         * and the ID in each handler picks the implementation method.
         */
        override fun bindService(): ServerServiceDefinition {
            return ServerServiceDefinition.builder(GreeterGrpc.getServiceDescriptor())
                    .addMethod(
                            GreeterGrpc.getGreetMethod(),
                            ServerCalls.asyncUnaryCall(MethodHandlers<GreetRequest, GreetReply>(this, METHODID_GREET)))
                    .addMethod(
                            GreeterGrpc.getGreetServerStreamMethod(),
                            ServerCalls.asyncServerStreamingCall(MethodHandlers<GreetRequest, GreetReply>(this, METHODID_GREET_SERVER_STREAM)))
                    .addMethod(
                            GreeterGrpc.getGreetClientStreamMethod(),
                            ServerCalls.asyncClientStreamingCall(MethodHandlers<GreetRequest, GreetReply>(this, METHODID_GREET_CLIENT_STREAM)))
                    .addMethod(
                            GreeterGrpc.getGreetBidirectionalMethod(),
                            ServerCalls.asyncBidiStreamingCall(MethodHandlers<GreetRequest, GreetReply>(this, METHODID_GREET_BIDIRECTIONAL)))
                    .build()
        }
    }

    private class MethodHandlers<Req, Resp>(
            private val serviceImpl: GreeterImplBase,
            private val methodId: Int) :
            ServerCalls.UnaryMethod<Req, Resp>,
            ServerCalls.ServerStreamingMethod<Req, Resp>,
            ServerCalls.ClientStreamingMethod<Req, Resp>,
            ServerCalls.BidiStreamingMethod<Req, Resp> {

        /**
         * Handles the unary and server-streaming methods. The casts only hold because every
         * handler is created with GreetRequest and GreetReply as its type arguments.
         */
        override fun invoke(request: Req, responseObserver: StreamObserver<Resp>) {
            @Suppress("UNCHECKED_CAST")
            when (methodId) {
                METHODID_GREET -> serviceImpl.greetInternal(request as GreetRequest, responseObserver as StreamObserver<GreetReply>)
                METHODID_GREET_SERVER_STREAM -> serviceImpl.greetServerStreamInternal(request as GreetRequest, responseObserver as StreamObserver<GreetReply>)
                else -> throw AssertionError()
            }
        }

        /**
         * The Internal methods return StreamObserver<GreetRequest>, so the result is cast back to
         * the handler's generic Req type.
         */
        override fun invoke(responseObserver: StreamObserver<Resp>): StreamObserver<Req> {
            @Suppress("UNCHECKED_CAST")
            return when (methodId) {
                METHODID_GREET_CLIENT_STREAM -> serviceImpl.greetClientStreamInternal(responseObserver as StreamObserver<GreetReply>)
                METHODID_GREET_BIDIRECTIONAL -> serviceImpl.greetBidirectionalInternal(responseObserver as StreamObserver<GreetReply>)
                else -> throw AssertionError()
            } as StreamObserver<Req>
        }
    }

    /**
     * Delegates all Deferred behaviour to a fresh CompletableDeferred. The first onNext completes
     * it, and a later complete call has no effect, so only the first value counts.
     */
    private class StreamObserverDeferred<E> : StreamObserver<E>, CompletableDeferred<E> by CompletableDeferred<E>() {

        override fun onNext(value: E) {
            complete(value)
        }

        /**
         * Nothing to do here, since a unary reply has already completed the Deferred in onNext.
         */
        override fun onCompleted() = Unit

        override fun onError(t: Throwable) {
            completeExceptionally(t)
        }
    }

    private class StreamObserverChannel<E> : LinkedListChannel<E>(), StreamObserver<E> {

        override fun onNext(value: E) {
            // The list-backed channel has no capacity limit, so offer does not reject values for
            // lack of space.
            offer(value)
        }

        override fun onCompleted() {
            // A null cause closes the channel normally, so receivers iterating it simply finish;
            // onError passes its cause, which receivers then see as the failure.
            close(null)
        }

        override fun onError(t: Throwable?) {
            close(t)
        }
    }
}
