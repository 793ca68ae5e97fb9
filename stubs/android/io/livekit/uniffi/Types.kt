// Stand-in for the uniffi-generated types of the LiveKit uniffi bindings (io.livekit.uniffi), written for this project.
package io.livekit.uniffi

import java.time.Duration
import uniffi.livekit_datatrack.DataTrackFrameEncoding
import uniffi.livekit_datatrack.DataTrackSchemaEncoding

data class ApiCredentials(val key: String, val secret: String)

data class ByteStreamInfo(
    val id: String, val topic: String, val timestampMs: Long, val totalLength: ULong?, val attributes: Map<String, String>,
    val mimeType: String, val name: String, val encryptionType: EncryptionType,
)

data class Claims(
    val exp: ULong, val iss: String, val nbf: ULong, val sub: String, val name: String, val video: VideoGrants, val sip: SipGrants,
    val sha256: String, val metadata: String, val attributes: Map<String, String>, val roomConfiguration: RoomConfiguration?,
)

data class ClosedStream(val streamId: String, val identity: String)

data class DataTrackFrame(val payload: ByteArray, val userTimestamp: ULong?)

data class DataTrackInfo(val sid: String, val name: String, val usesE2ee: Boolean, val schema: DataTrackSchemaId?, val frameEncoding: DataTrackFrameEncoding?)

data class DataTrackOptions(val name: String, val schema: DataTrackSchemaId?, val frameEncoding: DataTrackFrameEncoding?)

data class DataTrackSchemaId(val name: String, val encoding: DataTrackSchemaEncoding)

data class DataTrackSubscribeOptions(val bufferSize: UInt)

data class LogForwardEntry(val level: LogForwardLevel, val target: String, val file: String?, val line: UInt?, val message: String)

data class OpenedStream(val identity: String, val byteReader: ByteStreamReader?, val textReader: TextStreamReader?)

data class PolledIncomingDataStreamManager(val manager: IncomingDataStreamManager, val streams: IncomingStreamQueue)

data class PolledOutgoingDataStreamManager(val manager: OutgoingDataStreamManager, val packets: OutgoingPacketQueue)

/** What a LocalDataTrackManager asks its delegate to signal to the server when it publishes a track. */
data class PublishDataTrackRequest(val name: String, val usesE2ee: Boolean)

data class RemoteDataTrackPipelineOptions(val maxPartialFrames: UInt)

data class RoomAgentDispatch(val agentName: String, val metadata: String, val restartPolicy: Int, val deployment: String, val attributes: Map<String, String>)

data class RoomConfiguration(
    val name: String, val emptyTimeout: UInt, val departureTimeout: UInt, val maxParticipants: UInt, val metadata: String,
    val minPlayoutDelay: UInt, val maxPlayoutDelay: UInt, val syncStreams: Boolean, val agents: List<RoomAgentDispatch>,
)

data class SipGrants(val admin: Boolean, val call: Boolean)

data class StreamByteOptions(
    val topic: String, val attributes: Map<String, String>, val destinationIdentities: List<String>, val id: String?, val mimeType: String?,
    val name: String?, val totalLength: ULong?, val compress: Boolean?, val senderIdentity: String?,
)

data class StreamTextOptions(
    val topic: String, val attributes: Map<String, String>, val destinationIdentities: List<String>, val id: String?, val operationType: OperationType?,
    val version: Int?, val replyToStreamId: String?, val attachedStreamIds: List<String>, val generated: Boolean?, val compress: Boolean?, val senderIdentity: String?,
)

data class TextStreamInfo(
    val id: String, val topic: String, val timestampMs: Long, val totalLength: ULong?, val attributes: Map<String, String>, val mimeType: String,
    val operationType: OperationType, val version: Int, val replyToStreamId: String?, val attachedStreamIds: List<String>, val generated: Boolean,
    val encryptionType: EncryptionType,
)

data class TokenOptions(
    val ttl: Duration?, val videoGrants: VideoGrants?, val sipGrants: SipGrants?, val identity: String?, val name: String?, val metadata: String?,
    val attributes: Map<String, String>?, val sha256: String?, val roomConfiguration: RoomConfiguration?,
)

