// Stand-in for the native library (liblivekit_uniffi) behind io.livekit.uniffi, written for this project.
package io.livekit.uniffi

import com.sun.jna.Memory
import com.sun.jna.Structure
import java.io.File
import java.io.IOException
import java.lang.ref.Cleaner
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Native objects, buffers and futures live in JVM maps: objects behind even, reference-counted handles (every method
 * consumes the handle it is given, clone adds one), futures that report ready once their result is set, delegates
 * called back through the vtables the fragments register. The publishRemoteTrack / pushFrame / unpublish calls play
 * the remote participant whose data track the app subscribes to.
 */
object UniffiLib {
    val CLEANER: UniffiCleaner = object : UniffiCleaner {
        private val cleaner = Cleaner.create()
        override fun register(value: Any, cleanUpTask: Runnable) =
            cleaner.register(value, cleanUpTask).let { object : UniffiCleaner.Cleanable { override fun clean() = it.clean() } }
    }

    private class Ref(val obj: Any) { val count = AtomicInteger(1) }

    private val objects = ConcurrentHashMap<Long, Ref>()
    private val futures = ConcurrentHashMap<Long, Future>()
    private val vtables = ConcurrentHashMap<Class<*>, Structure>()
    private val nextHandle = AtomicLong(2)

    init {
        uniffiCallbackInterfaceLocalDataTrackManagerDelegate.register(this)
        uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate.register(this)
        uniffiCallbackInterfaceRemoteParticipantRegistryDelegate.register(this)
    }

    private fun export(obj: Any): Long = nextHandle.getAndAdd(2).also { objects[it] = Ref(obj) }

    private fun ref(handle: Long) = objects[handle] ?: throw IllegalStateException("no native object behind handle $handle")

