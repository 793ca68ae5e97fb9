/*
 * Wraps a handle to a native byte stream writer and turns its operations into Kotlin calls, with a
 * reference count that keeps the native object alive while a call uses it. Each stream operation
 * goes through callWithHandle, which raises callCounter, passes a cloned handle to a UniffiLib
 * function and then lowers the count again. Whichever decrement reaches zero runs the registered
 * cleaner, which frees the native writer. closeStream, closeWithReason, isOpen and write start a
 * native future and await it through uniffiRustCallAsync, while info makes a blocking call. After
 * destroy or close, further calls throw.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_common.FfiConverterByteArray

open class ByteStreamWriter : Disposable, AutoCloseable, ByteStreamWriterInterface {
    
    /**
     * Native handle for this writer; 0 marks an object built with NoHandle, which the clean action
     * skips and uniffiCloneHandle rejects.
     */
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference, and each call in flight adds 1. For example,
     * during one call it is 2, destroy drops it to 1, and that call's finally block then drops it
     * to 0 and frees the native writer.
     */
    private val callCounter = AtomicLong(1)

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registering with CLEANER makes the clean action run once this wrapper becomes
        // unreachable, even if destroy is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Zero here means no call is in flight; otherwise the last call to finish in
                // callWithHandle does the cleaning instead.
                cleanable?.clean()
            }
        }
    }

    /**
     * Lets the writer be used with use {}; after the first call, the compareAndSet in destroy
     * makes repeat calls do nothing.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A zero count means destroy has run and no call holds the object, so the native
            // writer may already be freed.
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The count stays raised only until block returns. For the async methods, that covers
            // creating the native future, not awaiting it.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Holds only the handle and not the wrapper, so the wrapper can still become unreachable and
     * let the cleaner run this action.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_bytestreamwriter(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // A NoHandle object fails here before any native call is made.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_bytestreamwriter(handle, status)
        }
    }

        
    
    @Throws(DataStreamException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `closeStream`()
         {
        // Suspends until the native future completes; native errors come back as
        // DataStreamException through its ErrorHandler.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_close(
                it)
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error handler
        DataStreamException.ErrorHandler,
        )
    }

    @Throws(DataStreamException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `closeWithReason`(`reason`: kotlin.String)
         {
        // The reason string is lowered with FfiConverterString before the future is created.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_close_with_reason(
                it,
                FfiConverterString.lower(`reason`),)
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error handler
        DataStreamException.ErrorHandler,
        )
    }

    /**
     * A blocking call, unlike the other operations; the returned buffer is lifted into a
     * ByteStreamInfo.
     */
    override fun `info`(): ByteStreamInfo {
            return FfiConverterTypeByteStreamInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_info(
        it,  _status)
}
}
    )
    }
    
    
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `isOpen`(): kotlin.Boolean {
        // The future yields an i8, which FfiConverterBoolean lifts to a Boolean. The null error
        // handler matches the absence of a declared exception.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_is_open(
                it)
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    @Throws(DataStreamException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `write`(`data`: kotlin.ByteArray)
         {
        // The bytes are lowered with FfiConverterByteArray before crossing into native code.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_write(
                it,
                FfiConverterByteArray.lower(`data`),)
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error handler
        DataStreamException.ErrorHandler,
        )
    }

    

    companion object
}
