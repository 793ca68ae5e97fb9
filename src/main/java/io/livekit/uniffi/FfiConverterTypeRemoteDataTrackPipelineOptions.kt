/*
 * Converts RemoteDataTrackPipelineOptions to and from a byte buffer that holds only its
 * maxPartialFrames field as an unsigned int. read, allocationSize and write each pass that one
 * field to FfiConverterUInt.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackPipelineOptions: FfiConverterRustBuffer<RemoteDataTrackPipelineOptions> {
    override fun read(buf: ByteBuffer): RemoteDataTrackPipelineOptions {
        return RemoteDataTrackPipelineOptions(
            maxPartialFrames = FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: RemoteDataTrackPipelineOptions) = (
            FfiConverterUInt.allocationSize(value.maxPartialFrames)
    )

    override fun write(value: RemoteDataTrackPipelineOptions, buf: ByteBuffer) {
            FfiConverterUInt.write(value.maxPartialFrames, buf)
    }
}
