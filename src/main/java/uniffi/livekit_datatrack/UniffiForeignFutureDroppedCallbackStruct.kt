/*
 * Holds a handle together with an optional callback named free, in the field order that JNA uses
 * for the native struct. UniffiByValue lets the struct be passed by value.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
public open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField public var handle: Long = 0.toLong(),
    @JvmField public var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
    public class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(handle,free,), Structure.ByValue

    /**
     * Copies both fields, so this struct then holds the same handle and the same callback
     * reference.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
    }

}
