/*
 * Describes the encryption callback table as a native struct of three function pointers: free,
 * then clone, then encrypt, in the order set by FieldOrder. Native code reads the fields by
 * position, so reordering them would break calls. uniffiSetValue copies all three pointers from
 * another instance.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "encrypt")
internal open class UniffiVTableCallbackInterfaceEncryptionProvider(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var encrypt: UniffiCallbackInterfaceEncryptionProviderMethod0? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceEncryptionProvider) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        encrypt = other.encrypt
    }

    /**
     * This by-value variant lets the table be passed as a struct rather than a pointer to it.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        encrypt: UniffiCallbackInterfaceEncryptionProviderMethod0? = null,
    ) : UniffiVTableCallbackInterfaceEncryptionProvider(
            uniffiFree = uniffiFree,
            uniffiClone = uniffiClone,
            encrypt = encrypt,
        ),
        com.sun.jna.Structure.ByValue
}
