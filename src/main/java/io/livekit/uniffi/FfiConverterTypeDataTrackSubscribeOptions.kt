/*
 * Converts DataTrackSubscribeOptions, whose only field is bufferSize, to and from a ByteBuffer
 * through the unsigned-int converter, so its layout and size are exactly that one value's.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackSubscribeOptions: FfiConverterRustBuffer<DataTrackSubscribeOptions> {
  override fun read(buf: ByteBuffer): DataTrackSubscribeOptions {
    return DataTrackSubscribeOptions(
      FfiConverterUInt.read(buf),
    )
  }

  override fun allocationSize(value: DataTrackSubscribeOptions) = (
      FfiConverterUInt.allocationSize(value.`bufferSize`)
  )

  override fun write(value: DataTrackSubscribeOptions, buf: ByteBuffer) {
      FfiConverterUInt.write(value.`bufferSize`, buf)
  }
}
