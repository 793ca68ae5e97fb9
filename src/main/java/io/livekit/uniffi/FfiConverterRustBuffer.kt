/*
 * Converters whose values travel in a RustBuffer get lift and lower here, both delegating to
 * liftFromRustBuffer and lowerIntoRustBuffer.
 */
package io.livekit.uniffi

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType = liftFromRustBuffer(value)
    override fun lower(value: KotlinType): RustBuffer.ByValue = lowerIntoRustBuffer(value)
}
