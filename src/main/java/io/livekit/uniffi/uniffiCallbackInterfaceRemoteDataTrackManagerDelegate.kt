/*
 * Connects a Kotlin RemoteDataTrackManagerDelegate implementation to native code through a table
 * of callback objects. register hands that table to the native library. After that, each native
 * call arrives with a Long handle, which FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap
 * resolves to the Kotlin object before the arguments are lifted and the matching method runs. The
 * free and clone entries keep that map in step with native references by removing or duplicating
 * handles.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

@Suppress("NAME_SHADOWING", "MemberVisibilityCanBePrivate", "unused")
public object uniffiCallbackInterfaceRemoteDataTrackManagerDelegate {
    /**
     * Entries are passed by position, so their order must match the vtable structure's field
     * order: free, clone, then the callbacks typed Method0, Method1 and Method2.
     */
    internal var vtable: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate.UniffiByValue = UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onSignalRequest,
        onTrackPublished,
        onTrackUnpublished,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        // Native code can reach the callback objects below only through the vtable passed here.
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_remotedatatrackmanagerdelegate(vtable)
    }

    internal object onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 {
        override fun callback(
                `uniffiHandle`: Long,
            `request`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            // The argument is lifted inside the lambda, so decoding the byte array is part of the
            // call handed to uniffiTraitInterfaceCall together with the call status.
            val makeCall = { ->
                    uniffiObj.`onSignalRequest`(
                        FfiConverterByteArray.lift(request)
                )
            }
            // The delegate method returns Unit, so this writer ignores its input and
            // uniffiOutReturn is left untouched.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }
    internal object onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 {
        override fun callback(
                `uniffiHandle`: Long,
            `track`: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            // The Long is lifted into a RemoteDataTrack object before the delegate sees it.
            val makeCall = { ->
                    uniffiObj.`onTrackPublished`(
                        FfiConverterTypeRemoteDataTrack.lift(track)
                )
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }
    internal object onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 {
        override fun callback(
                `uniffiHandle`: Long,
            `sid`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                    uniffiObj.`onTrackUnpublished`(
                        FfiConverterString.lift(sid)
                )
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // This runs when the native side releases a handle, and it removes that handle's entry
            // from the map.
            FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.remove(handle)
        }
    }
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // The Long returned here is the handle the native side uses for its copy of the
            // reference.
            return FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.clone(handle)
        }
    }

}
