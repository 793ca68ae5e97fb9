/*
 * Runs the app's call handling as a foreground service. It keeps a signalling WebSocket open to
 * take incoming lesson and friend calls and to place outgoing dials. It hands the media of an
 * accepted call to VoiceEngine, records both sides to a WAV file with a JSON sidecar, and tears
 * everything down in finish(). Server messages arrive on the socket thread and are posted to the
 * main thread into receive(). "hello" must come first to set auth, and only then are queued dials,
 * availability and the push token sent. Call state is shared through CallApp.app. Every
 * VoiceEngine call is queued on the single rtc thread, so the engine sees offers, answers,
 * candidates and close() in the order they were submitted.
 */
package com.peltedor.call;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A started service only. Other code reaches it through CallApp.app.service, which onCreate sets,
 * and callbacks compare against that field to ignore work from a replaced instance.
 */
public class CallService extends Service {
    /**
     * Notification channel ids. WAIT and LIVE are created in channels(), and RING is the channel
     * showRingNotification posts to.
     */
    static final String WAIT = "call-wait", RING = "call-ring-v2", LIVE = "call-live";
    final ExecutorService rtc = Executors.newSingleThreadExecutor();
    /**
     * The 20-second ping lets a silently dead connection surface as onFailure, which leads to
     * disconnected() and a reconnect.
     */
    final OkHttpClient http = new OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build();
    /**
     * auth is true only between "hello" and a disconnect. stopped blocks message handling,
     * reconnects and the waiting notification once the service is stopping. finishing stays set
     * from finish() until its rtc cleanup posts back.
     */
    private WebSocket socket; private PowerManager.WakeLock wake; private boolean auth, stopped, finishing; private JSONArray ice = new JSONArray();
    private JSONObject teacherRequest;
    /**
     * displayStatus keeps the last reporter after finish() nulls operationStatus, so
     * roomAudio()/roomVideo() still report the last state between calls.
     */
    private volatile OperationStatus displayStatus;
    private OperationStatus operationStatus;
    private volatile long connectedSince;
    private volatile VoiceEngine engine;
    /**
     * Each dial takes a new number from dials. Its 60-second timeout captures that number, so a
     * timeout left over from an earlier dial does nothing once a newer dial has started.
     */
    private JSONObject pendingPush; volatile boolean teacherPending, pushReady; private boolean teacherVideo, friendOutgoing, teacherOutgoing, recordingReviewRequested; private int dials;
    /**
     * The recording* values are snapshots taken in startMedia, because finish() clears the
     * CallApp.app fields before the rtc cleanup writes the final sidecar.
     */
    private String savedCall, pushToken = "", recordingAccountId = "", recordingTeacher = "";
    private boolean recordingFriend;
    private volatile String operationConnection = "connecting";
    boolean isDialing() { return teacherPending; }
    boolean isSaving() { return finishing; }
    String roomAudio() { return displayStatus == null ? "off" : displayStatus.audioState; }
    String roomVideo() { return displayStatus == null ? "off" : displayStatus.videoState; }
    boolean roomMuted() { return engine != null && engine.muted; }
    /**
     * engine is copied to a local first because finish() can null it on the rtc thread between the
     * check and the use. With no engine or diagnostics the result is 0 bars.
     */
    int roomNetworkBars() { VoiceEngine e=engine; QualityDiagnostics q=e==null?null:e.diagnostics; return q==null?0:q.signalBars(); }
    long roomStarted() { return connectedSince; }
@Override public void onCreate(){ super.onCreate(); CallApp.app.service=this; channels(); StudioConnectionService.register(this); }
private void channels(){NotificationManager n=getSystemService(NotificationManager.class);n.createNotificationChannel(new NotificationChannel(WAIT,"앱 전화 수신 대기", NotificationManager.IMPORTANCE_LOW));IncomingCallAlerts.register(this);n.createNotificationChannel(new NotificationChannel(LIVE,"통화 및 녹음", NotificationManager.IMPORTANCE_LOW));}
/**
 * The action's hashCode is the request code, so "open", "answer" and "incoming" each keep a
 * separate PendingIntent instead of overwriting one another.
 */
private PendingIntent activity(String a){return PendingIntent.getActivity(this,a.hashCode(),new Intent(this,MainActivity.class).setAction(a).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
private PendingIntent service(String a){return PendingIntent.getService(this,a.hashCode(),new Intent(this,CallService.class).setAction(a),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
/**
 * A null intent, as on a sticky restart, counts as "wait". Any action not matched below, including
 * "push", falls through to the waiting path at the end.
 */
@Override public int onStartCommand(Intent in,int f,int d){String a=in==null?"wait":in.getAction();
if("friendDial".equals(a)){
// The service becomes foreground before any early return, so a refused dial still leaves the
// waiting notification in place.
waitingNotification();
// Refuse a second friend dial while any call or recording work is in
// flight; aiBusy() covers a running AI call/review.
if(CallApp.app.callId!=null||teacherPending||finishing||CallApp.app.aiBusy())return START_NOT_STICKY;
if(!FriendPermissions.get(this,"consent")||checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){CallApp.app.error="마이크 권한과 양쪽 녹음 안내를 확인해주세요.";return START_NOT_STICKY;}
// The 60,000 ms timeout acts only if teacherPending is still set for this same dial, meaning no
// "ringing" arrived in time.
try{teacherRequest=new JSONObject(in.getStringExtra("request"));friendOutgoing=true;CallApp.app.friendCall=true;teacherPending=true;teacherVideo=false;CallApp.app.caller=in.getStringExtra("friendName");CallApp.app.error="";CallApp.app.show("친구에게 전화 연결 중…");int dial=++dials;CallApp.app.main.postDelayed(()->{if(teacherPending&&dial==dials)finish("발신 응답 대기 시간이 지났어요.",true);},60000);if(socket==null)connect();else if(auth)sendTeacherRequest();}catch(Exception e){teacherPending=false;friendOutgoing=false;CallApp.app.friendCall=false;CallApp.app.error="친구 발신 정보를 확인해주세요.";}return START_NOT_STICKY;
}
// A teacher's dial to a student, like a friend dial but sent as "teacherCall"; the timeout acts only
// while no "ringing" has arrived for this same dial.
if("dial".equals(a)){
waitingNotification();
if(CallApp.app.callId!=null||teacherPending||finishing||CallApp.app.aiBusy())return START_NOT_STICKY;
// A missing or malformed "request" extra lands in the catch. If the socket is open but "hello" has
// not arrived, nothing is sent now, and receive() sends the request on "hello".
try{teacherRequest=new JSONObject(in.getStringExtra("request"));teacherOutgoing=true;friendOutgoing=false;CallApp.app.friendCall=false;teacherPending=true;teacherVideo="video".equals(teacherRequest.optString("mode"));CallApp.app.caller=in.getStringExtra("studentName");CallApp.app.error="";CallApp.app.show("학생에게 전화 연결 중…");int dial=++dials;CallApp.app.main.postDelayed(()->{if(dial==dials)pendingReplyTimeout();},60000);if(socket==null)connect();else if(auth)sendTeacherRequest();}catch(Exception e){teacherPending=false;teacherOutgoing=false;CallApp.app.error="발신 정보를 확인해주세요.";}return START_NOT_STICKY;
}
// The availability message and finish(...,true) go out while the socket is still open. stopped is
// set straight after, so finish()'s asynchronous cleanup does not bring back the waiting
// notification.
if("stop".equals(a)){getSharedPreferences("call",MODE_PRIVATE).edit().putBoolean("acceptCalls",false).apply();try{send(new JSONObject().put("type","availability").put("available",false));}catch(Exception ignored){}finish("수신 대기 종료",true);stopped=true;stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();return START_NOT_STICKY;}
// Both reject and hangup use finish(...,true), which sends "reject" while ringing and "end"
// otherwise.
if("reject".equals(a)){finish("거절됨",true);return START_NOT_STICKY;}
if("hangup".equals(a)){finish("통화 종료",true);return START_NOT_STICKY;}
if("push".equals(a))try{pendingPush=new JSONObject(in.getStringExtra("payload"));}catch(Exception ignored){}
// With incoming calls turned off, even a push start stops the service without connecting.
if(!IncomingCallPolicy.enabled(getSharedPreferences("call",MODE_PRIVATE))){stopped=true;stopSelf();return START_NOT_STICKY;}
// START_STICKY has the system recreate the service with a null intent, which re-enters this
// waiting path.
getSharedPreferences("call",MODE_PRIVATE).edit().putBoolean("acceptCalls",true).apply();waitingNotification();if(socket==null)connect();return START_STICKY;}
private void pendingReplyTimeout(){
    if(teacherPending)finish("발신 응답 대기 시간이 지났어요. 예약 상태를 새로고침해주세요.",true);
}
/**
 * Id 101 is shared with the live-call notification, so each startForeground(101, …) replaces the
 * current content rather than adding a notification.
 */
void waitingNotification(){Notification n=new NotificationCompat.Builder(this,WAIT).setSmallIcon(R.drawable.ic_learnex_notification).setContentTitle("Talkvane · 전화 수신").setContentText("수업 전화 자동 수신 중 · 앱 화면을 닫아도 알립니다.").setContentIntent(activity("open")).setOngoing(true).build();
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)startForeground(101,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);else startForeground(101,n);CallApp.app.waiting=true;}
void connect(){String base=getSharedPreferences("call",MODE_PRIVATE).getString("server","https://turn.talkvane.example"),token=getSharedPreferences("call",MODE_PRIVATE).getString("token","");Request.Builder signalRequest=new Request.Builder().url(base.replaceFirst("^http","ws")+"/signal");if(!getSharedPreferences("call",MODE_PRIVATE).getString("accountSession","").isEmpty())signalRequest.header("Authorization","Bearer "+getSharedPreferences("call",MODE_PRIVATE).getString("accountSession",""));socket=http.newWebSocket(signalRequest.build(),new WebSocketListener(){public void onOpen(WebSocket s,Response r){if(stopped){s.close(1000,"stopped");return;}try{s.send(new JSONObject().put("token",token).toString());}catch(Exception ignored){}}public void onMessage(WebSocket s,String text){CallApp.app.main.post(()->{if(!stopped&&socket==s&&CallApp.app.service==CallService.this)receive(text);});}public void onFailure(WebSocket s,Throwable t,Response r){disconnected(s);}public void onClosed(WebSocket s,int code,String reason){disconnected(s);}});}
/**
 * tell is false here because nothing can be sent without a socket. A reconnect is tried after 5 s
 * if no other connect() has run by then.
 */
void disconnected(WebSocket source){CallApp.app.main.post(()->{if(stopped||socket!=source||CallApp.app.service!=this)return;auth=false;socket=null;if(CallApp.app.callId!=null||teacherPending)finish("서버 연결 끊김 · 녹음 저장",false);CallApp.app.show("수신 연결 끊김 · 재연결 중");CallApp.app.main.postDelayed(()->{if(!stopped&&socket==null&&CallApp.app.service==this)connect();},5000);});}
/**
 * Messages are dropped silently while there is no socket.
 */
void send(JSONObject j){if(socket!=null)socket.send(j.toString());}
/**
 * When callId is null, org.json's put removes the key, so the message goes out with no callId.
 */
void signal(String t){try{send(new JSONObject().put("type",t).put("callId",CallApp.app.callId));}catch(Exception ignored){}}
/**
 * Observer messages must carry the current callId. A request is taken only on a connected call,
 * and every later message must repeat that request's requestId. If observerStart fails on the rtc
 * thread, an observerFailure is sent back.
 */
void observerMessage(JSONObject m){CallApp a=CallApp.app;String t=m.optString("type");if(t.equals("observerError"))return;if(!m.optString("callId").equals(a.callId))return;if(t.equals("observerRequest")){if(!a.connected)return;a.observerRequest=m;a.observerStage="pending";observerNotification("관리자 참관 요청 · 앱에서 허용하거나 거절해주세요.");return;}if(a.observerRequest==null||!m.optString("requestId").equals(a.observerRequest.optString("requestId")))return;if(t.equals("observerStop"))stopObserver(false);else if(t.equals("observerState")&&m.optString("status").equals("active")){a.observerStage="active";observerNotification("관리자가 수업을 보고 듣고 있습니다 · 앱에서 참관 종료 가능");}else if(t.equals("observerStart")){a.observerStage="connecting";rtc.execute(()->{try{if(engine!=null&&a.observerRequest!=null)engine.observerStart(m.optString("requestId"));}catch(Exception e){try{send(new JSONObject().put("type","observerFailure").put("requestId",m.optString("requestId")).put("callId",m.optString("callId")));}catch(Exception ignored){}}});}else if(t.equals("observerAnswer")||t.equals("observerIce"))rtc.execute(()->{if(engine!=null)engine.observerMessage(m);});}
/**
 * A separate id, 103, lets stopObserver cancel this without touching the call notifications.
 */
void observerNotification(String text){getSystemService(NotificationManager.class).notify(103,new NotificationCompat.Builder(this,WAIT).setSmallIcon(android.R.drawable.ic_menu_view).setContentTitle("English Studio · 관리자 참관").setContentText(text).setContentIntent(activity("open")).setOngoing(true).build());}
/**
 * A refusal clears the request locally with no separate observerStop, since the decision message
 * already carries approved=false.
 */
public void observerDecision(boolean approved){CallApp a=CallApp.app;if(a.observerRequest==null||!a.connected)return;try{send(new JSONObject().put("type","observerDecision").put("callId",a.callId).put("requestId",a.observerRequest.optString("requestId")).put("approved",approved));if(approved)a.observerStage="approved";else stopObserver(false);}catch(Exception ignored){}}
/**
 * finish() calls this with notify=false, so ending a call clears observer state without sending an
 * observerStop.
 */
public void stopObserver(boolean notify){CallApp a=CallApp.app;JSONObject r=a.observerRequest;if(notify&&r!=null)try{send(new JSONObject().put("type","observerStop").put("callId",r.optString("callId")).put("requestId",r.optString("requestId")));}catch(Exception ignored){}a.observerRequest=null;a.observerStage="";getSystemService(NotificationManager.class).cancel(103);rtc.execute(()->{if(engine!=null)engine.observerStop();});}
/**
 * auth becomes true only after "hello". pendingPush is dropped because the live socket now
 * delivers the call. A friend or teacher dial queued before auth is sent here.
 */
void receive(String text){try{JSONObject m=new JSONObject(text);String t=m.optString("type");if(t.startsWith("observer")){observerMessage(m);return;}if("hello".equals(t)){send(new JSONObject().put("type","observerCapability").put("version",1));auth=true;ice=m.getJSONArray("iceServers");send(new JSONObject().put("type","friendCapability").put("version",1));send(new JSONObject().put("type","availability").put("available",IncomingCallPolicy.enabled(getSharedPreferences("call",MODE_PRIVATE))));CallApp.app.show("전화 수신 대기 중");
// The token is fetched only when a FirebaseApp exists, and it is sent once it arrives. This runs
// after auth is set, so sendPushToken's auth check passes.
try{if(FirebaseApp.getApps(this).size()>0)FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token->{pushToken=token;sendPushToken();});}catch(Exception ignored){}
pendingPush=null;
// "ringing" is handled only for outgoing dials, a friend's or a teacher's. It clears teacherPending,
// so the 60-second dial timeout no longer ends the call.
if(friendOutgoing||teacherOutgoing)sendTeacherRequest();}else if((friendOutgoing||teacherOutgoing)&&"ringing".equals(t)){teacherPending=false;CallApp.app.callId=m.optString("callId");CallApp.app.show(friendOutgoing?"친구에게 전화하는 중 · 수락 대기":"학생에게 전화하는 중 · 수락 대기");Bundle extras=new Bundle();extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,StudioConnectionService.account(this));try{getSystemService(TelecomManager.class).placeCall(Uri.parse("learnex:student"),extras);}catch(Exception e){CallApp.app.error="시스템 발신 연결 실패";finish("발신 실패",true);}}else if("incoming".equals(t)){if(m.has("iceServers"))ice=m.getJSONArray("iceServers");incoming(m);}else if("pushRegistered".equals(t)){pushReady=true;}else if("error".equals(t)){teacherPending=false;CallApp.app.error=m.optString("message");if(CallApp.app.callId!=null)finish("통화 요청 오류",CallApp.app.friendCall);else{friendOutgoing=false;CallApp.app.friendCall=false;teacherRequest=null;}}else if(!m.optString("callId").equals(CallApp.app.callId))return;else if("media".equals(t)){boolean visible=m.optBoolean("camera");CallApp.app.remoteCamera=visible;rtc.execute(()->{if(engine!=null)engine.remoteCameraVisible(visible);});}
else if("ended".equals(t))finish("통화 종료 · "+m.optString("reason"),false);
else if((friendOutgoing||teacherOutgoing)&&"accepted".equals(t))startMedia(true);
else if((friendOutgoing||teacherOutgoing)&&"answer".equals(t))rtc.execute(()->{if(engine!=null)engine.answer(m.optString("sdp"));});
else if("offer".equals(t))rtc.execute(()->{if(engine!=null)engine.offer(m.optString("sdp"));});
else if("ice".equals(t)){JSONObject c=m.getJSONObject("candidate");rtc.execute(()->{if(engine!=null)engine.candidate(c);});}}catch(Exception e){CallApp.app.error="연결 메시지 처리 실패";finish("연결 오류",true);}}
/**
 * The request is nulled after sending, so a later "hello" after a reconnect does not dial again.
 * friendOutgoing picks "friendCall" or "teacherCall".
 */
void sendTeacherRequest(){if(!teacherPending||teacherRequest==null)return;try{send(new JSONObject().put("type",friendOutgoing?"friendCall":"teacherCall").put("request",teacherRequest));teacherRequest=null;}catch(Exception e){teacherPending=false;CallApp.app.error="발신 요청을 보내지 못했어요.";}}
void sendPushToken(){try{if(auth&&!pushToken.isEmpty())send(new JSONObject().put("type","pushToken").put("token",pushToken));}catch(Exception ignored){}}
void incoming(JSONObject m){
    boolean friend="friend".equals(m.optString("kind"));
    if(friend&&!FriendPermissions.get(this,"receiving")){
        try{send(new JSONObject().put("type","reject").put("callId",m.optString("callId")));}catch(Exception ignored){}
        return;
    }
    // Reject while incoming calls are switched off or AI work is busy.
    if(!IncomingCallPolicy.enabled(getSharedPreferences("call",MODE_PRIVATE))||CallApp.app.aiBusy()){
        // receive() runs only while socket is the socket that delivered this message, so socket is
        // non-null here.
        try{socket.send(new org.json.JSONObject().put("type","reject").put("callId",m.optString("callId")).toString());}catch(Exception ignored){}
        return;
    }
    // A missing expiresAt reads as 0 and is treated as expired. A repeat offer for the call
    // already held is also ignored.
    if(m.optLong("expiresAt")>=System.currentTimeMillis()&&!m.optString("callId").equals(CallApp.app.callId)){
        // Only one call at a time: a second incoming call while one is held or dialled is dropped
        // silently, without a reject.
        if(CallApp.app.callId!=null||teacherPending)return;CallApp.app.friendCall=friend;friendOutgoing=false;CallApp.app.callId=m.optString("callId");CallApp.app.caller=m.optString("from","영어 선생님");JSONObject brand=friend?null:m.optJSONObject("brand");CallApp.app.callBrandName=brand==null?"":brand.optString("name");CallApp.app.callBrandLogo=brand==null?"":brand.optString("logoPath");CallApp.app.ringing=true;CallApp.app.error="";CallApp.app.show(friend?"친구 전화 · 양쪽 음성 녹음 · 카메라는 직접 켜요":(m.optString("mode").equals("video")?"영상 수업 전화 · 카메라는 직접 켤 수 있어요":"음성 수업 전화가 왔어요"));Bundle extras=new Bundle();extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,StudioConnectionService.account(this));try{getSystemService(TelecomManager.class).addNewIncomingCall(StudioConnectionService.account(this),extras);}catch(Exception e){CallApp.app.error="시스템 통화 연결 실패: "+e.getMessage();finish("수신 실패",true);}}}
/**
 * The notification is shown at once without a logo, then shown again with the loaded brand logo
 * only if the same call is still ringing on this service.
 */
void ringNotification(){CallApp app=CallApp.app;if(!app.ringing||app.callId==null)return;String id=app.callId;showRingNotification(null);String url=CallBrandLogo.url(getSharedPreferences("call",MODE_PRIVATE).getString("server",""),app.callBrandLogo);CallBrandLogo.load(AvatarFaces.client(this),url,logo->app.main.post(()->{if(app.service==this&&id.equals(app.callId)&&app.ringing)showRingNotification(logo);}));}
/**
 * setOnlyAlertOnce keeps the logo repost from alerting twice. The notification withdraws itself
 * after 45,000 ms, and its reject button goes to this service while answer opens MainActivity.
 */
private void showRingNotification(Bitmap logo){if(!CallApp.app.ringing||CallApp.app.callId==null)return;Person.Builder person=new Person.Builder().setName(CallApp.app.callerDisplayName()).setImportant(true);if(logo!=null)person.setIcon(IconCompat.createWithBitmap(logo));Notification n=new NotificationCompat.Builder(this,RING).setSmallIcon(R.drawable.ic_learnex_notification).setContentTitle(CallApp.app.callerDisplayName()).setContentText(CallApp.app.friendCall?"친구 통화 · 상대도 양쪽 음성을 녹음합니다":"1:1 음성 수업 · 양쪽 음성 녹음").setStyle(NotificationCompat.CallStyle.forIncomingCall(person.build(),service("reject"),activity("answer"))).setCategory(NotificationCompat.CATEGORY_CALL).setFullScreenIntent(activity("incoming"),true).setContentIntent(activity("incoming")).setOngoing(true).setOnlyAlertOnce(true).setTimeoutAfter(45000).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();IncomingCallAlerts.repeat(n);getSystemService(NotificationManager.class).notify(102,n);}
/**
 * Friend calls read consent from FriendPermissions, and lesson calls read the "consent"
 * preference, which defaults to false.
 */
boolean recordingConsent(){return CallApp.app.friendCall?FriendPermissions.get(this,"consent"):getSharedPreferences("call",MODE_PRIVATE).getBoolean("consent",false);}
/**
 * This uses recordingFriend, the kind captured in startMedia, so the answer stays correct after
 * finish() clears CallApp.app.friendCall.
 */
boolean videoRequested(){return recordingFriend?FriendPermissions.get(this,"video"):getSharedPreferences("call",MODE_PRIVATE).getBoolean("recordVideo",false);}
/**
 * An inbound call is answered only while it is still ringing and no cleanup is running. Any
 * refusal is reported through CallApp.app.error without ending the call.
 */
public void answer(){CallApp a=CallApp.app;if(!a.ringing||a.callId==null||finishing)return;if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){a.error="마이크 권한을 허용해주세요";return;}if(!recordingConsent()){a.error="녹음 안내를 확인해주세요";return;}startMedia(false);}
/**
 * caller is true when our own dial was accepted and false when answering an incoming call.
 */
