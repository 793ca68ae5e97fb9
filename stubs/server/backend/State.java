// Part of the replacement of the app's backend, written for this project: the in-memory records that requests keep and change.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Server runs every request handler and socket message while holding this object's lock, so the areas read and change
 * these records without locking of their own. An area keeps records of its own in table(name).
 */
public final class State {
  static final SecureRandom random = new SecureRandom();
  public static String uuid() { return UUID.randomUUID().toString(); }
  /** 32 random bytes as unpadded base64url: 43 characters. */
  public static String secret() { byte[] b = new byte[32]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
  public static byte[] sha256(String text) {
    try { return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public static final class Account {
    public final String id, role; public final long createdAt = System.currentTimeMillis();
    public String email, name, salt = "", hash = "", language = "en", teacherId;
    public boolean verified, onboarded, trialGranted;
    /** language code → the learning profile for it (api.md §2 field names). */
    public final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    Account(String id, String role, String email, String name) { this.id = id; this.role = role; this.email = email; this.name = name; }
    /** The password is kept only as SHA-256 over a random salt and the password. */
    public void password(String text) { salt = secret(); hash = Base64.getEncoder().encodeToString(sha256(salt + ":" + text)); }
    public boolean matches(String text) { return !hash.isEmpty() && MessageDigest.isEqual(Base64.getDecoder().decode(hash), sha256(salt + ":" + text)); }
  }
  /** A sign-in: the Bearer token of /api calls, tied to the call token issued with it. */
  public static final class Session { public final String token = secret(), accountId, device; Session(String accountId, String device) { this.accountId = accountId; this.device = device; } }
  /** A device's call token (prefs "token"): the first /signal frame; accountId is null for a device paired without an account. */
  public static final class Device { public final String token = secret(); public String accountId, name = "", pushToken = ""; public boolean available; }
  public static final class Pass {
    public final String id = uuid(), accountId, product, note; public final int quantity; public final long createdAt = System.currentTimeMillis(), expiresAt;
    public int remaining, revoked; public String paymentHold;
    Pass(String accountId, String product, int quantity, long expiresAt, String note) { this.accountId = accountId; this.product = product; this.quantity = remaining = quantity; this.expiresAt = expiresAt; this.note = note; }
    public boolean usable(long now) { return remaining > 0 && expiresAt > now && paymentHold == null; }
  }
  /** One pass taken for a lesson: status booked/reserved/active/used, or released when given back. */
  public static final class Usage { public final String id = uuid(), accountId, product, passId; public final long createdAt = System.currentTimeMillis(); public String status;
    Usage(Pass pass, String status) { accountId = pass.accountId; product = pass.product; passId = pass.id; this.status = status; } }

  public final Map<String, Account> accounts = new LinkedHashMap<>();
  public final Map<String, Session> sessions = new HashMap<>();
  public final Map<String, Device> devices = new HashMap<>();
  public final List<Pass> passes = new ArrayList<>();
  public final List<Usage> usage = new ArrayList<>();
  /** E-mail addresses (lower case) whose one trial pass was given. */
  public final Set<String> trialEmails = new HashSet<>();
  final Map<String, Map<String, Object>> tables = new HashMap<>();
  /** The signup policy now in force (seed "policy"); a new version needs fresh consent. */
  public JSONObject policy;

  State(Seed seed) {
    policy = seed.object("policy");
    for (int i = 0; i < seed.array("teachers").length(); i++) { JSONObject t = seed.array("teachers").optJSONObject(i);
      add(t.optString("id"), "teacher", t.optString("email"), t.optString("name")).password(t.optString("password")); }
  }

  @SuppressWarnings("unchecked") public <T> Map<String, T> table(String name) { return (Map<String, T>) tables.computeIfAbsent(name, k -> new LinkedHashMap<>()); }
  public Account add(String id, String role, String email, String name) { Account a = new Account(id, role, email.trim(), name); accounts.put(id, a); return a; }
  public Account byEmail(String email) { for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a; return null; }
  public Session signIn(Account a, Device d) { Session s = new Session(a.id, d.token); sessions.put(s.token, s); return s; }
  public Device device(String accountId) { Device d = new Device(); d.accountId = accountId; devices.put(d.token, d); return d; }
  public Pass grant(String accountId, String product, int quantity, int days, String note) {
    Pass p = new Pass(accountId, product, quantity, System.currentTimeMillis() + days * 86_400_000L, note); passes.add(p); return p;
  }
  /** Takes one usable pass of the product, the one expiring first, or returns null when there is none. */
  public Usage take(String accountId, String product, String status) {
    long now = System.currentTimeMillis(); Pass best = null;
    for (Pass p : passes) if (p.accountId.equals(accountId) && p.product.equals(product) && p.usable(now) && (best == null || p.expiresAt < best.expiresAt)) best = p;
    if (best == null) return null;
    best.remaining--; Usage u = new Usage(best, status); usage.add(u); return u;
  }
  /** Gives a taken pass back. */
  public void release(Usage u) { for (Pass p : passes) if (p.id.equals(u.passId)) p.remaining++; u.status = "released"; }
}
