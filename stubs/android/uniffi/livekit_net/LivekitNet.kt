// Stand-in for the uniffi runtime, native library and types of livekit_net, written for this project.
package uniffi.livekit_net

import com.sun.jna.Callback
import com.sun.jna.Structure
import io.livekit.uniffi.UniffiObject
import io.livekit.uniffi.nativeOnly
import java.nio.ByteBuffer

typealias FfiConverter<KotlinType, FfiType> = io.livekit.uniffi.FfiConverter<KotlinType, FfiType>
typealias UniffiHandleMap<T> = io.livekit.uniffi.UniffiHandleMap<T>
typealias UniffiWithHandle = io.livekit.uniffi.UniffiWithHandle
typealias UniffiCallbackInterfaceFree = io.livekit.uniffi.UniffiCallbackInterfaceFree
typealias UniffiCallbackInterfaceClone = io.livekit.uniffi.UniffiCallbackInterfaceClone
typealias UniffiForeignFutureDroppedCallbackStruct = io.livekit.uniffi.UniffiForeignFutureDroppedCallbackStruct

internal val uniffiForeignFutureHandleMap = io.livekit.uniffi.uniffiForeignFutureHandleMap
internal val uniffiForeignFutureDroppedCallbackImpl = io.livekit.uniffi.uniffiForeignFutureDroppedCallbackImpl

open class RustBuffer : uniffi.livekit_common.RustBuffer() {
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        fun alloc(size: ULong): ByValue = UniffiLib.ffi_livekit_net_rustbuffer_alloc(size.toLong())
        fun free(buf: ByValue) = UniffiLib.ffi_livekit_net_rustbuffer_free(buf)
    }
}

@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue) = ByValue().also { it.code = code; it.error_buf = errorBuf }
    }
}

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType = try { read(value.asByteBuffer()!!) } finally { RustBuffer.free(value) }
    override fun lower(value: KotlinType): RustBuffer.ByValue =
        RustBuffer.alloc(allocationSize(value)).also { val buf = it.asByteBuffer()!!; write(value, buf); it.len = buf.position().toLong() }
}

/** Top-level strings are the bare UTF-8 bytes; inside a buffer they carry a length prefix. */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = try { ByteArray(value.len.toInt()).also { value.asByteBuffer()!!.get(it) }.toString(Charsets.UTF_8) } finally { RustBuffer.free(value) }
    override fun lower(value: String) = value.toByteArray().let { bytes -> RustBuffer.alloc(bytes.size.toULong()).also { it.asByteBuffer()!!.put(bytes) } }
    override fun read(buf: ByteBuffer) = ByteArray(buf.getInt()).also { buf.get(it) }.toString(Charsets.UTF_8)
    override fun allocationSize(value: String) = 4UL + value.length.toULong() * 3UL
    override fun write(value: String, buf: ByteBuffer) = value.toByteArray().let { buf.putInt(it.size); buf.put(it); Unit }
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer) = uniffi.livekit_common.FfiConverterByteArray.read(buf)
    override fun allocationSize(value: ByteArray) = uniffi.livekit_common.FfiConverterByteArray.allocationSize(value)
    override fun write(value: ByteArray, buf: ByteBuffer) = uniffi.livekit_common.FfiConverterByteArray.write(value, buf)
}

object FfiConverterOptionalByteArray : FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer) = if (buf.get().toInt() == 0) null else FfiConverterByteArray.read(buf)
    override fun allocationSize(value: ByteArray?) = if (value == null) 1UL else 1UL + FfiConverterByteArray.allocationSize(value)
    override fun write(value: ByteArray?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        if (value != null) FfiConverterByteArray.write(value, buf)
    }
}

object FfiConverterSequenceTypeHeader : FfiConverterRustBuffer<List<Header>> {
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { Header(FfiConverterString.read(buf), FfiConverterString.read(buf)) }
    override fun allocationSize(value: List<Header>) = 4UL + value.sumOf { FfiConverterString.allocationSize(it.name) + FfiConverterString.allocationSize(it.value) }
    override fun write(value: List<Header>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it.name, buf); FfiConverterString.write(it.value, buf) }
    }
}

interface UniffiCallbackInterfaceHttpClientMethod0 : Callback {
    fun callback(
        uniffiHandle: Long, method: RustBuffer.ByValue, url: RustBuffer.ByValue, headers: RustBuffer.ByValue, body: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer, uniffiCallbackData: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

@Structure.FieldOrder("uniffiFree", "uniffiClone", "request")
open class UniffiVTableCallbackInterfaceHttpClient(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var request: UniffiCallbackInterfaceHttpClientMethod0? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        request: UniffiCallbackInterfaceHttpClientMethod0? = null,
    ) : UniffiVTableCallbackInterfaceHttpClient(uniffiFree, uniffiClone, request), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureResultRustBuffer(
    @JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(returnValue: RustBuffer.ByValue = RustBuffer.ByValue(), callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultRustBuffer(returnValue, callStatus), Structure.ByValue
}

interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue)
}

/** Buffers come from the allocator all packages share; the HttpClient vtable is kept as registered. */
object UniffiLib {
    var httpClient: UniffiVTableCallbackInterfaceHttpClient? = null

    fun ffi_livekit_net_rustbuffer_alloc(size: Long) = uniffi.livekit_common.UniffiLib.alloc(RustBuffer.ByValue(), size)
    fun ffi_livekit_net_rustbuffer_free(buf: RustBuffer.ByValue) = uniffi.livekit_common.UniffiLib.free(buf.data)
    /**
     * Only stored here; uniffi hands the vtable to the native library.
     */
    fun uniffi_livekit_net_fn_init_callback_vtable_httpclient(vtable: UniffiVTableCallbackInterfaceHttpClient.UniffiByValue) { httpClient = vtable }
}

enum class HttpMethod { GET, POST, PUT, DELETE }

data class Header(val name: String, val value: String)

data class HttpResponse(val status: UShort, val headers: List<Header>, val body: ByteArray)

sealed class TransportException(message: String) : Exception(message) {
    class Timeout : TransportException("timeout")
    class Connection(val v1: String) : TransportException(v1)
    class Http(val status: UShort) : TransportException("http status $status")
    class Closed : TransportException("closed")
    class Other(val v1: String) : TransportException(v1)
}

interface HttpClient {
    @Throws(TransportException::class)
    suspend fun request(method: HttpMethod, url: String, headers: List<Header>, body: ByteArray?): HttpResponse
}

interface WsClient
interface WsConnection

data class WsConnectResult(val connection: WsConnection)

class HttpClientImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), HttpClient {
    override suspend fun request(method: HttpMethod, url: String, headers: List<Header>, body: ByteArray?) = nativeOnly()
}

class WsClientImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), WsClient
class WsConnectionImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), WsConnection