data class VideoGrants(val room: String, val roomJoin: Boolean, val canPublish: Boolean, val canSubscribe: Boolean)

enum class ClientCapability { DATA_STREAMS, DATA_TRACKS }

enum class EncryptionType { NONE, GCM, CUSTOM }

enum class LogForwardFilter { OFF, ERROR, WARN, INFO, DEBUG, TRACE }

enum class LogForwardLevel { ERROR, WARN, INFO, DEBUG, TRACE }

enum class OperationType { CREATE, UPDATE, DELETE, REACTION }

sealed class AccessTokenException(message: String) : Exception(message) {
    class InvalidKeys(message: String) : AccessTokenException(message)
    class InvalidEnv(message: String) : AccessTokenException(message)
    class InvalidClaims(message: String) : AccessTokenException(message)
    class Encoding(message: String) : AccessTokenException(message)
}

sealed class DataStreamException(message: String) : Exception(message) {
    class AlreadyClosed : DataStreamException("stream already closed")
    class AbnormalEnd(val reason: String) : DataStreamException(reason)
    class Utf8(val reason: String) : DataStreamException(reason)
    class InvalidHeader : DataStreamException("invalid header")
    class MissedChunk : DataStreamException("missed chunk")
    class LengthExceeded : DataStreamException("length exceeded")
    class Incomplete : DataStreamException("stream incomplete")
    class SendFailed : DataStreamException("send failed")
    class Io(val reason: String) : DataStreamException(reason)
    class Internal : DataStreamException("internal error")
    class EncryptionTypeMismatch(val expected: EncryptionType, val received: EncryptionType) : DataStreamException("expected $expected, received $received")
    class HeaderTooLarge : DataStreamException("header too large")
    class PayloadTooLarge : DataStreamException("payload too large")
    class Decompression : DataStreamException("decompression failed")
    class InvalidFileName : DataStreamException("invalid file name")

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DataStreamException> {
        override fun lift(error_buf: RustBuffer.ByValue) = FfiConverterTypeDataStreamError.lift(error_buf)
    }
}

sealed class HandleSignalResponseException(message: String) : Exception(message) {
    class Decode(message: String) : HandleSignalResponseException(message)
    class EmptyMessage(message: String) : HandleSignalResponseException(message)
    class UnsupportedType(message: String) : HandleSignalResponseException(message)
    class Internal(message: String) : HandleSignalResponseException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<HandleSignalResponseException> {
        override fun lift(error_buf: RustBuffer.ByValue) = FfiConverterTypeHandleSignalResponseError.lift(error_buf)
    }
}

sealed class PacketDeliveryException(message: String) : Exception(message) {
    class Failed(val reason: String) : PacketDeliveryException(reason)
}

interface ByteStreamWriterInterface {
    suspend fun closeStream()
    suspend fun closeWithReason(reason: String)
    fun info(): ByteStreamInfo
    suspend fun isOpen(): Boolean
    suspend fun write(data: ByteArray)
}

interface LocalDataTrackManagerInterface {
    fun handleSfuPublishResponse(res: ByteArray)
    fun handleSfuRequestResponse(res: ByteArray)
    suspend fun publishResponsesForSyncState(): List<ByteArray>
    suspend fun publishTrack(options: DataTrackOptions): LocalDataTrack
    fun republishTracks()
}

interface OutgoingDataStreamManagerInterface {
    suspend fun sendBytes(data: ByteArray, options: StreamByteOptions): ByteStreamInfo
    suspend fun sendFile(path: String, options: StreamByteOptions): ByteStreamInfo
    suspend fun sendText(text: String, options: StreamTextOptions): TextStreamInfo
    suspend fun streamBytes(options: StreamByteOptions): ByteStreamWriter
    suspend fun streamText(options: StreamTextOptions): TextStreamWriter
}

interface RemoteDataTrackInterface {
    fun info(): DataTrackInfo
    fun isPublished(): Boolean
    fun publisherIdentity(): String
    fun setPipelineOptions(options: RemoteDataTrackPipelineOptions)
    suspend fun subscribe(): DataTrackStream
    suspend fun subscribeWithOptions(options: DataTrackSubscribeOptions): DataTrackStream
    suspend fun waitForUnpublish()
}

