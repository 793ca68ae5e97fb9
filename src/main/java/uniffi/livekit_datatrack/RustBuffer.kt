/*
 * Mirrors the native buffer struct of capacity, length and data pointer so that JNA can pass it by
 * value or by reference. It also exposes the bytes as a big-endian ByteBuffer. alloc and free call
 * the native allocator through uniffiRustCall, while create only fills in the fields around a
 * pointer the caller supplies.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * JNA lays out the fields in this order, so the order must match the native struct.
 */
@Structure.FieldOrder("capacity", "len", "data")
public open class RustBuffer : Structure() {
    @JvmField
    public var capacity: Long = 0

    @JvmField
    public var len: Long = 0

    @JvmField
    public var data: Pointer? = null

    /**
     * Copies only the three fields, so afterwards both structs point at the same data.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    public class ByValue : RustBuffer(), Structure.ByValue
    public class ByReference : RustBuffer(), Structure.ByReference

    /**
     * Returns null when data is null. Otherwise it returns a view of the first len bytes, ignoring
     * capacity, set to big-endian so that every getInt or getLong on it reads in that order.
     */
    public fun asByteBuffer(): ByteBuffer? {
        return this.data?.let { data ->
            data.getByteBuffer(0, this.len).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
        }
    }

    public companion object {
        /**
         * A null data pointer counts as failure for any size, including the default of 0.
         */
        internal fun alloc(size: ULong = 0UL): ByValue {
            return uniffiRustCall { status ->
                UniffiLib.ffi_livekit_datatrack_rustbuffer_alloc(size, status).also {
                    if (it.data == null) {
                        throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
                    }
                }
            }
        }

        /**
         * Allocates nothing and only wraps the pointer and sizes the caller passes in.
         */
        internal fun create(
            capacity: ULong,
            len: ULong,
            data: Pointer?,
        ): ByValue {
            val buf = ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: ByValue) {
            return uniffiRustCall { status ->
                UniffiLib.ffi_livekit_datatrack_rustbuffer_free(buf, status)
            }
        }
    }
}
