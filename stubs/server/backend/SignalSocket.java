// Part of the replacement of the app's backend, written for this project: the /signal socket's handshake and the live sockets later areas relay through (api.md §16).
package backend;

import backend.Server.Sock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * The first frame {"token"} (a device's call token, or a session token standing for the device it was issued with)
 * authenticates; the reply is hello with iceServers. Later areas add message types with on(type, handler) and reach a
 * device with online / of(accountId).
 */
public final class SignalSocket implements Server.Channel {
  public interface Handler { void handle(Sock s, JSONObject m) throws Exception; }
  final Server server;
  final Map<String, Handler> handlers = new HashMap<>();
  /** call token → its open socket. */
  public final Map<String, Sock> online = new HashMap<>();
  /** Run (under the State lock) when an authenticated socket has closed, e.g. to end the calls it was in. */
  public final List<java.util.function.Consumer<Sock>> onClose = new ArrayList<>();

  SignalSocket(Server server) { this.server = server; }
  static SignalSocket install(Server s) {
    SignalSocket signal = new SignalSocket(s); s.socket("/signal", signal);
    signal.on("availability", (sock, m) -> sock.device.available = m.optBoolean("available"));
    signal.on("pushToken", (sock, m) -> { sock.device.pushToken = m.optString("token"); sock.send(Server.json("type", "pushRegistered")); });
    signal.on("observerCapability", (sock, m) -> sock.data.put("observerCapability", m.optInt("version")));
    signal.on("friendCapability", (sock, m) -> sock.data.put("friendCapability", m.optInt("version")));
    return signal;
  }
  public void on(String type, Handler handler) { handlers.put(type, handler); }
  /** The open sockets of an account's devices. */
  public List<Sock> of(String accountId) {
    List<Sock> list = new ArrayList<>(); for (Sock s : online.values()) if (accountId.equals(s.device.accountId)) list.add(s); return list;
  }
  /** Sends m to every open socket of the account; false when none is open. */
  public boolean send(String accountId, JSONObject m) { List<Sock> list = of(accountId); for (Sock s : list) s.send(m); return !list.isEmpty(); }

  @Override public void message(Sock s, JSONObject m) throws Exception {
    if (s.device == null) {
      State.Device d = server.state.devices.get(m.optString("token"));
      State.Session session = d == null ? server.state.sessions.get(m.optString("token")) : null;
      if (d == null && session != null) d = server.state.devices.get(session.device);
      if (d == null) { s.send(Server.json("type", "error", "message", "연결 정보가 만료됐어요. 다시 로그인해주세요.")); s.close("unauthorized"); return; }
      s.device = d; s.account = d.accountId == null ? null : server.state.accounts.get(d.accountId); online.put(d.token, s);
      s.send(Server.json("type", "hello", "iceServers", server.seed.json.optJSONArray("iceServers"))); // null when the seed has none
      return;
    }
    Handler h = handlers.get(m.optString("type"));
    if (h != null) h.handle(s, m);
  }
  @Override public void closed(Sock s) { if (s.device != null) { online.remove(s.device.token, s); for (java.util.function.Consumer<Sock> c : onClose) c.accept(s); } }
}
