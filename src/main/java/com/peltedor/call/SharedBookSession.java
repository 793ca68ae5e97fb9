package com.peltedor.call;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * The textbook shared over a lesson call's "learnex-book-v1" data channel. Each side sends
 * {type:"hello", version} when the channel opens; a different version refuses the book. After that
 * {type:"page", page, doc} keeps both sides on the same page. The book page lives in one WebView
 * that SharedBookActivity borrows while it is open.
 */
final class SharedBookSession {
    static final int VERSION = 1;
    /**
     * go() keeps the page at 1 or above and receive() coerces page with |0; at() scales pointer
     * positions from the canvas's CSS size to its 720x440 bitmap.
     */
    static final String PAGE = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
        + "<style>body{font-family:sans-serif;margin:16px;color:#2F1733;background:#F8F5EF}button{min-height:44px;margin:4px 4px 4px 0}"
        + "canvas{width:100%;height:300px;background:#fff;border:1px solid #DDD8E5;border-radius:12px;touch-action:none}</style>"
        + "<p id=state>강사와 교재를 연결하고 있어요.</p><p><label>PDF 교재 열기 <input type=file id=file accept='application/pdf'></label></p>"
        + "<p><b id=doc></b> · <span id=page></span>쪽</p><button onclick='go(-1)'>이전 쪽</button><button onclick='go(1)'>다음 쪽</button>"
        + "<p>필기</p><canvas id=notes width=720 height=440></canvas><br><button onclick='wipe()'>필기 지우기</button>"
        + "<button onclick=\"Book.saveImage(notes.toDataURL('image/png').split(',')[1])\">필기 이미지 저장</button><script>"
        + "var page=1,doc='',c=notes.getContext('2d'),down=false;c.lineWidth=4;c.lineCap='round';c.strokeStyle='#4D50A2';"
        + "function show(){document.getElementById('page').textContent=page;document.getElementById('doc').textContent=doc||'아직 고른 교재가 없어요';}"
        + "function share(){show();Book.send(JSON.stringify({type:'page',page:page,doc:doc}));}"
        + "function go(d){page=Math.max(1,page+d);share();}"
        + "function receive(m){if(m.type=='page'){page=Math.max(1,m.page|0);doc=m.doc||'';show();}else if(m.type=='state')document.getElementById('state').textContent=m.text;}"
        + "file.onchange=function(){if(file.files.length){doc=file.files[0].name;page=1;share();}};"
        + "function wipe(){c.fillStyle='#fff';c.fillRect(0,0,notes.width,notes.height);}"
        + "function at(e){var r=notes.getBoundingClientRect();return[(e.clientX-r.left)*notes.width/r.width,(e.clientY-r.top)*notes.height/r.height];}"
        + "notes.onpointerdown=function(e){down=true;var p=at(e);c.beginPath();c.moveTo(p[0],p[1]);};"
        + "notes.onpointermove=function(e){if(down){var p=at(e);c.lineTo(p[0],p[1]);c.stroke();}};"
        + "notes.onpointerup=notes.onpointerleave=function(){down=false;};wipe();show();</script>";
    final Handler main = new Handler(Looper.getMainLooper());
    final boolean friend;
    /** Null until created on the main thread. */
    public volatile WebView web;
    /** The activity showing web, which answers the file chooser and saves notes images. */
    public volatile SharedBookActivity host;
    DataChannel channel; boolean agreed, refused; volatile boolean destroyed;

