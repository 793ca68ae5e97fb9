// Part of the replacement of the app's backend, written for this project: HTTP and WebSocket on one loopback port, the routing table and the helpers every area uses.
package backend;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * new Server().start() answers on http://127.0.0.1:port (port chosen by the system). Each area adds its routes and sockets
 * in a static install(Server), called from the constructor. Handlers run one at a time under the State lock.
 */
public final class Server {
  public interface Handler { Object handle(Req r) throws Exception; }
  /** The handler of one WebSocket path; each call runs under the State lock. */
  public interface Channel { void message(Sock s, JSONObject m) throws Exception; default void closed(Sock s) {} }
  /** Thrown by a handler: answered as {"error": text} with the status (a socket gets {"type":"error","message": text}). */
  public static final class Fail extends RuntimeException { public final int status; public Fail(int status, String text) { super(text); this.status = status; } }
  /** A reply that is not a JSON object: pages, files, redirects. */
  public static final class Reply {
    public final int status; public final String type; public final byte[] body; public final Map<String, String> headers = new LinkedHashMap<>();
    public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    public static Reply html(String title, String body) {
      return new Reply(200, "text/html; charset=utf-8", ("<!doctype html><html lang=\"ko\"><head><meta charset=\"utf-8\"><title>" + title
          + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
    public static Reply redirect(String location) { Reply r = new Reply(302, "text/plain", new byte[0]); r.headers.put("Location", location); return r; }
  }
  public static final class Req {
    public final Server server; public final String method, path; public final Map<String, String> headers; public final byte[] raw;
    final Map<String, List<String>> query; Matcher match; JSONObject body;
    Req(Server server, IHTTPSession s, byte[] raw) { this.server = server; method = s.getMethod().name(); path = s.getUri(); headers = s.getHeaders(); query = s.getParameters(); this.raw = raw; }
    /** The path regex's group i (decoded). */
    public String group(int i) { return match.group(i); }
    public String query(String name) { List<String> v = query.get(name); return v == null || v.isEmpty() ? null : v.get(0); }
    /** The JSON body; {} when there is none. */
    public JSONObject body() throws JSONException { if (body == null) body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)); return body; }
    /** The signed-in account, or a 401 reply. */
    public State.Account account() { return server.auth(headers); }
  }
  record Route(String method, Pattern path, Handler handler) {}

  public final Seed seed; public final State state; public final SignalSocket signal;
  /** The [Calls] area: the relay and the acts of a call's other party (ring, answer, hang up, observe). */
  public final CallsApi calls;
  final List<Route> routes = new ArrayList<>(); final Map<String, Channel> channels = new HashMap<>();
  final NanoWSD http = new NanoWSD("127.0.0.1", 0) {
    @Override public Response serve(IHTTPSession s) {
      return isWebsocketRequested(s) && !channels.containsKey(s.getUri()) ? respond(404, json("error", "연결할 수 없는 주소예요.")) : super.serve(s);
    }
    @Override protected Response serveHttp(IHTTPSession s) { return Server.this.serve(s); }
    @Override protected WebSocket openWebSocket(IHTTPSession s) { return new Sock(Server.this, channels.get(s.getUri()), s); }
  };

  public Server() throws Exception { this(Seed.FILE); }
  public Server(Path seedFile) throws Exception {
    seed = new Seed(seedFile); state = new State(seed);
    AccountApi.install(this); signal = SignalSocket.install(this); AccountMoreApi.install(this); CommerceApi.install(this); HomeApi.install(this); AiLessonsApi.install(this); calls = CallsApi.install(this); LearningApi.install(this); TeacherApi.install(this);
  }
  /** Starts listening (no read timeout: sockets stay open while idle) and returns the base URL. */
  public String start() throws IOException { http.start(0, true); return base(); }
  public String base() { return "http://127.0.0.1:" + http.getListeningPort(); }
  public void stop() { http.stop(); }

