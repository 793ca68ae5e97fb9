// Stand-in for the uniffi runtime of the LiveKit uniffi bindings (io.livekit.uniffi): the converters the fragments use, written for this project.
package io.livekit.uniffi

import java.nio.ByteBuffer
import java.time.Duration
import uniffi.livekit_datatrack.DataTrackSubscribeException
import uniffi.livekit_datatrack.FfiConverterTypeDataTrackSubscribeError
import uniffi.livekit_datatrack.FfiConverterTypePublishError
import uniffi.livekit_datatrack.PublishException

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte) = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int) = value
    override fun lower(value: Int) = value
    override fun read(buf: ByteBuffer) = buf.getInt()
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) { buf.putInt(value) }
}

object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int) = value.toUInt()
    override fun lower(value: UInt) = value.toInt()
    override fun read(buf: ByteBuffer) = lift(buf.getInt())
    override fun allocationSize(value: UInt) = 4UL
    override fun write(value: UInt, buf: ByteBuffer) { buf.putInt(lower(value)) }
}

object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long) = value
    override fun lower(value: Long) = value
    override fun read(buf: ByteBuffer) = buf.getLong()
    override fun allocationSize(value: Long) = 8UL
    override fun write(value: Long, buf: ByteBuffer) { buf.putLong(value) }
}

object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long) = value.toULong()
    override fun lower(value: ULong) = value.toLong()
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun allocationSize(value: ULong) = 8UL
    override fun write(value: ULong, buf: ByteBuffer) { buf.putLong(lower(value)) }
}

/** java.time.Duration as u64 seconds then u32 nanoseconds. */
object FfiConverterDuration : FfiConverterRustBuffer<Duration> {
    override fun read(buf: ByteBuffer): Duration = Duration.ofSeconds(buf.getLong(), buf.getInt().toLong())
    override fun allocationSize(value: Duration) = 12UL
    /**
     * Negative durations are written unchanged here, whereas the uniffi runtime refuses them with
     * IllegalArgumentException.
     */
    override fun write(value: Duration, buf: ByteBuffer) { buf.putLong(value.seconds); buf.putInt(value.nano) }
}

/** Length-prefixed bytes; the livekit_common converter writes the same layout. */
object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer) = uniffi.livekit_common.FfiConverterByteArray.read(buf)
    override fun allocationSize(value: ByteArray) = uniffi.livekit_common.FfiConverterByteArray.allocationSize(value)
    override fun write(value: ByteArray, buf: ByteBuffer) = uniffi.livekit_common.FfiConverterByteArray.write(value, buf)
}

/** One tag byte (0 absent, 1 present), then the value. */
open class FfiConverterOptional<T : Any>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)
    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + inner.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        if (value != null) inner.write(value, buf)
    }
}

object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
object FfiConverterOptionalBoolean : FfiConverterOptional<Boolean>(FfiConverterBoolean)
object FfiConverterOptionalInt : FfiConverterOptional<Int>(FfiConverterInt)
object FfiConverterOptionalDuration : FfiConverterOptional<Duration>(FfiConverterDuration)
object FfiConverterOptionalMapStringString : FfiConverterOptional<Map<String, String>>(FfiConverterMapStringString)

/** Entry count, then key and value strings in map order. */
object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> = LinkedHashMap<String, String>().apply { repeat(buf.getInt()) { put(FfiConverterString.read(buf), FfiConverterString.read(buf)) } }
    override fun allocationSize(value: Map<String, String>) = 4UL + value.entries.sumOf { FfiConverterString.allocationSize(it.key) + FfiConverterString.allocationSize(it.value) }
    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) -> FfiConverterString.write(k, buf); FfiConverterString.write(v, buf) }
    }
}

object FfiConverterTypeVideoGrants : FfiConverterRustBuffer<VideoGrants> {
    override fun read(buf: ByteBuffer) = VideoGrants(FfiConverterString.read(buf), FfiConverterBoolean.read(buf), FfiConverterBoolean.read(buf), FfiConverterBoolean.read(buf))
    override fun allocationSize(value: VideoGrants) = FfiConverterString.allocationSize(value.room) + 3UL
    override fun write(value: VideoGrants, buf: ByteBuffer) {
        FfiConverterString.write(value.room, buf)
        listOf(value.roomJoin, value.canPublish, value.canSubscribe).forEach { FfiConverterBoolean.write(it, buf) }
    }
}

object FfiConverterTypePublishDataTrackRequest : FfiConverterRustBuffer<PublishDataTrackRequest> {
    override fun read(buf: ByteBuffer) = PublishDataTrackRequest(FfiConverterString.read(buf), FfiConverterBoolean.read(buf))
    override fun allocationSize(value: PublishDataTrackRequest) = FfiConverterString.allocationSize(value.name) + 1UL
    override fun write(value: PublishDataTrackRequest, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterBoolean.write(value.usesE2ee, buf)
    }
}

/** Errors of the livekit_datatrack package arrive in this package's buffers; the layout is the same. */
object PublishExceptionExternalErrorHandler : UniffiRustCallStatusErrorHandler<PublishException> {
    override fun lift(error_buf: RustBuffer.ByValue) =
        FfiConverterTypePublishError.lift(uniffi.livekit_datatrack.RustBuffer.create(error_buf.capacity.toULong(), error_buf.len.toULong(), error_buf.data))
}

object DataTrackSubscribeExceptionExternalErrorHandler : UniffiRustCallStatusErrorHandler<DataTrackSubscribeException> {
    override fun lift(error_buf: RustBuffer.ByValue) =
        FfiConverterTypeDataTrackSubscribeError.lift(uniffi.livekit_datatrack.RustBuffer.create(error_buf.capacity.toULong(), error_buf.len.toULong(), error_buf.data))
}
