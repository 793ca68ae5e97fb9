package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_datatrack.DataTrackSubscribeException

open class RemoteDataTrack : Disposable, AutoCloseable, RemoteDataTrackInterface {

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * Wraps an existing Rust object handle.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable =  UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Zero marks a fake object: uniffiCloneHandle() rejects it and the clean action skips the
        // free.
        this.handle = 0
        // With no cleanable, destroy() and close() only flip the flag and free nothing.
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference, which destroy() drops; in-flight calls add to
     * it, and the native object is freed only when it reaches 0.
     */
    private val callCounter: AtomicLong = AtomicLong(1L)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is still in flight, the count stays above zero and that call's finally
                // block frees the object instead.
                cleanable?.clean()
            }
        }
    }

    /**
     * destroy() is already guarded by compareAndSet, so repeated or concurrent close() calls free
     * at most once.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * The block receives a fresh clone from uniffiCloneHandle() rather than the stored handle.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy() ran and no call was in flight, so the handle may already be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Stops the counter at the top instead of letting it wrap negative, which would break
            // the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_remotedatatrack(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // Cloning handle 0 would pass an invalid pointer to the native side.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_remotedatatrack(handle, status)
        }
    }

    
    override fun `info`(): DataTrackInfo {
        return FfiConverterTypeDataTrackInfo.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_info(
        it, _status)
}
})
    }
    
    override fun `isPublished`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_is_published(
        it, _status)
}
})
    }
    
    override fun `publisherIdentity`(): kotlin.String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_publisher_identity(
        it, _status)
}
})
    }
    
    override fun `setPipelineOptions`(`options`: RemoteDataTrackPipelineOptions) {
            callWithHandle {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_set_pipeline_options(
        it,
        FfiConverterTypeRemoteDataTrackPipelineOptions.lower(`options`), _status)
}
}
    }
    
    /**
     * Subscribes to this track.
     */
    @Throws(DataTrackSubscribeException::class)override suspend fun `subscribe`(): DataTrackStream {
        // The counter covers only starting the future; it drops again once the future handle is
        // returned, before the subscription completes.
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe(
            it
        )
    },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeDataTrackStream.lift(it) },
        // Error FFI converter
        DataTrackSubscribeExceptionExternalErrorHandler,
    )
    }
    
    @Throws(DataTrackSubscribeException::class)override suspend fun `subscribeWithOptions`(`options`: DataTrackSubscribeOptions): DataTrackStream {
        return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe_with_options(
            it,
            FfiConverterTypeDataTrackSubscribeOptions.lower(`options`)
        )
    },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeDataTrackStream.lift(it) },
        // Error FFI converter
        DataTrackSubscribeExceptionExternalErrorHandler,
    )
    }
    
    /**
     * Wait until the track has been unpublished.
     */
    override suspend fun `waitForUnpublish`()
        
        = uniffiRustCallAsync(
        callWithHandle {
        // As in subscribe(), the call counter is held only while the future is being created, not
        // while it is awaited.
        UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_wait_for_unpublish(
            it
        )
    },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        )
    
    

    

    
    

    public companion object
    
}