  public void route(String method, String pathRegex, Handler handler) { routes.add(new Route(method, Pattern.compile(pathRegex), handler)); }
  public void socket(String path, Channel channel) { channels.put(path, channel); }
  public static JSONObject json(Object... keysAndValues) {
    JSONObject o = new JSONObject();
    try { for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]); }
    catch (JSONException e) { throw new IllegalArgumentException(e); }
    return o;
  }
  /** The session of "Authorization: Bearer …", or a 401 reply. */
  public State.Session session(Map<String, String> headers) {
    String h = headers.getOrDefault("authorization", "");
    State.Session s = h.startsWith("Bearer ") ? state.sessions.get(h.substring(7).trim()) : null;
    if (s == null || !state.accounts.containsKey(s.accountId)) throw new Fail(401, "로그인이 필요해요. 다시 로그인해주세요.");
    return s;
  }
  public State.Account auth(Map<String, String> headers) { return state.accounts.get(session(headers).accountId); }
  /** The e-mail stand-in: the message goes to the server's log. */
  public void mail(String to, String text) { System.out.println("[mail] to " + to + ": " + text); }

  /** A test's act (never the console's): gives an account count passes of a kind (voice/avatar/human), valid 30 days. */
  public State.Pass grantPass(String accountId, String kind, int count) { synchronized (state) { return state.grant(accountId, kind, count, 30, "테스트 지급"); } }

  Response serve(IHTTPSession s) {
    try {
      byte[] raw = read(s);
      Req r = new Req(this, s, raw);
      for (Route route : routes) {
        if (!route.method.equals(r.method)) continue;
        Matcher m = route.path.matcher(r.path);
        if (!m.matches()) continue;
        r.match = m; Object out;
        synchronized (state) { out = route.handler.handle(r); }
        return out instanceof Reply reply ? respond(reply) : respond(200, out == null ? new JSONObject() : (JSONObject) out);
      }
      return respond(404, json("error", "요청한 기능을 찾을 수 없어요."));
    } catch (Fail f) { return respond(f.status, json("error", f.getMessage())); }
    catch (JSONException e) { return respond(400, json("error", "요청 형식을 확인해주세요.")); }
    catch (Exception e) { e.printStackTrace(); return respond(500, json("error", "서버에서 요청을 처리하지 못했어요. 잠시 후 다시 시도해주세요.")); }
  }
  static byte[] read(IHTTPSession s) throws IOException {
    int length = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
    InputStream in = s.getInputStream(); byte[] raw = new byte[length]; int at = 0;
    while (at < length) { int n = in.read(raw, at, length - at); if (n < 0) break; at += n; }
    return raw;
  }
  static Response respond(int status, JSONObject body) { return respond(new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8))); }
  static Response respond(Reply reply) {
    Response r = NanoHTTPD.newFixedLengthResponse(new Response.IStatus() {
      public String getDescription() { return reply.status + (reply.status < 400 ? " OK" : " Error"); }
      public int getRequestStatus() { return reply.status; }
    }, reply.type, new ByteArrayInputStream(reply.body), reply.body.length);
    reply.headers.forEach(r::addHeader);
    return r;
  }

  /** One WebSocket connection; device and account are set once it has authenticated (see SignalSocket). */
  public static final class Sock extends NanoWSD.WebSocket {
    public final Server server; final Channel channel;
    public volatile State.Device device; public volatile State.Account account;
    /** What an area keeps per connection. */
    public final Map<String, Object> data = new ConcurrentHashMap<>();
    Sock(Server server, Channel channel, IHTTPSession s) { super(s); this.server = server; this.channel = channel; }
    public Map<String, String> headers() { return getHandshakeRequest().getHeaders(); }
    public void send(JSONObject m) { try { if (isOpen()) send(m.toString()); } catch (IOException ignored) {} }
    public void close(String reason) { try { close(WebSocketFrame.CloseCode.NormalClosure, reason, false); } catch (IOException ignored) {} }
    @Override protected void onOpen() {}
    @Override protected void onMessage(WebSocketFrame frame) {
      try { JSONObject m = new JSONObject(frame.getTextPayload()); synchronized (server.state) { channel.message(this, m); } }
      catch (Fail f) { send(json("type", "error", "message", f.getMessage())); }
      catch (Exception e) { e.printStackTrace(); send(json("type", "error", "message", "메시지를 처리하지 못했어요.")); }
    }
    @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) { synchronized (server.state) { channel.closed(this); } }
    @Override protected void onPong(WebSocketFrame pong) {}
    @Override protected void onException(IOException e) {}
  }
}
