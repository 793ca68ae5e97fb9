// Stand-in for the uniffi runtime and native buffer allocator of livekit_common, shared by every uniffi package here, written for this project.
package uniffi.livekit_common

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.order(ByteOrder.BIG_ENDIAN)
}

/** Buffer memory of all packages: JNA blocks kept reachable from alloc to free (never a null data pointer). */
object UniffiLib {
    private val blocks = ConcurrentHashMap<Long, Memory>()

    /**
     * uniffi takes buffers from the native allocator; here they are JNA Memory blocks, held until
     * freed.
     */
    fun alloc(size: Long): Pointer = Memory(maxOf(size, 1L)).also { blocks[Pointer.nativeValue(it)] = it }
    fun <B : RustBuffer> alloc(buf: B, size: Long): B = buf.also { it.capacity = size; it.len = size; it.data = alloc(size) }
    fun free(data: Pointer?) { if (data != null) blocks.remove(Pointer.nativeValue(data)) }
}

/** Length-prefixed bytes. */
object FfiConverterByteArray {
    fun lift(value: RustBuffer.ByValue): ByteArray = try { read(value.asByteBuffer()!!) } finally { UniffiLib.free(value.data) }
    fun lower(value: ByteArray): RustBuffer.ByValue = UniffiLib.alloc(RustBuffer.ByValue(), allocationSize(value).toLong()).also { write(value, it.asByteBuffer()!!) }
    fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }
    fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()
    fun write(value: ByteArray, buf: ByteBuffer) { buf.putInt(value.size); buf.put(value) }
}
