/*
 * Describes, as a JNA structure, the table of native callback entries through which the Rust side
 * reaches a remote data track manager delegate. The first two entries free or clone a handle, and
 * the other three serve the delegate's methods. The by-value subclass passes the whole table as a
 * struct, and uniffiSetValue copies every entry from another table.
 */
package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * These names set the native memory layout of the fields, so their order must match the
 * constructor properties and the layout the native side reads.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onSignalRequest", "onTrackPublished", "onTrackUnpublished")
open class UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0? = null,
    @JvmField var onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1? = null,
    @JvmField var onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0? = null,
        onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1? = null,
        onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(uniffiFree, uniffiClone, onSignalRequest, onTrackPublished, onTrackUnpublished), Structure.ByValue

    /**
     * Copies all five entries, including nulls, so this table ends up with exactly the same
     * callbacks as other.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        onSignalRequest = other.onSignalRequest
        onTrackPublished = other.onTrackPublished
        onTrackUnpublished = other.onTrackUnpublished
    }

}