    SharedBookSession(Context context, boolean friend) {
        this.friend = friend;
        // The WebView has to be built on the main thread; destroyed covers destroy() running
        // before this post does.
        main.post(() -> {
            if (destroyed) return;
            WebView view = new WebView(context);
            view.getSettings().setJavaScriptEnabled(true);
            // "Book" is the name the page script calls for send and saveImage.
            view.addJavascriptInterface(this, "Book");
            view.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                    SharedBookActivity current = host;
                    // With no activity showing the book there is nothing to answer the chooser, so
                    // it is declined.
                    if (current == null) return false;
                    current.choosePdf(callback); return true;
                }
            });
            view.loadDataWithBaseURL(null, PAGE, "text/html", "utf-8", null);
            // web is published only after the page has started loading, so it is never seen
            // half-configured.
            web = view;
        });
    }

    /** Friend calls never share a book; a peer on another protocol version refuses it. It stays allowed after the call so notes can still be saved. */
    synchronized boolean allowed() { return !friend && !refused; }

    synchronized void attach(DataChannel d) {
        // A replacement closes the previous channel; attaching the same channel again keeps it
        // open.
        if (channel != null && channel != d) channel.close();
        // agreed resets because every channel has to exchange hellos anew.
        channel = d; agreed = false;
        d.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {}
            @Override public void onStateChange() { if (d.state() == DataChannel.State.OPEN) hello(d); }
            @Override public void onMessage(DataChannel.Buffer buffer) { receive(d, buffer); }
        });
        // A channel already open fires no state change, so hello is sent here; a repeated hello
        // only sets agreed again.
        if (d.state() == DataChannel.State.OPEN) hello(d);
    }

    private synchronized void hello(DataChannel d) {
        // An open event from a replaced channel sends nothing on the current one.
        if (d == channel) try { send(new JSONObject().put("type", "hello").put("version", VERSION)); } catch (Exception ignored) {}
    }

    private void receive(DataChannel d, DataChannel.Buffer buffer) {
        try {
            byte[] bytes = new byte[buffer.data.remaining()]; buffer.data.get(bytes);
            JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            synchronized (this) {
                // Frames from a replaced channel and binary frames are dropped.
                if (d != channel || buffer.binary) return;
                if (message.optString("type").equals("hello")) {
                    // Each hello decides afresh: a matching version clears an earlier refusal, a
                    // different one sets it.
                    agreed = message.optInt("version") == VERSION; refused = !agreed;
                    page(new JSONObject().put("type", "state").put("text", agreed ? "강사와 같은 교재를 보고 있어요." : "앱 버전이 달라 교재를 함께 볼 수 없어요. 양쪽 앱을 최신 버전으로 사용해주세요."));
                } else if (agreed && message.optString("type").equals("page")) page(message);
            }
        } catch (Exception ignored) {}
    }

    private synchronized void send(JSONObject message) {
        // Sent as a text frame, which is what receive() accepts.
        if (channel != null) channel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Hands a message to the page on the main thread. */
    private void page(JSONObject message) { main.post(() -> { WebView view = web; if (view != null) view.evaluateJavascript("receive(" + message + ")", null); }); }

    /** From the page: a page turn or a newly opened document, sent to the other side once the versions agree. */
    @JavascriptInterface public void send(String json) {
        // Only "page" messages leave the page; it cannot send a hello or state.
        try { JSONObject message = new JSONObject(json); synchronized (this) { if (agreed && message.optString("type").equals("page")) send(message); } } catch (Exception ignored) {}
    }

    /** From the page: the notes as PNG (Base64), saved through the showing activity. */
    @JavascriptInterface public void saveImage(String base64Png) { main.post(() -> { SharedBookActivity current = host; if (current != null) current.saveImage(base64Png); }); }

    /** The call ended: the channel closes, but the page stays so its notes can still be saved. */
    synchronized void disconnect() {
        // A second call does nothing, so destroy() after a call's end is harmless.
        if (channel == null) return;
        channel.close(); channel = null; agreed = false;
        try { page(new JSONObject().put("type", "state").put("text", "수업이 끝났어요. 필요한 필기 이미지를 저장하세요.")); } catch (Exception ignored) {}
    }

    void destroy() {
        disconnect();
        // Set after disconnect, so a constructor post that has not yet run builds no WebView.
        destroyed = true;
        // host is cleared with web, so the chooser and saveImage stop reaching the activity.
        main.post(() -> { WebView view = web; web = null; host = null; if (view == null) return;
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.destroy(); });
    }
}