private void startMedia(boolean caller){if(CallApp.app.callId==null||finishing)return;
// Re-verify the microphone permission and recording consent before starting.
if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED||!recordingConsent()){CallApp.app.error="마이크 권한과 녹음 안내를 확인해주세요";finish("수업 준비 실패",true);return;}
// The wake lock runs 31 minutes, one more than the 30-minute call cap set below, so it outlasts
// any call. A review upload is requested only for an answered lesson whose id matches the consent
// call, and that consent is cleared so it applies once.
getSystemService(NotificationManager.class).cancel(102);CallApp.app.ringing=false;CallApp.app.show("음성·녹음 연결 중");StudioConnectionService.active();Notification n=new NotificationCompat.Builder(this,LIVE).setSmallIcon(R.drawable.ic_learnex_notification).setContentTitle(CallApp.app.friendCall?CallApp.app.caller+" · 친구 통화":(CallApp.app.callBrandName.isEmpty()?"영어 선생님과 음성 수업":CallApp.app.callerDisplayName())).setContentText("양쪽 음성을 이 기기에 녹음 중").setOngoing(true).setContentIntent(activity("open")).addAction(0,"통화 종료",service("hangup")).build();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)startForeground(101,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE|ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);else startForeground(101,n);wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"EnglishCall:voice");wake.acquire(31*60*1000L);String id=CallApp.app.callId;savedCall = id;recordingAccountId=getSharedPreferences("call",MODE_PRIVATE).getString("accountId","");recordingTeacher=CallApp.app.caller;recordingFriend=CallApp.app.friendCall;recordingReviewRequested = !caller && !recordingFriend && id!=null && id.equals(CallApp.app.recordingReviewConsentCall);CallApp.app.recordingReviewConsentCall = null;OperationStatus reporter=new OperationStatus(this,id);operationStatus=reporter;displayStatus=reporter;connectedSince=0;operationConnection="connecting";rtc.execute(()->{
 // 150L*1024*1024 is 157,286,400 bytes. An initial sidecar with complete=false is written first,
 // so an interrupted call still leaves a marker, which finish() later overwrites.
 try{File dir=new File(getFilesDir(),"recordings");if(!dir.exists()&&!dir.mkdirs()) throw new IOException("녹음 폴더 생성 실패");if(dir.getUsableSpace()<150L*1024*1024) throw new IOException("녹음 저장 공간이 부족합니다 (150MB 필요)");try(FileWriter marker=new FileWriter(new File(dir,id+".wav.json"))){marker.write(new org.json.JSONObject().put("callId",id).put("accountId",recordingAccountId).put("teacherName",recordingTeacher).put("kind",recordingFriend?"friend":"lesson").put("date",System.currentTimeMillis()).put("complete",false).put("reason","녹음 진행 또는 중단됨").toString());}
 // The engine's signalling output is tagged with the callId and sent. Its state callback keeps
 // operationConnection in lowercase for the reporter and sets connectedSince only on the first
 // CONNECTED. For our own video dial, the camera turns on there only while
 // TeacherActivity.visible. The error callback signals recordingError and ends the call.
 engine=new VoiceEngine(this,ice,new File(dir,id+".wav"),j->{try{j.put("callId",id);send(j);}catch(Exception ignored){}},
  state->CallApp.app.main.post(()->{operationConnection=state.toLowerCase(Locale.ROOT);if("CONNECTED".equals(state)){CallApp.app.connected=true;if(connectedSince==0)connectedSince=System.currentTimeMillis();StudioConnectionService.active();if(caller&&teacherVideo&&TeacherActivity.visible)camera(true);CallApp.app.show("통화 중 · 양쪽 음성 녹음 중");}else if("DISCONNECTED".equals(state))CallApp.app.show("연결이 불안정합니다");}),
  ()->CallApp.app.main.post(()->{signal("recordingError");finish("녹음 또는 음성 연결 오류",true);}));
 // This is skipped if the call changed while the engine was being built. The caller creates the
 // offer, and the answering side sends "accept" so the other side offers. Video reads "recording",
 // or "error" when requested but not recording, or "off".
 CallApp.app.main.post(()->{if(!id.equals(CallApp.app.callId))return;reporter.start(()->operationConnection,()->CallApp.app.recordingVideo?"recording":(videoRequested()?"error":"off"));if(caller)rtc.execute(()->{if(engine!=null)engine.initiateOffer();});else signal("accept");});
 }catch(Exception e){CallApp.app.main.post(()->{CallApp.app.error=e.getMessage();signal("recordingError");finish("수업 준비 실패",true);});}});
 // 30*60*1000 is 1,800,000 ms. The cap fires only if the same call is still current.
 CallApp.app.main.postDelayed(()->{if(id.equals(CallApp.app.callId))finish("최대 통화 시간 30분 종료",true);},30*60*1000L);}
