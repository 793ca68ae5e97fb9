/*
 * Serializes TokenOptions to and from a ByteBuffer through per-field converters. Each of its nine
 * fields goes through an Optional converter. read, allocationSize and write visit the fields in
 * one shared order, which must also match the TokenOptions constructor, because read fills it
 * positionally.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeTokenOptions : FfiConverterRustBuffer<TokenOptions> {
  /**
   * Four of these reads use the optional-string converter: identity, name, metadata, and then
   * sha256 after attributes. Because they share a type, an ordering mismatch would not fail; the
   * strings would simply land in the wrong fields.
   */
  override fun read(buf: ByteBuffer) =
      TokenOptions(
          FfiConverterOptionalDuration.read(buf),
          FfiConverterOptionalTypeVideoGrants.read(buf),
          FfiConverterOptionalTypeSIPGrants.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalMapStringString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalTypeRoomConfiguration.read(buf),
      )

  override fun allocationSize(value: TokenOptions) =
      (FfiConverterOptionalDuration.allocationSize(value.ttl) +
          FfiConverterOptionalTypeVideoGrants.allocationSize(value.videoGrants) +
          FfiConverterOptionalTypeSIPGrants.allocationSize(value.sipGrants) +
          FfiConverterOptionalString.allocationSize(value.identity) +
          FfiConverterOptionalString.allocationSize(value.name) +
          FfiConverterOptionalString.allocationSize(value.metadata) +
          FfiConverterOptionalMapStringString.allocationSize(value.attributes) +
          FfiConverterOptionalString.allocationSize(value.sha256) +
          FfiConverterOptionalTypeRoomConfiguration.allocationSize(value.roomConfiguration))

  override fun write(value: TokenOptions, buf: ByteBuffer) {
    FfiConverterOptionalDuration.write(value.ttl, buf)
    FfiConverterOptionalTypeVideoGrants.write(value.videoGrants, buf)
    FfiConverterOptionalTypeSIPGrants.write(value.sipGrants, buf)
    FfiConverterOptionalString.write(value.identity, buf)
    FfiConverterOptionalString.write(value.name, buf)
    FfiConverterOptionalString.write(value.metadata, buf)
    FfiConverterOptionalMapStringString.write(value.attributes, buf)
    FfiConverterOptionalString.write(value.sha256, buf)
    FfiConverterOptionalTypeRoomConfiguration.write(value.roomConfiguration, buf)
  }
}
