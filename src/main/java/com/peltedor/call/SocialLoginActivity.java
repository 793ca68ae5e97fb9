/*
 * Runs social sign-in or account linking through the phone browser using a PKCE code exchange.
 * onCreate either lists providers through load or, when opened by the browser callback, hands the
 * returned URI to receive. Each provider button calls start, which stores a verifier together with
 * the server, owner, session hash, mode and time in the pending preferences and then opens the
 * browser. receive checks that record against the callback and the live account, exchanges the
 * code, and then either reopens the account screen or writes the new credentials. All network
 * calls run on the one background executor, and current() is checked again after each one.
 */
package com.peltedor.call;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialLoginActivity extends Activity {
  /**
   * A single thread runs every blocking request in order, off the UI thread; onDestroy shuts it
   * down.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * A redirect reply is not followed, so it reaches request as a non-successful response and
   * raises an error.
   */
  final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
  /**
   * account holds the signed-in server, id and session; pending holds the one in-flight login that
   * start writes and receive consumes.
   */
  SharedPreferences account, pending;
  /**
   * base, owner and session are snapshots taken in onCreate that current() compares against the
   * live preferences; busy blocks a second start or exchange while one is running.
   */
  LinearLayout root; TextView status; String base, owner, session, mode; boolean destroyed = false, busy = false;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state); account = getSharedPreferences("call", MODE_PRIVATE); pending = getSharedPreferences("social-login", MODE_PRIVATE);
    base = account.getString("server", "https://api.studio.example").replaceAll("/+$", ""); owner = account.getString("accountId", ""); session = account.getString("accountSession", ""); mode = getIntent().getBooleanExtra("link", false)?"link":"login";
    StudyPageUi page = new StudyPageUi(this, "간편 가입 · 로그인"); root = page.body; page.attach();
    root.addView(StudentUi.text(this,"나의 배움을 이어가요",24,true)); status = StudentUi.text(this,"",14,false); root.addView(status);
    // Data on the intent means the browser has returned to the app, so the provider list is
    // skipped and the callback is checked instead.
    if (getIntent().getData() != null) receive(getIntent().getData()); else {
      if (!safeBase(base)){ status.setText("서버 주소를 확인해주세요. HTTPS 주소가 필요합니다."); return; }
      // Sign-in is refused while a call or AI session is active, because a completed login
      // replaces the stored account.
      if (CallApp.app.callId != null || CallApp.app.aiBusy()) status.setText("수업을 종료한 뒤 로그인해주세요."); else load();
    }
  }
  static boolean safeBase(String value){ try{Uri u=Uri.parse(value);return u.getUserInfo()==null&&u.getQuery()==null&&u.getFragment()==null&&(u.getPath()==null||u.getPath().isEmpty())&&u.getHost()!=null&&("https".equals(u.getScheme())||("http".equals(u.getScheme())&&("127.0.0.1".equals(u.getHost())||"localhost".equals(u.getHost()))));}catch(Exception ignored){return false;}}
  /**
   * Goes false once the activity is destroyed or another screen changes the stored id, session or
   * server, so late results are dropped.
   */
  boolean current(){ return !destroyed&&owner.equals(account.getString("accountId",""))&&session.equals(account.getString("accountSession",""))&&base.equals(account.getString("server","https://api.studio.example").replaceAll("/+$","")); }
  /**
   * Posts to the UI thread and skips the update after destroy, so background tasks can call it
   * directly.
   */
  void message(String text){ runOnUiThread(()->{ if(!destroyed) status.setText(text); }); }
  /**
   * Blocking, so it is called only from io. It sends a POST with a JSON body when body is
   * non-null, otherwise a GET, and adds a bearer header only when auth is set and a session
   * exists. Every reply must parse as JSON; a non-2xx reply throws IOException carrying the
   * server's "error" text or a default message.
   */
  JSONObject request(String path,JSONObject body,boolean auth) throws Exception { Request.Builder req=new Request.Builder().url(base+path); if(auth&&!session.isEmpty())req.header("Authorization","Bearer "+session); if(body!=null)req.post(RequestBody.create(body.toString(), MediaType.get("application/json"))); try(Response r=http.newCall(req.build()).execute()){JSONObject j;try{j=new JSONObject(r.body().string());}catch(Exception e){throw new IOException("서버 응답을 확인하지 못했어요.");}if(!r.isSuccessful())throw new IOException(j.optString("error","다시 시도해주세요."));return j;} }
  /**
   * Authenticates only when an account is signed in, so the server can mark providers as linked.
   * Entries that are not objects are skipped. A button is enabled only if the provider is enabled
   * and not yet linked, and the fallback notice appears when no provider is enabled.
   */
  void load(){ message("간편 로그인 연결 상태를 확인하고 있어요…"); io.execute(()->{ try{ JSONArray providers=request("/api/account/social/providers", null, !owner.isEmpty()).getJSONArray("providers"); runOnUiThread(()->{ if(!current())return; status.setText("비밀번호 입력은 휴대폰 브라우저에서 안전하게 진행됩니다."); boolean any=false; for(int i=0;i<providers.length();i++){ JSONObject p=providers.optJSONObject(i); if(p==null)continue; View b; boolean linked=p.optBoolean("linked"); if(p.optString("id").equals("apple")){ b=StudentUi.button(root,linked?"Apple 연결됨":mode.equals("link")?"Apple 계정 연결":"Apple로 계속하기",false,()->start("apple")); } else { b=SocialBrandUi.button(root,p.optString("id"),p.optString("name")+(linked?" 연결됨":mode.equals("link")?" 계정 연결":"로 계속하기"),()->start(p.optString("id"))); } if(linked)root.addView(StudentUi.text(this,p.optString("name")+" 연결됨",13,false)); b.setEnabled(p.optBoolean("enabled")&&!linked); any|=p.optBoolean("enabled"); } if(!any) status.setText("간편 로그인은 서비스 설정 준비 중이에요. 이메일 로그인을 이용해주세요."); }); }catch(Exception e){message(e.getMessage());} }); }
  /**
   * pending keeps this Base64 SHA-256 digest rather than the session, so receive can confirm that
   * the same session is still active.
   */
  static String sessionHash(String value){ try{byte[] d=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));return Base64.encodeToString(d,Base64.NO_WRAP);}catch(Exception e){throw new IllegalStateException(e);} }
  // PKCE: the verifier stays on the device, the server only receives its SHA-256 challenge.
  void start(String provider){ if(busy||!current())return; if(CallApp.app.callId!=null||CallApp.app.aiBusy()){message("수업을 종료한 뒤 로그인해주세요.");return;} if(!provider.matches("google|naver|kakao|apple"))return; busy=true; io.execute(()->{ try{ byte[] v=new byte[32]; new SecureRandom().nextBytes(v); String verifier=Base64.encodeToString(v,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING); String challenge=Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)),Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING); Uri web=Uri.parse(request("/api/account/social/"+provider+"/start",new JSONObject().put("client","android").put("mode",mode).put("challenge",challenge), mode.equals("link")).getString("url")); Uri server=Uri.parse(base); if(!(server.getScheme().equals(web.getScheme())&&server.getAuthority().equals(web.getAuthority()))&&!(base.equals("https://api.studio.example")&&"https".equals(web.getScheme())&&"studio.example".equals(web.getAuthority())))throw new IOException("로그인 주소를 확인하지 못했어요."); if(!web.getPath().equals("/auth/social/"+provider+"/start"))throw new IOException("로그인 주소를 확인하지 못했어요."); if(!current())return; pending.edit().putString("verifier",verifier).putString("base",base).putString("owner",owner).putString("sessionHash",sessionHash(session)).putString("mode",mode).putLong("created",System.currentTimeMillis()).commit(); runOnUiThread(()->{busy=false;if(!current())return;try{startActivity(new Intent(Intent.ACTION_VIEW,web)); status.setText("브라우저에서 로그인한 뒤 앱으로 돌아와주세요.");}catch(Exception e){pending.edit().clear().apply();status.setText("브라우저를 열지 못했어요. 다시 시도해주세요.");}}); }catch(Exception e){busy=false;message(e.getMessage());} }); }
  /**
   * The callback must match the expected scheme, host and path and carry exactly one code. The
   * code and verifier must each be 43 base64url characters, which is the unpadded length of 32
   * bytes. The record must match the current base, owner and session hash, and be no more than
   * 600000 ms (10 minutes) old or in the future. Link mode requires the returned user id to equal
   * owner. Any failure clears pending, so the code cannot be retried.
   */
  void receive(Uri data){ if(!"learnex".equals(data.getScheme())||!"auth".equals(data.getHost())||!"/social".equals(data.getPath())||data.getQueryParameters("code").size()!=1){status.setText("로그인 응답 주소를 확인해주세요.");return;} String code=data.getQueryParameter("code"),verifier=pending.getString("verifier",""),publishedBase=pending.getString("base","");if(code==null||!code.matches("[A-Za-z0-9_-]{43}")||!verifier.matches("[A-Za-z0-9_-]{43}")||!safeBase(publishedBase)||!base.equals(publishedBase)||!owner.equals(pending.getString("owner",""))||!sessionHash(session).equals(pending.getString("sessionHash",""))||System.currentTimeMillis()-pending.getLong("created",0)>600000L||System.currentTimeMillis()<pending.getLong("created",0)){status.setText("로그인 준비가 만료됐어요. 간편 로그인을 다시 시작해주세요.");return;} if(CallApp.app.callId!=null||CallApp.app.aiBusy()){status.setText("수업이 진행 중이에요. 수업을 종료한 뒤 다시 로그인해주세요.");return;} busy=true;status.setText("앱 로그인을 마무리하고 있어요…");io.execute(()->{ try{JSONObject result=request("/api/account/social/exchange",new JSONObject().put("code",code).put("verifier",verifier),false);JSONObject user=result.getJSONObject("user");if(!current())return;if(!"student".equals(user.optString("role"))||("link".equals(pending.getString("mode",""))&&!owner.equals(user.getString("id"))))throw new IOException("학생 계정 연결 정보를 확인해주세요.");if(CallApp.app.callId!=null||CallApp.app.aiBusy())throw new IOException("수업 상태가 변경됐어요. 수업 종료 후 다시 로그인해주세요.");if(result.optBoolean("linked")){if(!owner.equals(user.getString("id")))throw new IOException("계정 연결 대상이 일치하지 않아요.");pending.edit().clear().commit();runOnUiThread(()->{startActivity(new Intent(this,StudentAccountActivity.class));finish();});return;}account.edit().putString("server",base).putString("token",result.getString("token")).putString("accountSession",result.getString("sessionToken")).putString("accountId",user.getString("id")).putString("accountEmail",user.getString("email")).putString("name",user.getString("name")).commit();pending.edit().clear().commit();runOnUiThread(()->{if(CallApp.app.service!=null)stopService(new Intent(this,CallService.class));MainActivity.openHome(this);});}catch(Exception e){pending.edit().clear().apply();busy=false;message(e.getMessage()+" 간편 로그인을 다시 시작해주세요.");} }); }
  /**
   * destroyed is set first, so queued UI callbacks and current() stop acting; tasks already
   * running finish, but no new ones are accepted.
   */
  @Override protected void onDestroy(){destroyed=true;io.shutdown();super.onDestroy();}
}