/**
 * friendCancel goes out only for a friend dial that has no callId yet, meaning no "ringing" has
 * arrived. The reporter is stopped once here because operationStatus is nulled, and review needs a
 * call that actually connected.
 */
void finish(String reason,boolean tell){if(finishing)return;if(tell&&friendOutgoing&&CallApp.app.callId==null)try{send(new JSONObject().put("type","friendCancel"));}catch(Exception ignored){}finishing=true;teacherPending=false;teacherRequest=null;friendOutgoing=false;teacherOutgoing=false;stopObserver(false);String id=CallApp.app.callId;if(tell&&id!=null)signal(CallApp.app.ringing?"reject":"end");OperationStatus reporter=operationStatus;operationStatus=null;if(reporter!=null){reporter.stop();reporter.report("closed","saving",videoRequested()?"saving":"off");}boolean hadVideo=videoRequested();boolean review=recordingReviewRequested && CallApp.app.connected;String reviewOwner=recordingAccountId;
 // A connected lesson with a known account is recorded as a completed lesson before the shared
 // fields are reset. The engine's close() is queued on rtc behind any engine work already queued.
 if(id!=null&&CallApp.app.connected&&!CallApp.app.friendCall&&recordingAccountId!=null&&!recordingAccountId.isEmpty())CallApp.app.completedHumanLesson=new CallApp.CompletedHumanLesson(id,recordingAccountId,reporter);recordingReviewRequested=false;CallApp.app.recordingReviewConsentCall=null;CallApp.app.callId=null;CallApp.app.callBrandName="";CallApp.app.callBrandLogo="";CallApp.app.friendCall=false;CallApp.app.ringing=false;CallApp.app.connected=false;CallApp.app.route="";getSystemService(NotificationManager.class).cancel(102);StudioConnectionService.ended();if(wake!=null&&wake.isHeld())wake.release();rtc.execute(()->{File w=null;boolean complete=false;long localSamples=0,remoteSamples=0;if(engine!=null){w=engine.recordingFile;complete=engine.close();localSamples=engine.recording.localSamples;remoteSamples=engine.recording.remoteSamples;engine=null;}
// Write the final metadata sidecar next to the recording.
if(w!=null)try{JSONObject marker=new JSONObject().put("callId",id).put("accountId",recordingAccountId).put("teacherName",recordingTeacher).put("kind",recordingFriend?"friend":"lesson").put("date",System.currentTimeMillis()).put("complete",complete).put("localSamples",localSamples).put("remoteSamples",remoteSamples).put("reason",reason);File markerFile=new File(w.getParentFile(),w.getName()+".json");try(FileWriter marker_out=new FileWriter(markerFile)){marker_out.write(marker.toString());}}catch(Exception ignored){}final File wav=w;
// A saved file goes to the reporter. With no engine, as when setup failed, the close reports an
// error, or "off" for video when none was requested.
if(reporter!=null)if(wav!=null)reporter.saved(wav,complete,hadVideo);else reporter.report("closed","error",hadVideo?"error":"off");
// Upload for review only when both sides were recorded completely.
if(review&&complete&&localSamples>0&&remoteSamples>0&&wav!=null)RecordingReviewClient.upload(this,reviewOwner,id,wav);
// The status shown is the reason, plus whether the recording was saved in full or in part when a
// file exists.
final String resultText=reason+(wav!=null?(complete?" · 양쪽 녹음 저장 완료":" · 부분 녹음 저장 (목록에서 확인)"):"");
// finishing is cleared only now, so a new dial or answer is refused until the recording is closed.
CallApp.app.main.post(()->{CallApp.app.show(resultText); finishing=false; if(!stopped)waitingNotification();});});}
public void camera(boolean enabled){
    if(CallApp.app.callId==null)return;
    // Refuse turning the camera on before the call is connected or
    // without camera permission.
    if(enabled&&(!CallApp.app.connected||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED))return;
// On Android 14+ the foreground type adds CAMERA only while sending video. The permission check
// above comes first, because declaring that type requires the permission.
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){Notification n=new NotificationCompat.Builder(this,LIVE).setSmallIcon(R.drawable.ic_learnex_notification).setContentTitle(CallApp.app.friendCall?CallApp.app.caller+" · 친구 통화":(CallApp.app.callBrandName.isEmpty()?"영어 선생님과 수업":CallApp.app.callerDisplayName())).setContentText(enabled?"카메라 송출 중 · 양쪽 음성 녹음 중":"음성 통화 · 양쪽 음성 녹음 중").setOngoing(true).setContentIntent(activity("open")).addAction(0,"통화 종료",service("hangup")).build();startForeground(101,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE|(enabled?ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA:0)|ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);}
rtc.execute(()->{if(engine!=null)engine.camera(enabled);});}
/**
 * These queue engine actions on the rtc thread and do nothing when no engine exists.
 */
public void switchCamera(){rtc.execute(()->{if(engine!=null)engine.switchCamera();});}
public void mute(){rtc.execute(()->{if(engine!=null)engine.mute();});}
public void speaker(boolean on){rtc.execute(()->{if(engine!=null)engine.speaker(on);});}
/**
 * stopped is set first so socket callbacks and pending reconnects stand down. finish runs before
 * the socket closes so its "end" can still go out. shutdown() still lets the cleanup tasks already
 * queued run.
 */
@Override public void onDestroy(){stopped=true;if(CallApp.app.service==this&&CallApp.app.callId!=null)finish("앱 수신 서비스 종료",true);if(socket!=null)socket.close(1000,"stop");socket=null;if(CallApp.app.service==this){CallApp.app.waiting=false;CallApp.app.service=null;}rtc.shutdown();super.onDestroy();}
/**
 * Returning null means clients cannot bind, so they reach the service through CallApp.app.service
 * instead.
 */
@Override public IBinder onBind(Intent i){return null;}}
