// Stand-in for the uniffi runtime of the LiveKit uniffi bindings (io.livekit.uniffi), written for this project.
package io.livekit.uniffi

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)

    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType = try { read(rbuf.asByteBuffer()!!) } finally { RustBuffer.free(rbuf) }

    // The buffer is sized by allocationSize (an upper bound); len is then cut to what write emitted.
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue =
        RustBuffer.alloc(allocationSize(value)).also { val buf = it.asByteBuffer()!!; write(value, buf); it.len = buf.position().toLong() }
}

/** Same layout as every uniffi RustBuffer (capacity, len, data); the memory comes from UniffiLib. */
open class RustBuffer : uniffi.livekit_common.RustBuffer() {
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        /**
         * No null-data check here; uniffi's generated alloc throws when native code hands back no
         * data pointer.
         */
        fun alloc(size: ULong = 0UL): ByValue = uniffiRustCall { UniffiLib.ffi_livekit_uniffi_rustbuffer_alloc(size.toLong(), it) }
        fun free(buf: ByValue) = uniffiRustCall { UniffiLib.ffi_livekit_uniffi_rustbuffer_free(buf, it) }
    }
}

typealias RustBufferByValue = RustBuffer.ByValue

/** code: 0 success, 1 error (error_buf holds the lowered error), 2 unexpected error (error_buf holds a message). */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue) = ByValue().also { it.code = code; it.error_buf = errorBuf }
    }
}

class InternalException(message: String) : Exception(message)

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when (status.code.toInt()) {
        0 -> return
        1 -> throw errorHandler.lift(status.error_buf)
        2 -> throw InternalException(if (status.error_buf.len > 0) FfiConverterString.lift(status.error_buf) else "Rust panic")
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

fun <U, E : Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    return callback(status).also { uniffiCheckCallStatus(errorHandler, status) }
}

fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U = uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) = uniffiContinuationHandleMap.remove(data).resume(pollResult)
}

/** Polls the native future until it reports ready (0), then completes, lifts and frees it. */
suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val poll = suspendCancellableCoroutine<Byte> { pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(it)) }
        } while (poll != 0.toByte())
        return liftFunc(uniffiRustCallWithError(errorHandler) { completeFunc(rustFuture, it) })
    } finally {
        freeFunc(rustFuture)
    }
}

object UniffiWithHandle
object NoHandle

interface Disposable {
    fun destroy()
}

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable
}

/** Kotlin-side objects handed to native code; its handles are odd, native handles even. */
class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1)

    fun insert(obj: T): Long = counter.getAndAdd(2).also { map[it] = obj }
    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap.remove: Invalid handle")
    fun clone(handle: Long): Long = insert(get(handle))
}

/** Base of the objects whose fragments only wrap and clone a native handle. */
open class UniffiObject internal constructor(protected val handle: Long) : Disposable, AutoCloseable {
    private val destroyed = AtomicBoolean(false)
    private val cleanable = UniffiLib.CLEANER.register(this, Free(handle))

    private class Free(private val handle: Long) : Runnable {
        // One free and one clone function serve every object type here, while uniffi generates a
        // pair for each type.
        override fun run() = uniffiRustCall { UniffiLib.uniffi_livekit_uniffi_fn_free(handle, it) }
    }

    fun uniffiCloneHandle(): Long {
        check(!destroyed.get()) { "${javaClass.simpleName} object has already been destroyed" }
        return uniffiRustCall { UniffiLib.uniffi_livekit_uniffi_fn_clone(handle, it) }
    }

    override fun destroy() {
        if (destroyed.compareAndSet(false, true)) cleanable.clean()
    }

    override fun close() = destroy()
}

/** Callers from native code: a thrown exception becomes an unexpected-error status. */
fun <T> uniffiTraitInterfaceCall(callStatus: UniffiRustCallStatus, makeCall: () -> T, writeReturn: (T) -> Unit) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        callStatus.code = 2
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

interface UniffiForeignFutureDroppedCallback : Callback {
    fun callback(handle: Long)
}

@Structure.FieldOrder("handle", "free")
open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField var handle: Long = 0,
    @JvmField var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
    }
}

internal val uniffiForeignFutureHandleMap = UniffiHandleMap<Job>()

internal object uniffiForeignFutureDroppedCallbackImpl : UniffiForeignFutureDroppedCallback {
    override fun callback(handle: Long) = uniffiForeignFutureHandleMap.remove(handle).cancel()
}

/** Runs a suspending foreign method; native code may cancel it through the returned dropped callback. */
@OptIn(DelicateCoroutinesApi::class)
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallAsyncWithError(
    noinline makeCall: suspend () -> T,
    noinline handleSuccess: (T) -> Unit,
    noinline handleError: (UniffiRustCallStatus.ByValue) -> Unit,
    noinline lowerError: (E) -> RustBuffer.ByValue,
): UniffiForeignFutureDroppedCallbackStruct {
    val job = GlobalScope.launch {
        val result = try {
            makeCall()
        } catch (e: Exception) {
            handleError(if (e is E) UniffiRustCallStatus.create(1, lowerError(e)) else UniffiRustCallStatus.create(2, FfiConverterString.lower(e.toString())))
            return@launch
        }
        handleSuccess(result)
    }
    return UniffiForeignFutureDroppedCallbackStruct(uniffiForeignFutureHandleMap.insert(job), uniffiForeignFutureDroppedCallbackImpl)
}

@Structure.FieldOrder("callStatus")
open class UniffiForeignFutureResultVoid(@JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue(callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : UniffiForeignFutureResultVoid(callStatus), Structure.ByValue
}

interface UniffiForeignFutureCompleteVoid : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue)
}

interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

interface UniffiCallbackInterfaceClone : Callback {
    fun callback(handle: Long): Long
}

interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, reader: Long, identity: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, reader: Long, identity: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2 : Callback {
    fun callback(uniffiHandle: Long, streamId: RustBuffer.ByValue, identity: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, request: RustBufferByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, packets: RustBufferByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        packets: RustBufferByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, request: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, track: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 : Callback {
    fun callback(uniffiHandle: Long, sid: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, identity: RustBuffer.ByValue, uniffiOutReturn: IntByReference, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, identity: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onByteStreamOpened", "onTextStreamOpened", "onStreamClosed")
open class UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onByteStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0? = null,
    @JvmField var onTextStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1? = null,
    @JvmField var onStreamClosed: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onByteStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0? = null,
        onTextStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1? = null,
        onStreamClosed: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate(uniffiFree, uniffiClone, onByteStreamOpened, onTextStreamOpened, onStreamClosed), Structure.ByValue
}

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onSignalRequest", "onPacketsAvailable")
open class UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0? = null,
    @JvmField var onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0? = null,
        onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1? = null,
    ) : UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate(uniffiFree, uniffiClone, onSignalRequest, onPacketsAvailable), Structure.ByValue
}

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onPacketsAvailable")
open class UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onPacketsAvailable: UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onPacketsAvailable: UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0? = null,
    ) : UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(uniffiFree, uniffiClone, onPacketsAvailable), Structure.ByValue
}