    private fun release(handle: Long) {
        if (ref(handle).count.decrementAndGet() == 0) (objects.remove(handle)?.obj as? AutoCloseable)?.close()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> take(handle: Long): T = ref(handle).obj.also { release(handle) } as T

    private inline fun <reified T : Structure> vtable(): T = vtables[T::class.java] as T? ?: throw IllegalStateException("${T::class.java.simpleName} not registered")

    fun uniffi_livekit_uniffi_fn_clone(handle: Long, status: UniffiRustCallStatus): Long = handle.also { ref(it).count.incrementAndGet() }
    fun uniffi_livekit_uniffi_fn_free(handle: Long, status: UniffiRustCallStatus) = release(handle)

    fun ffi_livekit_uniffi_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus) = uniffi.livekit_common.UniffiLib.alloc(RustBuffer.ByValue(), size)
    fun ffi_livekit_uniffi_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus) = uniffi.livekit_common.UniffiLib.free(buf.data)

    // Futures: poll wakes the caller once a result is set; complete hands over the value or the error.
    private class Future {
        var value: Any? = null
        var error: RustBuffer.ByValue? = null
        private var done = false
        private var wake: (() -> Unit)? = null

        fun set(value: Any?, error: RustBuffer.ByValue? = null) {
            val waiting = synchronized(this) { this.value = value; this.error = error; done = true; wake.also { wake = null } }
            waiting?.invoke()
        }

        fun poll(callback: UniffiRustFutureContinuationCallback, data: Long) {
            // A waiting caller is woken with code 0 (ready) and completes straight away. uniffi's
            // own Rust futures wake it with 1 (maybe ready) and expect it to poll again.
            if (synchronized(this) { done.also { if (!it) wake = { callback.callback(data, 0) } } }) callback.callback(data, 0)
        }
    }

    private fun future(future: Future = Future()): Long = nextHandle.getAndAdd(2).also { futures[it] = future }
    private fun ready(value: Any?) = future(Future().apply { set(value) })
    private fun failed(error: RustBuffer.ByValue) = future(Future().apply { set(null, error) })
    private fun poll(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = futures.getValue(future).poll(callback, data)

    @Suppress("UNCHECKED_CAST")
    private fun <T> complete(future: Long, status: UniffiRustCallStatus): T? = futures.getValue(future).let { f ->
        f.error?.let { status.code = 1; status.error_buf = it }
        f.value as T?
    }

    fun ffi_livekit_uniffi_rust_future_poll_void(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_livekit_uniffi_rust_future_poll_i8(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_livekit_uniffi_rust_future_poll_u64(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_livekit_uniffi_rust_future_poll_rust_buffer(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_livekit_uniffi_rust_future_complete_void(future: Long, status: UniffiRustCallStatus) { complete<Unit>(future, status) }
    fun ffi_livekit_uniffi_rust_future_complete_i8(future: Long, status: UniffiRustCallStatus): Byte = complete(future, status) ?: 0
    fun ffi_livekit_uniffi_rust_future_complete_u64(future: Long, status: UniffiRustCallStatus): Long = complete(future, status) ?: 0
    fun ffi_livekit_uniffi_rust_future_complete_rust_buffer(future: Long, status: UniffiRustCallStatus): RustBuffer.ByValue = complete(future, status) ?: RustBuffer.ByValue()
    fun ffi_livekit_uniffi_rust_future_free_void(future: Long) { futures.remove(future) }
    fun ffi_livekit_uniffi_rust_future_free_i8(future: Long) { futures.remove(future) }
    fun ffi_livekit_uniffi_rust_future_free_u64(future: Long) { futures.remove(future) }
    fun ffi_livekit_uniffi_rust_future_free_rust_buffer(future: Long) { futures.remove(future) }

    fun uniffi_livekit_uniffi_fn_init_callback_vtable_incomingdatastreammanagerdelegate(vtable: UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate.UniffiByValue) { vtables[vtable.javaClass.superclass] = vtable }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_localdatatrackmanagerdelegate(vtable: UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate.UniffiByValue) { vtables[vtable.javaClass.superclass] = vtable }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable: UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate.UniffiByValue) { vtables[vtable.javaClass.superclass] = vtable }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_remotedatatrackmanagerdelegate(vtable: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate.UniffiByValue) { vtables[vtable.javaClass.superclass] = vtable }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_remoteparticipantregistrydelegate(vtable: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate.UniffiByValue) { vtables[vtable.javaClass.superclass] = vtable }

    /** Error buffers of the flat errors: the variant tag, then its message. */
    private fun flatError(tag: Int, message: String) = RustBuffer.alloc(4UL + FfiConverterString.allocationSize(message)).also {
        val buf = it.asByteBuffer()!!
        buf.putInt(tag)
        FfiConverterString.write(message, buf)
        it.len = buf.position().toLong()
    }

    private fun fail(status: UniffiRustCallStatus, error: RustBuffer.ByValue) { status.code = 1; status.error_buf = error }

    /** Unexpected errors a delegate reported are raised again here. */
    private fun checkStatus(status: UniffiRustCallStatus) = uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)

    // Local data tracks: kept by name; the delegate signals each publish, the server's responses name the track.
    private class LocalManager(val delegate: Long, val e2ee: Boolean) : AutoCloseable {
        val tracks = LinkedHashSet<String>()
        val acknowledged = LinkedHashSet<String>()

        fun signal(name: String) {
            val status = UniffiRustCallStatus()
            vtable<UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate>().onSignalRequest!!
                .callback(delegate, FfiConverterTypePublishDataTrackRequest.lower(PublishDataTrackRequest(name, e2ee)), Memory(8), status)
            checkStatus(status)
        }

        override fun close() = vtable<UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate>().uniffiFree!!.callback(delegate)
    }

    /** Closing the local track unpublishes it, so its name is free again. */
    private class LocalTrack(val manager: LocalManager, val name: String) : AutoCloseable {
        override fun close() = synchronized(manager) { manager.tracks.remove(name); manager.acknowledged.remove(name); Unit }
    }

    fun uniffi_livekit_uniffi_fn_constructor_localdatatrackmanager_new(delegate: Long, encryptionProvider: RustBuffer.ByValue, status: UniffiRustCallStatus): Long =
        export(LocalManager(delegate, FfiConverterOptionalTypeEncryptionProvider.lift(encryptionProvider) != null))

    fun uniffi_livekit_uniffi_fn_clone_localdatatrackmanager(handle: Long, status: UniffiRustCallStatus) = uniffi_livekit_uniffi_fn_clone(handle, status)
    fun uniffi_livekit_uniffi_fn_free_localdatatrackmanager(handle: Long, status: UniffiRustCallStatus) = release(handle)

    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanager_publish_track(handle: Long, options: RustBuffer.ByValue): Long {
        val manager = take<LocalManager>(handle)
        val o = FfiConverterTypeDataTrackOptions.lift(options)
        if (o.name.isBlank()) return failed(flatError(3, "a data track needs a name"))
        synchronized(manager) {
            if (o.name in manager.tracks) return failed(flatError(2, "a data track named ${o.name} is already published"))
            manager.signal(o.name)
            manager.tracks += o.name
        }
        return ready(export(LocalTrack(manager, o.name)))
    }

    private fun LocalManager.respond(res: RustBuffer.ByValue, status: UniffiRustCallStatus, action: LocalManager.(String) -> Unit) {
        val name = FfiConverterByteArray.lift(res).toString(Charsets.UTF_8)
        synchronized(this) {
            when {
                name.isEmpty() -> fail(status, flatError(2, "empty response"))
                name !in tracks -> fail(status, flatError(1, "no data track named $name"))
                else -> action(name)
            }
        }
    }

    /** The server accepted the publish of the named track. */
    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanager_handle_sfu_publish_response(handle: Long, res: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        take<LocalManager>(handle).respond(res, status) { acknowledged += it }

    /** The server refused a request for the named track: it is dropped. */
    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanager_handle_sfu_request_response(handle: Long, res: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        take<LocalManager>(handle).respond(res, status) { tracks.remove(it); acknowledged.remove(it) }

    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanager_publish_responses_for_sync_state(handle: Long): Long =
        take<LocalManager>(handle).let { m -> ready(FfiConverterSequenceTypeBytes.lower(synchronized(m) { m.acknowledged.map { it.toByteArray() } })) }

    /** After a reconnect every track is signalled again and waits for a new response. */
    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanager_republish_tracks(handle: Long, status: UniffiRustCallStatus) {
        val manager = take<LocalManager>(handle)
        synchronized(manager) { manager.acknowledged.clear(); manager.tracks.forEach { manager.signal(it) } }
    }

    // Outgoing data streams: the packets go to the delegate; a send completes when the delegate has taken them.
    private class Outgoing(val delegate: Long, val registry: Long) : AutoCloseable {
        override fun close() {
            vtable<UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate>().uniffiFree!!.callback(delegate)
            vtable<UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate>().uniffiFree!!.callback(registry)
        }
    }

    private class Writer(val out: Outgoing, val info: ByteStreamInfo) {
        var open = true
        var written = 0UL
    }

    private fun Outgoing.checkDestinations(identities: List<String>): RustBuffer.ByValue? {
        if (identities.isEmpty()) return null
        val out = RustBuffer()
        val status = UniffiRustCallStatus()
        vtable<UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate>().remoteIdentities!!.callback(registry, out, status)
        checkStatus(status)
        val known = FfiConverterSequenceString.lift(RustBuffer.ByValue().also { it.setValue(out) })
        return if (known.containsAll(identities)) null else FfiConverterTypeDataStreamError.lower(DataStreamException.SendFailed())
    }

    private fun Outgoing.deliver(packets: List<ByteArray>, value: () -> Any?): Long {
        val future = Future()
        val dropped = UniffiForeignFutureDroppedCallbackStruct()
        val done = object : UniffiForeignFutureCompleteVoid {
            override fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue) {
                dropped.free?.callback(dropped.handle)
                if (result.callStatus.code.toInt() == 0) future.set(value()) else {
                    RustBuffer.free(result.callStatus.error_buf)
                    future.set(null, FfiConverterTypeDataStreamError.lower(DataStreamException.SendFailed()))
                }
            }
        }
        vtable<UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate>().onPacketsAvailable!!
            .callback(delegate, FfiConverterSequenceTypeBytes.lower(packets), done, 0, dropped)
        return future(future)
    }

    private fun byteInfo(o: StreamByteOptions, name: String, length: ULong?) = ByteStreamInfo(
        o.id ?: UUID.randomUUID().toString(), o.topic, System.currentTimeMillis(), length, o.attributes, o.mimeType ?: "application/octet-stream", name, EncryptionType.NONE,
    )

    private fun Outgoing.sendBytes(data: ByteArray, o: StreamByteOptions, name: String): Long =
        checkDestinations(o.destinationIdentities)?.let { failed(it) } ?: byteInfo(o, name, data.size.toULong()).let { info -> deliver(listOf(data)) { FfiConverterTypeByteStreamInfo.lower(info) } }

    fun uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new(delegate: Long, registry: Long, status: UniffiRustCallStatus): Long = export(Outgoing(delegate, registry))
    fun uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(handle: Long, status: UniffiRustCallStatus) = uniffi_livekit_uniffi_fn_clone(handle, status)
    fun uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(handle: Long, status: UniffiRustCallStatus) = release(handle)

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(handle: Long, data: uniffi.livekit_common.RustBuffer.ByValue, options: RustBuffer.ByValue): Long {
        val o = FfiConverterTypeStreamByteOptions.lift(options)
        return take<Outgoing>(handle).sendBytes(uniffi.livekit_common.FfiConverterByteArray.lift(data), o, o.name ?: "unknown")
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(handle: Long, path: RustBuffer.ByValue, options: RustBuffer.ByValue): Long {
        val out = take<Outgoing>(handle)
        val file = File(FfiConverterString.lift(path))
        val o = FfiConverterTypeStreamByteOptions.lift(options)
        val data = try { file.readBytes() } catch (e: IOException) { return failed(FfiConverterTypeDataStreamError.lower(DataStreamException.Io(e.toString()))) }
        return out.sendBytes(data, o, o.name ?: file.name)
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(handle: Long, text: RustBuffer.ByValue, options: RustBuffer.ByValue): Long {
        val out = take<Outgoing>(handle)
        val data = FfiConverterString.lift(text).toByteArray()
        val o = FfiConverterTypeStreamTextOptions.lift(options)
        out.checkDestinations(o.destinationIdentities)?.let { return failed(it) }
        val info = TextStreamInfo(
            o.id ?: UUID.randomUUID().toString(), o.topic, System.currentTimeMillis(), data.size.toULong(), o.attributes, "text/plain", o.operationType ?: OperationType.CREATE,
            o.version ?: 0, o.replyToStreamId, o.attachedStreamIds, o.generated ?: false, EncryptionType.NONE,
        )
        return out.deliver(listOf(data)) { FfiConverterTypeTextStreamInfo.lower(info) }
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(handle: Long, options: RustBuffer.ByValue): Long {
        val out = take<Outgoing>(handle)
        val o = FfiConverterTypeStreamByteOptions.lift(options)
        return out.checkDestinations(o.destinationIdentities)?.let { failed(it) } ?: ready(export(Writer(out, byteInfo(o, o.name ?: "unknown", o.totalLength))))
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(handle: Long, options: RustBuffer.ByValue): Long {
        val out = take<Outgoing>(handle)
        val o = FfiConverterTypeStreamTextOptions.lift(options)
        return out.checkDestinations(o.destinationIdentities)?.let { failed(it) } ?: ready(export(o))
    }

    fun uniffi_livekit_uniffi_fn_clone_bytestreamwriter(handle: Long, status: UniffiRustCallStatus) = uniffi_livekit_uniffi_fn_clone(handle, status)
    fun uniffi_livekit_uniffi_fn_free_bytestreamwriter(handle: Long, status: UniffiRustCallStatus) = release(handle)
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_info(handle: Long, status: UniffiRustCallStatus) = FfiConverterTypeByteStreamInfo.lower(take<Writer>(handle).info)
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_is_open(handle: Long): Long = ready(FfiConverterBoolean.lower(take<Writer>(handle).open))

    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_write(handle: Long, data: uniffi.livekit_common.RustBuffer.ByValue): Long {
        val w = take<Writer>(handle)
        val bytes = uniffi.livekit_common.FfiConverterByteArray.lift(data)
        synchronized(w) {
            if (!w.open) return failed(FfiConverterTypeDataStreamError.lower(DataStreamException.AlreadyClosed()))
            if (w.info.totalLength?.let { w.written + bytes.size.toULong() > it } == true) return failed(FfiConverterTypeDataStreamError.lower(DataStreamException.LengthExceeded()))
            w.written += bytes.size.toULong()
        }
        return w.out.deliver(listOf(bytes)) { Unit }
    }

    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_close(handle: Long): Long = take<Writer>(handle).let { w ->
        synchronized(w) {
            when {
                !w.open -> failed(FfiConverterTypeDataStreamError.lower(DataStreamException.AlreadyClosed()))
                w.info.totalLength?.let { it != w.written } == true -> failed(FfiConverterTypeDataStreamError.lower(DataStreamException.Incomplete()))
                else -> ready(Unit).also { w.open = false }
            }
        }
    }

    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_close_with_reason(handle: Long, reason: RustBuffer.ByValue): Long = take<Writer>(handle).let { w ->
        FfiConverterString.lift(reason)
        synchronized(w) { if (w.open) ready(Unit).also { w.open = false } else failed(FfiConverterTypeDataStreamError.lower(DataStreamException.AlreadyClosed())) }
    }

    // Remote data tracks: each subscription queues the pushed frames (dropping the oldest when full) until read.
    private class RemoteTrack(val publisher: String, val info: DataTrackInfo) {
        @Volatile var published = true
        val subscriptions = CopyOnWriteArrayList<Subscription>()
        val unpublishWaiters = CopyOnWriteArrayList<Future>()
    }

    private class Subscription(val track: RemoteTrack, val capacity: Int) : AutoCloseable {
        val frames = ArrayDeque<DataTrackFrame>()
        var waiter: Future? = null
        var ended = false

        /** A frame goes to the waiting reader, else to the queue; null ends the subscription. */
        fun push(frame: DataTrackFrame?) {
            val reader = synchronized(this) {
                if (frame == null) ended = true
                val reader = waiter.also { waiter = null }
                if (reader == null && frame != null) { if (frames.size == capacity) frames.poll(); frames.add(frame) }
                reader
            }
            reader?.set(FfiConverterOptionalTypeDataTrackFrame.lower(frame))
        }

        override fun close() { track.subscriptions.remove(this); push(null) }
    }

    fun uniffi_livekit_uniffi_fn_clone_remotedatatrack(handle: Long, status: UniffiRustCallStatus) = uniffi_livekit_uniffi_fn_clone(handle, status)
    fun uniffi_livekit_uniffi_fn_free_remotedatatrack(handle: Long, status: UniffiRustCallStatus) = release(handle)
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_info(handle: Long, status: UniffiRustCallStatus) = FfiConverterTypeDataTrackInfo.lower(take<RemoteTrack>(handle).info)
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_is_published(handle: Long, status: UniffiRustCallStatus) = FfiConverterBoolean.lower(take<RemoteTrack>(handle).published)
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_publisher_identity(handle: Long, status: UniffiRustCallStatus) = FfiConverterString.lower(take<RemoteTrack>(handle).publisher)

    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_set_pipeline_options(handle: Long, options: RustBuffer.ByValue, status: UniffiRustCallStatus) {
        // Frames reach this stand-in whole, so there are no partial frames for maxPartialFrames to bound.
        take<RemoteTrack>(handle)
        FfiConverterTypeRemoteDataTrackPipelineOptions.lift(options)
    }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe(handle: Long): Long = subscribe(take(handle), 16)

    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe_with_options(handle: Long, options: RustBuffer.ByValue): Long =
        subscribe(take(handle), FfiConverterTypeDataTrackSubscribeOptions.lift(options).bufferSize.toInt())

    private fun subscribe(track: RemoteTrack, capacity: Int): Long = synchronized(track) {
        if (!track.published) failed(flatError(1, "${track.info.name} is unpublished"))
        else ready(export(Subscription(track, capacity).also { track.subscriptions += it }))
    }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_wait_for_unpublish(handle: Long): Long {
        val track = take<RemoteTrack>(handle)
        val future = Future()
        synchronized(track) { if (track.published) track.unpublishWaiters += future else future.set(Unit) }
        return future(future)
    }

    fun uniffi_livekit_uniffi_fn_method_datatrackstream_next(handle: Long): Long {
        val sub = take<Subscription>(handle)
        return synchronized(sub) {
            val frame = sub.frames.poll()
            if (frame != null || sub.ended) ready(FfiConverterOptionalTypeDataTrackFrame.lower(frame)) else future(Future().also { sub.waiter = it })
        }
    }

    /** The remote participant [publisher] publishes a data track. */
    fun publishRemoteTrack(publisher: String, info: DataTrackInfo) = RemoteDataTrack(UniffiWithHandle, export(RemoteTrack(publisher, info)))

    /** The remote publisher sends [frame] on [track]: every subscription receives it. */
    fun pushFrame(track: RemoteDataTrack, frame: DataTrackFrame) {
        val remote = take<RemoteTrack>(track.uniffiCloneHandle())
        check(remote.published) { "${remote.info.name} is unpublished" }
        remote.subscriptions.forEach { it.push(frame) }
    }

    /** The remote publisher unpublishes [track]: subscriptions end and unpublish waiters wake. */
    fun unpublish(track: RemoteDataTrack) {
        val remote = take<RemoteTrack>(track.uniffiCloneHandle())
        synchronized(remote) { remote.published = false }
        remote.subscriptions.forEach { it.push(null) }
        remote.unpublishWaiters.forEach { it.set(Unit) }
    }
}
