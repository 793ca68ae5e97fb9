/*
 * Loads avatar thumbnails into ImageViews, skipping the network when a decoded bitmap is already
 * in the shared memory cache. Each view has at most one call in flight: bind cancels the earlier
 * one and records the new one in calls. Downloads and decoding run on OkHttp threads, while
 * changes to calls from callbacks and all image updates are posted to the main handler. close
 * cancels everything, and the closed flag stops late results from being shown.
 */
package com.peltedor.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Loads avatar preview thumbnails into image views, with a memory and an HTTP cache. */
final class AvatarFaces {
  /**
   * Shared by all instances; sized by bitmap bytes, so 12 MiB of pixels rather than 12 entries.
   */
  static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); } };
  private static OkHttpClient sharedHttp;
  final Handler main = new Handler(Looper.getMainLooper());
  final Map<ImageView, Call> calls = new IdentityHashMap<>();
  final OkHttpClient http;
  boolean closed;

  static synchronized OkHttpClient client(Context context) {
    // Built once under the class lock and reused; the application context keeps the disk cache
    // from holding an Activity.
    if (sharedHttp == null)
      sharedHttp = new OkHttpClient.Builder()
          .cache(new Cache(new File(context.getApplicationContext().getCacheDir(), "avatar-faces-http"), 24L * 1024 * 1024))
          .callTimeout(10, TimeUnit.SECONDS).build();
    return sharedHttp;
  }

  AvatarFaces(Context context) { http = client(context); }

  void bind(ImageView view, String source, BooleanSupplier current) {
    Call previous = calls.remove(view);
    if (previous != null) previous.cancel();
    String url = AvatarDisplayCache.preview(source);
    // The tag records which URL this view now wants; the placeholder shows until a bitmap arrives,
    // or stays if the URL is rejected.
    view.setTag(url); view.setImageResource(android.R.drawable.ic_menu_gallery);
    if (closed || url.isEmpty()) return;
    Bitmap found = memory.get(url);
    if (found != null) {
      if (current.getAsBoolean()) view.setImageBitmap(found);
      return;
    }
    Call call = http.newCall(new Request.Builder().url(url).build());
    calls.put(view, call);
    call.enqueue(new Callback() {
      @Override public void onFailure(Call finished, IOException failure) {
        // OkHttp reports cancellation through onFailure too; the identity check keeps a later
        // bind's call in the map.
        main.post(() -> { if (calls.get(view) == finished) calls.remove(view); });
      }
      @Override public void onResponse(Call finished, Response response) {
        // Decoding happens here on the OkHttp thread, so the main thread only sets the finished
        // bitmap.
        Bitmap image = image(response);
        if (image != null) memory.put(url, image);
        main.post(() -> {
          if (calls.get(view) != finished) return;
          calls.remove(view);
          // current and the tag guard against a recycled view that has since been bound to
          // something else.
          if (!closed && image != null && current.getAsBoolean() && url.equals(view.getTag()))
            view.setImageBitmap(image);
        });
      }
    });
  }

  /** Reads a reply of at most 4 MiB and decodes it to at most 720 px; null when it is not a usable image. */
  static Bitmap image(Response response) {
    Bitmap result = null;
    try (Response value = response) {
      // An unknown length reads as -1 and passes, so the loop below enforces the same 4 MiB limit
      // while streaming.
      if (value.isSuccessful() && value.body() != null && value.body().contentLength() <= 4 * 1024 * 1024L) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = value.body().byteStream()) {
          byte[] buffer = new byte[8_192];
          for (int read; (read = input.read(buffer)) != -1; ) {
            if (bytes.size() + read > 4 * 1024 * 1024) throw new IOException("Thumbnail too large");
            bytes.write(buffer, 0, read);
          }
        }
        byte[] imageBytes = bytes.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
        // The first pass reads only dimensions; images over 40 million pixels are never decoded.
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && (long) bounds.outWidth * bounds.outHeight <= 40_000_000L) {
          BitmapFactory.Options sampled = new BitmapFactory.Options(); sampled.inSampleSize = 1;
          while (Math.max(bounds.outWidth, bounds.outHeight) / sampled.inSampleSize > 720) sampled.inSampleSize *= 2;
          result = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, sampled);
        }
      }
    } catch (Exception ignored) {}
    return result;
  }

  void close() {
    closed = true;
    for (Call call : calls.values()) call.cancel();
    calls.clear();
  }
}
