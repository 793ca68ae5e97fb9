package com.peltedor.call;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Brand logo of an incoming lesson call, for the home screen and the ring notification. */
final class CallBrandLogo {
    /**
     * Only a same-server asset path with an image extension, or a logo id of exactly 36
     * hex-and-dash characters, is joined to the server; any other path gives "" so no arbitrary
     * URL is fetched. Trailing slashes are stripped so the join never yields a double slash.
     */
    static String url(String server, String path) {
        boolean safePath = path.matches("/assets/(?:[\\w-]+/)*[\\w.-]+\\.(?i:png|jpe?g|webp)")
                || path.matches("/api/call-brand-logos/[0-9a-f-]{36}");
        return safePath ? server.replaceAll("/+$", "") + path : "";
    }

    /** Downloads without auth (https only); done runs off the main thread and only with an image. */
    static void load(OkHttpClient client, String url, Consumer<Bitmap> done) {
        String safe = AvatarDisplayCache.preview(url);
        if (safe.isEmpty()) return;
        client.newCall(new Request.Builder().url(safe).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException failure) {}
            @Override public void onResponse(Call call, Response response) { Bitmap image = AvatarFaces.image(response); if (image != null) done.accept(image); }
        });
    }
}
