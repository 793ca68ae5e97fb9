/*
 * Lets Rust drive a Kotlin outgoing data stream manager delegate whose packet delivery is a
 * suspend call. Rust passes a handle, a buffer of packets, a completion callback and opaque
 * callback data. The Kotlin object is found in the converter's handle map, and its suspend method
 * is launched. When that method finishes, success or failure is reported back through the
 * completion callback, along with uniffiCallbackData so that Rust can match the result to its
 * pending future. Free and clone maintain the handle map, and register must run before Rust calls
 * in.
 */
package io.livekit.uniffi

internal object uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate {
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long =
            FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.clone(handle)
    }

    internal object onPacketsAvailable : UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 {
        override fun callback(
            uniffiHandle: Long,
            packets: RustBufferByValue,
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            val uniffiObj = FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            // A suspend lambda, so the delegate can await delivery, and lifting the packets inside
            // it reports decoding failures through the async error path.
            val makeCall = suspend { ->
                    uniffiObj.onPacketsAvailable(
                        FfiConverterSequenceTypeBytes.lift(packets),
                    )
            }
            // Success carries a default call status, and write() copies the struct fields into
            // native memory before Rust reads them.
            val uniffiHandleSuccess = { _: Unit ->
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    UniffiRustCallStatus.ByValue(),
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    uniffiResult,
                )
            }
            // Forwards the status prepared by the async helper, where a PacketDeliveryException
            // arrives lowered by FfiConverterTypePacketDeliveryError.
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureResultVoid.UniffiByValue(callStatus),
                )
            }
            // The launched call is tracked so Rust can cancel it through the dropped callback
            uniffiOutDroppedCallback.uniffiSetValue(
                uniffiTraitInterfaceCallAsyncWithError(
                    makeCall,
                    uniffiHandleSuccess,
                    uniffiHandleError,
                    { e: PacketDeliveryException -> FfiConverterTypePacketDeliveryError.lower(e) },
                )
            )
        }
    }

    /**
     * Only one method slot follows free and clone, matching Method0.
     */
    internal var vtable =
        UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onPacketsAvailable,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable)
    }
}
