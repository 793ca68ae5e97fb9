/*
 * Supplies the Kotlin implementations behind the native callback table of an incoming data stream
 * manager delegate. Each method object receives a handle, finds the delegate registered in
 * FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap, lifts the raw arguments to Kotlin
 * types and runs the call through uniffiTraitInterfaceCall, which records the outcome in the call
 * status. uniffiFree and uniffiClone drop or duplicate handles in that same map, and register
 * hands the assembled vtable to the library.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceIncomingDataStreamManagerDelegate {
    internal object onByteStreamOpened : UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0 {
        /**
         * reader arrives as a raw Long and is lifted as an unsigned value, while identity arrives
         * as a RustBuffer and is lifted to a String. The delegate returns Unit, so nothing is
         * written through uniffiOutReturn.
         */
        override fun callback(uniffiHandle: Long,reader: Long,identity: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                            uniffiObj.`onByteStreamOpened`(
                    FfiConverterULong.lift(reader),
                    FfiConverterString.lift(identity),
                )
                        }
            // Discards the Unit result; all three delegate callbacks use this same no-op writer.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object onTextStreamOpened : UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1 {
        override fun callback(uniffiHandle: Long,reader: Long,identity: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                            uniffiObj.`onTextStreamOpened`(
                    FfiConverterULong.lift(reader),
                    FfiConverterString.lift(identity),
                )
                        }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object onStreamClosed : UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2 {
        /**
         * Here both streamId and identity come in as RustBuffers and are lifted to Strings.
         */
        override fun callback(uniffiHandle: Long,streamId: RustBuffer.ByValue,identity: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                            uniffiObj.`onStreamClosed`(
                    FfiConverterString.lift(streamId),
                    FfiConverterString.lift(identity),
                )
                        }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        /**
         * Runs when the native side releases a handle; once it is removed, handleMap no longer
         * maps that handle to the delegate.
         */
        override fun callback(handle: Long) {
            FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Returns whatever handle handleMap.clone gives back, so the native side holds a
            // handle of its own for the same delegate.
            return FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.clone(handle)
        }
    }

    /**
     * The arguments go in positionally: free, clone, then the three delegate methods. Keeping the
     * table in a field of this object keeps it referenced after register passes it out.
     */
    internal var vtable = UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onByteStreamOpened,
        onTextStreamOpened,
        onStreamClosed,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_incomingdatastreammanagerdelegate(vtable)
    }
}
