// Stand-in for the uniffi runtime, native library and types of livekit_datatrack, written for this project.
package uniffi.livekit_datatrack

import com.sun.jna.Callback
import io.livekit.uniffi.UniffiObject
import io.livekit.uniffi.nativeOnly
import java.nio.ByteBuffer

typealias FfiConverter<KotlinType, FfiType> = io.livekit.uniffi.FfiConverter<KotlinType, FfiType>
typealias UniffiHandleMap<T> = io.livekit.uniffi.UniffiHandleMap<T>
typealias UniffiWithHandle = io.livekit.uniffi.UniffiWithHandle
typealias InternalException = io.livekit.uniffi.InternalException
typealias UniffiCallbackInterfaceFree = io.livekit.uniffi.UniffiCallbackInterfaceFree
typealias UniffiCallbackInterfaceClone = io.livekit.uniffi.UniffiCallbackInterfaceClone
typealias UniffiForeignFutureDroppedCallback = io.livekit.uniffi.UniffiForeignFutureDroppedCallback

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType = try { read(value.asByteBuffer()!!) } finally { RustBuffer.free(value) }
    override fun lower(value: KotlinType): RustBuffer.ByValue =
        RustBuffer.alloc(allocationSize(value)).also { val buf = it.asByteBuffer()!!; write(value, buf); it.len = buf.position().toLong() }
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer) = uniffi.livekit_common.FfiConverterByteArray.read(buf)
    override fun allocationSize(value: ByteArray) = uniffi.livekit_common.FfiConverterByteArray.allocationSize(value)
    override fun write(value: ByteArray, buf: ByteBuffer) = uniffi.livekit_common.FfiConverterByteArray.write(value, buf)
}

internal fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    // Any failed status becomes InternalException and error_buf is neither read nor freed; uniffi
    // lifts code 1 as the declared error instead.
    return callback(status).also { if (!status.isSuccess()) throw InternalException("native call failed with status ${status.code}") }
}

/** A foreign method called from native code: its declared error E is lowered, anything else is an unexpected error. */
internal inline fun <reified E : Throwable> uniffiTraitInterfaceCallWithError(callStatus: UniffiRustCallStatus, lowerError: (E) -> RustBuffer.ByValue, makeCall: () -> Unit) {
    try {
        makeCall()
    } catch (e: Exception) {
        callStatus.code = if (e is E) 1 else 2
        callStatus.error_buf = if (e is E) lowerError(e) else FfiConverterString.lower(e.toString())
    }
}

internal interface UniffiCallbackInterfaceDecryptionProviderMethod0 : Callback {
    fun callback(uniffiHandle: Long, payload: RustBuffer.ByValue, senderIdentity: RustBuffer.ByValue, uniffiOutReturn: uniffi.livekit_common.RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceEncryptionProviderMethod0 : Callback {
    fun callback(uniffiHandle: Long, payload: uniffi.livekit_common.RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

/** Buffers come from the allocator all packages share; the provider vtables are kept as registered. */
internal object UniffiLib {
    /**
     * Registering only stores the vtable here; in uniffi it is handed to the native library.
     */
    var decryptionProvider: UniffiVTableCallbackInterfaceDecryptionProvider? = null
    var encryptionProvider: UniffiVTableCallbackInterfaceEncryptionProvider? = null

    fun ffi_livekit_datatrack_rustbuffer_alloc(size: ULong, status: UniffiRustCallStatus) = RustBuffer.create(size, size, uniffi.livekit_common.UniffiLib.alloc(size.toLong()))
    fun ffi_livekit_datatrack_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus) = uniffi.livekit_common.UniffiLib.free(buf.data)
    fun uniffi_livekit_datatrack_fn_init_callback_vtable_decryptionprovider(vtable: UniffiVTableCallbackInterfaceDecryptionProvider.UniffiByValue) { decryptionProvider = vtable }
    fun uniffi_livekit_datatrack_fn_init_callback_vtable_encryptionprovider(vtable: UniffiVTableCallbackInterfaceEncryptionProvider.UniffiByValue) { encryptionProvider = vtable }
}

sealed class DataTrackFrameEncoding {
    object Ros1 : DataTrackFrameEncoding()
    object Cdr : DataTrackFrameEncoding()
    object Protobuf : DataTrackFrameEncoding()
    object Flatbuffer : DataTrackFrameEncoding()
    object Cbor : DataTrackFrameEncoding()
    object Msgpack : DataTrackFrameEncoding()
    object Json : DataTrackFrameEncoding()
    object Other : DataTrackFrameEncoding()
    data class Custom(val v1: String) : DataTrackFrameEncoding()
}

sealed class DataTrackSchemaEncoding {
    object Protobuf : DataTrackSchemaEncoding()
    object Flatbuffer : DataTrackSchemaEncoding()
    object Ros1Msg : DataTrackSchemaEncoding()
    object Ros2Msg : DataTrackSchemaEncoding()
    object Ros2Idl : DataTrackSchemaEncoding()
    object OmgIdl : DataTrackSchemaEncoding()
    object JsonSchema : DataTrackSchemaEncoding()
    object Other : DataTrackSchemaEncoding()
    data class Custom(val v1: String) : DataTrackSchemaEncoding()
}

sealed class DataTrackSubscribeException(message: String) : Exception(message) {
    class Unpublished(message: String) : DataTrackSubscribeException(message)
    class Timeout(message: String) : DataTrackSubscribeException(message)
    class Disconnected(message: String) : DataTrackSubscribeException(message)
    class Internal(message: String) : DataTrackSubscribeException(message)
}

sealed class DecryptionException(message: String) : Exception(message) {
    class Failed(message: String) : DecryptionException(message)
}

sealed class EncryptionException(message: String) : Exception(message) {
    class Failed(message: String) : EncryptionException(message)
}

sealed class PublishException(message: String) : Exception(message) {
    class NotAllowed(message: String) : PublishException(message)
    class DuplicateName(message: String) : PublishException(message)
    class InvalidName(message: String) : PublishException(message)
    class Timeout(message: String) : PublishException(message)
    class LimitReached(message: String) : PublishException(message)
    class Disconnected(message: String) : PublishException(message)
    class InvalidSchema(message: String) : PublishException(message)
    class Internal(message: String) : PublishException(message)
}

sealed class PushFrameErrorReason(message: String) : Exception(message) {
    class TrackUnpublished(message: String) : PushFrameErrorReason(message)
    class QueueFull(message: String) : PushFrameErrorReason(message)
}

data class EncryptedPayload(val payload: ByteArray, val iv: ByteArray, val keyIndex: UByte)

interface DecryptionProvider {
    @Throws(DecryptionException::class)
    fun decrypt(payload: EncryptedPayload, senderIdentity: String): ByteArray
}

interface EncryptionProvider {
    @Throws(EncryptionException::class)
    fun encrypt(payload: ByteArray): EncryptedPayload
}

class DecryptionProviderImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), DecryptionProvider {
    override fun decrypt(payload: EncryptedPayload, senderIdentity: String) = nativeOnly()
}

class EncryptionProviderImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), EncryptionProvider {
    override fun encrypt(payload: ByteArray) = nativeOnly()
}
