/*
 * Wraps a native LiveKit data-track manager that lives in Rust behind a numeric handle, and
 * forwards SFU responses, track publishing and republishing to it. A reference count in
 * callCounter keeps the native object alive: creation holds one reference, each call holds one
 * more while it runs, and destroy releases the creation reference. When the count reaches zero,
 * the registered cleanable runs UniffiCleanAction, which frees the native object. The suspend
 * methods get a Rust future under the handle, then poll, complete and free it through
 * uniffiRustCallAsync.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_datatrack.EncryptionProvider
import uniffi.livekit_datatrack.PublishException

public open class LocalDataTrackManager : Disposable, LocalDataTrackManagerInterface, AutoCloseable {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the creation reference. Zero means the object has been released, so
     * callWithHandle refuses any further calls.
     */
    private val callCounter = AtomicLong(1)

    /**
     * @suppress
     */
    public constructor(delegate: LocalDataTrackManagerDelegate, encryptionProvider: EncryptionProvider?) :
        this(
    UniffiWithHandle,
    
    uniffiRustCall() { status ->
    UniffiLib.uniffi_livekit_uniffi_fn_constructor_localdatatrackmanager_new(
        FfiConverterTypeLocalDataTrackManagerDelegate.lower(delegate),FfiConverterOptionalTypeEncryptionProvider.lower(encryptionProvider),status)
})

    override fun destroy() {
        // Only the first call releases the initial reference taken at creation time.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // If a call is still running, the count stays above zero and that call's finally block
            // frees the object instead. Example: a call raises the count to 2, destroy brings it
            // to 1, and the call ends at 0 and cleans.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleanup action holds only the handle. destroy and callWithHandle trigger it once the
        // count reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     *
     * @param noHandle Placeholder value so we can have a constructor separate from the others.
     *
     * An object constructed this way has no connected Rust object and *cannot be used*.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: uniffiCloneHandle rejects it and UniffiCleanAction
        // skips it.
        this.handle = 0L
        this.cleanable = null
    }

    override fun close() {
        // The lock only serializes close calls on this monitor. The compare-and-set in destroy
        // already makes repeated calls release just once.
        synchronized(this) {
            this.destroy()
        }
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
      // Retry until the call counter is incremented without a concurrent update.
      do {
        val c = callCounter.get()
        // Zero is reached only after destroy has taken the count down, so the native object may
        // already be freed.
        if (c == 0L) {
          throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
        }
        // Refuses the call rather than let c + 1 wrap to a negative count.
        if (c == Long.MAX_VALUE) {
          throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
      } while (!callCounter.compareAndSet(c, c + 1L))

      try {
        // Each call receives its own cloned handle rather than the stored one.
        return block(uniffiCloneHandle())
      } finally {
        if (callCounter.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
      }
    }

    /**
     * Asks Rust for a fresh handle to the same native object, for the duration of a single call.
     */
    fun uniffiCloneHandle(): Long {
      if (handle == 0L) {
          throw InternalException("uniffiCloneHandle() called on NoHandle object");
      }
      return uniffiRustCall() { status ->
        UniffiLib.uniffi_livekit_uniffi_fn_clone_localdatatrackmanager(handle, status)
      }
    }



    @Throws(HandleSignalResponseException::class)
    
    override fun `handleSfuPublishResponse`(`res`: ByteArray) =
        callWithHandle {
    // A Rust error status is raised here as HandleSignalResponseException.
    uniffiRustCallWithError(HandleSignalResponseException) { status -> 
    UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanager_handle_sfu_publish_response(
        it, FfiConverterByteArray.lower(`res`),status)
}
            // Gives the expression-bodied override a Unit result instead of the value of the Rust
            // call.
            Unit
        }
    

    @Throws(HandleSignalResponseException::class)
    
    override fun `handleSfuRequestResponse`(`res`: ByteArray) =
        callWithHandle {
    uniffiRustCallWithError(HandleSignalResponseException) { status -> 
    UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanager_handle_sfu_request_response(
        it, FfiConverterByteArray.lower(`res`),status)
}
            Unit
        }
    

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `publishResponsesForSyncState`(): List<ByteArray> {
        
        // The count is held only while Rust creates the future, so it is released again before
        // polling starts.
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanager_publish_responses_for_sync_state(
        it)
},
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeBytes.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    

    @Throws(PublishException::class)
    
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `publishTrack`(`options`: DataTrackOptions): LocalDataTrack {
        
        // The native result comes back as a u64 and is lifted into a LocalDataTrack. Failures are
        // converted by PublishExceptionExternalErrorHandler.
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanager_publish_track(
        it, FfiConverterTypeDataTrackOptions.lower(`options`))
},
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeLocalDataTrack.lift(it) },
        // Error FFI converter
        PublishExceptionExternalErrorHandler,
    )
    }
    

    override fun `republishTracks`() =
        callWithHandle {
    // There is no error type here, so only the general call status is checked.
    uniffiRustCall() { status -> 
    UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanager_republish_tracks(
        it, status)
}
            Unit
        }
    

    // A static nested class, so the cleanup action does not capture `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Fake objects created with `NoHandle` have nothing to free.
            if (handle == 0L) {
                // Nothing was allocated on the Rust side for this object, so there is nothing to
                // free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_localdatatrackmanager(handle, status)
            }
        }
    }

    companion object
}