interface DataTrackStreamInterface {
    /** The next frame, or null once the track is unpublished or the stream closed. */
    suspend fun next(): DataTrackFrame?
}

interface IncomingDataStreamManagerDelegate {
    fun onByteStreamOpened(reader: ULong, identity: String)
    fun onTextStreamOpened(reader: ULong, identity: String)
    fun onStreamClosed(streamId: String, identity: String)
}

interface LocalDataTrackManagerDelegate {
    fun onSignalRequest(request: PublishDataTrackRequest)
    fun onPacketsAvailable(packets: List<ByteArray>)
}

interface OutgoingDataStreamManagerDelegate {
    @Throws(PacketDeliveryException::class)
    suspend fun onPacketsAvailable(packets: List<ByteArray>)
}

interface RemoteDataTrackManagerDelegate {
    fun onSignalRequest(request: ByteArray)
    fun onTrackPublished(track: RemoteDataTrack)
    fun onTrackUnpublished(sid: String)
}

interface RemoteParticipantRegistryDelegate {
    fun remoteClientProtocol(identity: String): Int
    fun remoteCapabilities(identity: String): List<ClientCapability>
    fun remoteIdentities(): List<String>
}

// Native (even-handle) implementations of the foreign interfaces: the native stand-in never hands one out.
internal fun nativeOnly(): Nothing = throw InternalException("the native stand-in has no implementation of this interface")

class IncomingDataStreamManagerDelegateImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), IncomingDataStreamManagerDelegate {
    override fun onByteStreamOpened(reader: ULong, identity: String) = nativeOnly()
    override fun onTextStreamOpened(reader: ULong, identity: String) = nativeOnly()
    override fun onStreamClosed(streamId: String, identity: String) = nativeOnly()
}

class LocalDataTrackManagerDelegateImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), LocalDataTrackManagerDelegate {
    override fun onSignalRequest(request: PublishDataTrackRequest) = nativeOnly()
    override fun onPacketsAvailable(packets: List<ByteArray>) = nativeOnly()
}

class OutgoingDataStreamManagerDelegateImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), OutgoingDataStreamManagerDelegate {
    override suspend fun onPacketsAvailable(packets: List<ByteArray>) = nativeOnly()
}

class RemoteDataTrackManagerDelegateImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), RemoteDataTrackManagerDelegate {
    override fun onSignalRequest(request: ByteArray) = nativeOnly()
    override fun onTrackPublished(track: RemoteDataTrack) = nativeOnly()
    override fun onTrackUnpublished(sid: String) = nativeOnly()
}

class RemoteParticipantRegistryDelegateImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), RemoteParticipantRegistryDelegate {
    override fun remoteClientProtocol(identity: String) = nativeOnly()
    override fun remoteCapabilities(identity: String) = nativeOnly()
    override fun remoteIdentities() = nativeOnly()
}

/**
 * Each of these carries only its handle: none of the methods of the generated classes exist here.
 */
class ByteStreamReader(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class TextStreamReader(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class TextStreamWriter(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class LocalDataTrack(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class RemoteDataTrackManager(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class IncomingDataStreamManager(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class IncomingStreamQueue(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)
class OutgoingPacketQueue(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle)

/** A subscription to a remote data track; close() ends it. */
class DataTrackStream(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle), DataTrackStreamInterface {
    override suspend fun next(): DataTrackFrame? = uniffiRustCallAsync(
        UniffiLib.uniffi_livekit_uniffi_fn_method_datatrackstream_next(uniffiCloneHandle()),
        UniffiLib::ffi_livekit_uniffi_rust_future_poll_rust_buffer,
        UniffiLib::ffi_livekit_uniffi_rust_future_complete_rust_buffer,
        UniffiLib::ffi_livekit_uniffi_rust_future_free_rust_buffer,
        FfiConverterOptionalTypeDataTrackFrame::lift,
        UniffiNullRustCallStatusErrorHandler,
    )
}
