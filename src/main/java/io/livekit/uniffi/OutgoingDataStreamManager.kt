/*
 * Wraps a native Rust object that sends outgoing data streams and exposes its operations as Kotlin
 * suspend functions. Each method borrows the handle through callWithHandle, which raises a
 * reference counter so the native object cannot be freed during the call. It then passes a cloned
 * handle and lowered arguments to a native function that returns a Rust future.
 * uniffiRustCallAsync polls, completes and frees that future, then lifts the result or maps
 * failures through DataStreamException.ErrorHandler. destroy or close drops the owner's count, and
 * the native free runs once the count reaches zero, either at destroy or when the last in-flight
 * call ends.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_common.FfiConverterByteArray

open class OutgoingDataStreamManager: Disposable, AutoCloseable, OutgoingDataStreamManagerInterface
{

    // Lowers both delegates, calls the native constructor and hands the returned handle to the
    // withHandle constructor, so the new object owns that handle and registers it with the
    // cleaner.
    constructor(delegate: OutgoingDataStreamManagerDelegate, registry: RemoteParticipantRegistryDelegate) :
        this(UniffiWithHandle, 
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new(
        FfiConverterTypeOutgoingDataStreamManagerDelegate.lower(delegate),
         FfiConverterTypeRemoteParticipantRegistryDelegate.lower(registry),_status)
})

    // Creates an object without a Rust handle; nothing is registered with the cleaner.
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // Wraps an existing Rust handle, which is freed by the cleaner once the object is destroyed.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each in-flight call adds 1. For example, with one
    // call running the count is 2; destroy brings it to 1, and the call's finally block brings it
    // to 0 and triggers clean.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // The compare-and-set releases the owner's reference at most once, so repeated destroy or
        // close calls cannot decrement counts that belong to running calls.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of zero means the owner's reference and every call reference are already
            // gone, so the handle may have been freed and the call is refused.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps the increment below from wrapping to a negative
            // count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a freshly cloned handle rather than the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Returns a new Rust-side reference to the same object.
    fun uniffiCloneHandle(): Long {
        // A handle of 0 marks objects built with the NoHandle constructor, which have no native
        // object to clone.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(handle, status)
        }
    }

    // callWithHandle wraps only the native call that creates the future, so the counter is held
    // while the future is started, not while it is awaited. The three lambdas use the rust_buffer
    // variants because the result is a serialized record lifted into ByteStreamInfo.
    @Throws(DataStreamException::class) override suspend fun `sendBytes`(`data`: kotlin.ByteArray, `options`: StreamByteOptions): ByteStreamInfo {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(
                    it,
                    FfiConverterByteArray.lower(`data`),FfiConverterTypeStreamByteOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeByteStreamInfo.lift(it) },
            DataStreamException.ErrorHandler,
        )
    }

    // Follows the same pattern as sendBytes, with the path lowered as a string instead of a byte
    // array.
    @Throws(DataStreamException::class) override suspend fun `sendFile`(`path`: kotlin.String, `options`: StreamByteOptions): ByteStreamInfo {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(
                    it,
                    FfiConverterString.lower(`path`),FfiConverterTypeStreamByteOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeByteStreamInfo.lift(it) },
            DataStreamException.ErrorHandler,
        )
    }

    // Text goes through the same future path, and its result is lifted into TextStreamInfo instead
    // of ByteStreamInfo.
    @Throws(DataStreamException::class) override suspend fun `sendText`(`text`: kotlin.String, `options`: StreamTextOptions): TextStreamInfo {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(
                    it,
                    FfiConverterString.lower(`text`),FfiConverterTypeStreamTextOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            { FfiConverterTypeTextStreamInfo.lift(it) },
            DataStreamException.ErrorHandler,
        )
    }

    // Uses the u64 future variants because the future yields a 64-bit value, which
    // FfiConverterTypeByteStreamWriter lifts into a writer object rather than decoding a buffer.
    @Throws(DataStreamException::class) override suspend fun `streamBytes`(`options`: StreamByteOptions): ByteStreamWriter {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(
                    it,
                    FfiConverterTypeStreamByteOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            { FfiConverterTypeByteStreamWriter.lift(it) },
            DataStreamException.ErrorHandler,
        )
    }

    // Mirrors streamBytes, lifting the 64-bit result into a TextStreamWriter.
    @Throws(DataStreamException::class) override suspend fun `streamText`(`options`: StreamTextOptions): TextStreamWriter {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(
                    it,
                    FfiConverterTypeStreamTextOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            { FfiConverterTypeTextStreamWriter.lift(it) },
            DataStreamException.ErrorHandler,
        )
    }

    // The action is a nested class that keeps only the handle and no reference to the wrapper. A
    // cleaning action that referenced the wrapper would keep it reachable, so the cleaner would
    // never run it.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Objects created without a handle have nothing to free.
            if (handle == 0L) {
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(handle, status)
            }
        }
    }

    companion object

}
