/*
 * Exposes a Kotlin RemoteParticipantRegistryDelegate to native code by registering a vtable of
 * callback objects with the native library. Each method callback receives a Long handle and looks
 * up the Kotlin object in FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap. It lifts
 * any string argument, calls the matching query, and lowers the result into the out-parameter the
 * caller supplied. All three queries produce values: an Int protocol, a list of capabilities and a
 * list of identity strings. Free and clone manage the handles in that map.
 */
package io.livekit.uniffi

import com.sun.jna.ptr.IntByReference

@Suppress("NAME_SHADOWING", "MemberVisibilityCanBePrivate", "unused")
public object uniffiCallbackInterfaceRemoteParticipantRegistryDelegate {
    /**
     * The constructor takes its arguments by position, so free and clone must come first, followed
     * by the Method0, Method1 and Method2 callbacks in that order.
     */
    internal var vtable: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate.UniffiByValue = UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        remoteClientProtocol,
        remoteCapabilities,
        remoteIdentities,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_remoteparticipantregistrydelegate(vtable)
    }

    internal object remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 {
        override fun callback(
                `uniffiHandle`: Long,
            `identity`: RustBuffer.ByValue,
            uniffiOutReturn: IntByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.get(uniffiHandle)
            // The identity string is decoded from its RustBuffer inside the lambda, so the lifting
            // runs as part of the call given to uniffiTraitInterfaceCall.
            val makeCall = { ->
                    uniffiObj.`remoteClientProtocol`(
                        FfiConverterString.lift(identity)
                )
            }
            // The Int result is lowered and stored in the IntByReference the caller passed, which
            // carries the value back across the boundary without using a return value.
            val writeReturn = { value: Int -> uniffiOutReturn.setValue(FfiConverterInt.lower(value)) }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }
    internal object remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 {
        override fun callback(
                `uniffiHandle`: Long,
            `identity`: RustBuffer.ByValue,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                    uniffiObj.`remoteCapabilities`(
                        FfiConverterString.lift(identity)
                )
            }
            // The capability list is lowered by the sequence converter into a RustBuffer, and that
            // buffer is then set into the caller's out buffer.
            val writeReturn = { value: List<ClientCapability> -> uniffiOutReturn.setValue(FfiConverterSequenceTypeClientCapability.lower(value)) }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }
    internal object remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 {
        override fun callback(
                `uniffiHandle`: Long,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.get(uniffiHandle)
            // No arguments are lifted here. The handle alone selects the object to query.
            val makeCall = { ->
                    uniffiObj.`remoteIdentities`(
                )
            }
            // The identity strings travel back the same way as the capabilities, lowered into a
            // RustBuffer that is set into uniffiOutReturn.
            val writeReturn = { value: List<String> -> uniffiOutReturn.setValue(FfiConverterSequenceString.lower(value)) }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // This removes the entry for a handle that the native side has released.
            FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.remove(handle)
        }
    }
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // The returned Long is a separate handle for the same object. Native code frees it
            // independently through uniffiFree.
            return FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.clone(handle)
        }
    }

}
