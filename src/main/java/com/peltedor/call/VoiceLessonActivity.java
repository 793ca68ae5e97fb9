/*
 * Runs a voice or chat lesson with an AI coach, or a speaking-level assessment, over a WebSocket,
 * and records both sides to a local WAV file. onCreate builds the setup and room views, and load
 * fetches the learning profile. requestStart then checks the profile, consent, a voice pass and
 * microphone permission before begin opens the audio devices and the socket. Server messages pass
 * through handle, which on "ready" creates the recording and starts the playback and microphone
 * threads in startAudio. The generation counter ties every callback and thread to one session, and
 * end is the one teardown path: it releases devices, finishes the recording on the io thread and
 * restores the UI.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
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
 * Activity state is shared across four threads: the main thread, the single io executor, OkHttp's
 * WebSocket callback thread, and the two audio threads. The flags read off the main thread are
 * therefore volatile.
 */
public class VoiceLessonActivity extends LearningActivity {
    SharedPreferences prefs;
    LinearLayout setup;
    /**
     * passGeneration is bumped whenever a running pass check must be ignored (a new check, pause,
     * destroy). passChecked is a one-shot ticket that lets the next requestStart get past the pass
     * check.
     */
    Spinner topic;CheckBox consent;Button start,textStart,mute,send,stop,resultButton;Button passWallet;boolean configured,checkingPass,passChecked,resumedForLesson,permissionPending,resumePermissionStart;int passGeneration;TextView consentHint,qualityHint;
    LessonRoomUi room; TextView status,transcript,feedback,timer,profile,topicHeading;EditText message;ScrollView captions;ImageView audioIndicator;
    /**
     * A read timeout of 0 disables read timeouts, so the long-lived lesson WebSocket is not
     * dropped during silences; checkPass derives its own client with 12-second limits.
     */
    final OkHttpClient http=new OkHttpClient.Builder().readTimeout(0,TimeUnit.MILLISECONDS).build();
    /**
     * One thread runs config loading, pass checks and end's release-and-save work in submission
     * order, so a save always finishes before a later queued task starts.
     */
    final ExecutorService io=Executors.newSingleThreadExecutor();
    final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Holds decoded AI audio chunks between the socket thread and the playback thread; with 512
     * slots full, handle ends the lesson rather than block or drop audio.
     */
    final ArrayBlockingQueue<byte[]> output=new ArrayBlockingQueue<>(512);
    WebSocket socket;AudioRecord capture;AudioTrack playback;AcousticEchoCanceler echo;AlertDialog passProblem;AudioFocusRequest focus;
    /**
     * generation is the session epoch: begin takes a fresh value and end increments it, so threads
     * and callbacks holding an older epoch stop or ignore their work.
     */
    File wav;long began;volatile boolean active=false,ready=false,muted=false,closing=false;volatile int generation=0;boolean historySaved,micMode;
    int previousMode,durationSeconds=900;
    /**
     * roomRefresh redraws the room every 500 ms; onResume starts it and onPause/onDestroy remove
     * it, so it only runs while the screen is in front.
     */
    boolean assessmentMode;QualityDiagnostics diagnostics;String sessionId,roomAudio="off";final Runnable roomRefresh=new Runnable(){public void run(){syncRoomUi();main.postDelayed(this,500);}};
    /**
     * Every 10 seconds while active, sends a ping and, once ready, redraws the elapsed timer; e.g.
     * 125 s elapsed with durationSeconds 900 shows "02:05 / 15:00".
     */
    final Runnable ticker=new Runnable(){public void run(){if(!active)return;wire("ping",null);if(ready){long s=(System.currentTimeMillis()-began)/1000;timer.setText(String.format(Locale.KOREA,"%02d:%02d / %d:00",s/60,s%60,durationSeconds/60));}main.postDelayed(this,10000);}};
    AudioManager audio;
    String learningProfileId;
    /**
     * Builds a plain text view in the screen's text colour with vertical padding; used for the
     * labels that the code later hides, moves or rewrites.
     */
    TextView label(String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(Color.rgb(45,35,65));view.setPadding(0,12,0,12);return view;}
    /**
     * Creates a non-capitalised button, adds it to parent immediately and wires the click to
     * action, so callers only keep the returned view when they need to toggle it.
     */
    Button button(LinearLayout parent,String text,Runnable action){Button created=new Button(this);created.setText(text);created.setAllCaps(false);parent.addView(created);created.setOnClickListener(new View.OnClickListener(){public void onClick(View ignored){action.run();}});return created;}
    /**
     * Reads the assessment extra first, because nearly every view below is built or hidden
     * differently in assessment mode.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);prefs=getSharedPreferences("call",MODE_PRIVATE);assessmentMode=getIntent().getBooleanExtra("assessment",false);audio=getSystemService(AudioManager.class);
        room=new LessonRoomUi(this,assessmentMode?"말하기 수준 진단":"음성 AI 코치",assessmentMode);room.attach();setup=room.prepare;status=room.status;timer=room.timer;
        setup.addView(StudentUi.text(this,assessmentMode?"말하기 시작 수준을 찾아요":"목소리로 가볍게 시작해요",23,true));
        // The toggle switches the profile text between 3 and 100 visible lines; load sets 6 lines
        // for goal launches, which this toggle then treats as collapsed.
        profile=label("학습 프로필을 확인하고 있어요.",14);profile.setMaxLines(3);profile.setEllipsize(TextUtils.TruncateAt.END);setup.addView(profile);StudentUi.button(setup,"학습 프로필 자세히",false,()->profile.setMaxLines(profile.getMaxLines()==3?100:3));
        topicHeading=label("오늘의 주제",13);setup.addView(topicHeading);
        // The spinner's three entries are positional: begin maps index 0, 1, 2 to "daily",
        // "travel", "work", so the order here must match that array.
        topic=new Spinner(this);topic.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"일상 이야기","여행 영어","비즈니스 영어"}));setup.addView(topic);
        consent=new CheckBox(this);consent.setText("양쪽 음성을 이 휴대폰에 녹음합니다.");consent.setTextSize(14);setup.addView(consent);
        consentHint=label("녹음 안내에 체크한 뒤 시작해주세요.",14);consentHint.setTextColor(0xFF9C3636);consentHint.setVisibility(View.GONE);consentHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);setup.addView(consentHint);
        consent.setOnCheckedChangeListener((v,checked)->{if(checked){consent.setError(null);consentHint.setVisibility(View.GONE);}});
        TextView note=label("마이크는 시작할 때 허용해요. 카메라는 사용하지 않아요. 음성은 AI 응답을 위해 전송되며 녹음 파일은 이 기기에 보관됩니다.",12);setup.addView(note);
        // Both start buttons go through requestStart; true means microphone mode and false means
        // chat-only, which later decides whether capture is created at all.
        start=StudentUi.button(setup,assessmentMode?"말하기 진단 시작 ↗":"음성 수업 시작 ↗",true,()->requestStart(true));
        textStart=StudentUi.button(setup,"채팅으로 시작",false,()->requestStart(false));
        // Only reachable after a failed pass check makes it visible, and ignored while a lesson
        // runs, is closing, or a check is in flight.
        passWallet=StudentUi.button(setup,"내 수강권 확인",false,()->{if(active||closing||checkingPass)return;startActivity(new Intent(this,EntitlementsActivity.class));});passWallet.setVisibility(View.GONE);
        room.conversation.addView(StudentUi.text(this,"우리의 대화",18,true));captions=new ScrollView(this);transcript=label("",16);captions.addView(transcript);room.conversation.addView(captions,new LinearLayout.LayoutParams(MATCH_PARENT,StudentUi.dp(this,180)));room.followTranscript(transcript,captions);
        feedback=label("",14);room.conversation.addView(feedback);message=new EditText(this);message.setHint("영어 또는 한국어로 입력하세요");message.setMaxLines(3);message.setTextSize(15);room.conversation.addView(message);
        // Sending text first calls interrupt so the AI stops speaking, and caps the message at
        // 2000 characters; nothing is sent before the session reports ready or when the trimmed
        // text is empty.
        send=StudentUi.button(room.conversation,"보내기 ↗",false,()->{String text=message.getText().toString().trim();if(ready&&!text.isEmpty()){interrupt();wire("text",text.substring(0,Math.min(2000,text.length())));message.setText("");}});send.setEnabled(false);
        // Muting only sends a "muted" notice when turning the mic off; the capture thread keeps
        // reading and recording while muted but stops streaming audio to the server.
        mute=button(room.extras,"마이크 끄기",()->{muted=!muted;if(muted)wire("muted",null);syncRoomUi();});stop=button(room.extras,"수업 종료",()->room.confirmEnd(()->end("수업을 마쳤어요. 수업 내역에서 다시 들어보세요.",true)));
        room.control(mute,false);
        Button noCamera=button(room.extras,"카메라 없음\n음성 전용",()->{});
        if(assessmentMode){room.control(noCamera,false);noCamera.setEnabled(false);}
        room.control(stop,true);mute.setEnabled(false);stop.setEnabled(false);
        // Choice of destination after a lesson: assessments open the assessment result, sessions
        // with history off go back to MainActivity with the recording id, and others open the
        // lesson result. Nothing happens while a lesson is running or saving, or before any
        // session id exists.
        resultButton=StudentUi.button(room.results,"이번 수업 결과 · 녹음 확인",true,()->{if(!active&&!closing&&sessionId!=null){Intent intent=assessmentMode?new Intent(this,AssessmentActivity.class).putExtra("assessmentId",sessionId):!historySaved?new Intent(this,MainActivity.class).putExtra("recordingId",sessionId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP):new Intent(this,LessonResultActivity.class).putExtra("lessonId",sessionId);startActivity(intent);}});resultButton.setVisibility(View.GONE);
        qualityHint=label("녹음 파일은 이 휴대폰에 보관됩니다.",12);if(assessmentMode)room.details.addView(qualityHint);
        if(assessmentMode)StudentUi.button(room.extras,"학생 프로필 · 수업 내역",false,()->{if(active||closing){show("수업 종료와 저장을 마친 뒤 이동해주세요.");return;}startActivity(new Intent(this,StudentAccountActivity.class));finish();});
        // Assessment mode hides every chat and topic control, so assessments are voice-only; the
        // other branch restyles the room for regular lessons.
        if(assessmentMode){textStart.setVisibility(View.GONE);topic.setVisibility(View.GONE);message.setVisibility(View.GONE);send.setVisibility(View.GONE);}
        else styleVoiceRoom();
        syncRoomUi();load();}
    /**
     * Restyles the regular lesson room into a chat layout: captions and feedback share one
     * scrolling column, the message box and send button share one row, and both start buttons sit
     * side by side.
     */
    void styleVoiceRoom(){
        ((View)room.audioStatus.getParent()).setVisibility(View.GONE);audioIndicator=room.recordingIndicator();
        // The quality hint moves from the details panel into root, just above the scroll view, so
        // save or connection warnings stay visible during a session.
        qualityHint.setText("");qualityHint.setPadding(room.dp(20),0,room.dp(20),room.dp(8));qualityHint.setVisibility(View.GONE);qualityHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);room.root.addView(qualityHint,room.root.indexOfChild(room.scroll));
        room.conversation.setPadding(room.dp(12),room.dp(8),room.dp(12),room.dp(8));LinearLayout column=StudentUi.column(this);captions.removeView(transcript);captions.addView(column);column.addView(transcript);
        LessonRoomUi.move(feedback,column);LinearLayout composer=new LinearLayout(this);composer.setGravity(Gravity.CENTER_VERTICAL);room.conversation.addView(composer,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        message.setHint("메시지 입력");message.setMaxLines(2);LessonRoomUi.move(message,composer);message.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));LessonRoomUi.move(send,composer);send.setText("보내기");send.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));send.setMinimumHeight(room.dp(48));send.setMinHeight(room.dp(48));send.setPadding(room.dp(12),0,room.dp(12),0);
        // The container is inserted at start's old index before the buttons move, so the pair
        // keeps start's position in the setup column.
        LinearLayout starts=new LinearLayout(this);setup.addView(starts,setup.indexOfChild(start));for(Button button:new Button[]{start,textStart}){LessonRoomUi.move(button,starts);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);if(button==textStart)params.setMarginStart(room.dp(8));button.setLayoutParams(params);button.setMinWidth(0);button.setMinimumWidth(0);button.setPadding(room.dp(6),room.dp(8),room.dp(6),room.dp(8));}
        room.body.removeView(room.results);room.body.addView(room.results,0);
        // todayButton is only created here, so it stays null in assessment mode.
        todayButton=StudentUi.button(room.results,"오늘의 학습으로 돌아가기",false,()->{if(active||closing)return;startActivity(new Intent(this,MainActivity.class).setAction(MainActivity.ACTION_OPEN_TODAY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish();});
    }
    Button todayButton;
    /**
     * Re-applies the room state from the current flags and can run repeatedly. During a session
     * the conversation is moved under root above the controls with weight 1 so it fills the
     * screen; afterwards it returns to the end of body at natural height, with captions limited to
     * 112 dp. The move only happens when the parent actually differs. Recording state comes from
     * diagnostics if present, otherwise "saving" while closing, otherwise roomAudio.
     */
    void syncRoomUi(){if(room==null)return;room.phase(active,closing);if(ready){long s=(System.currentTimeMillis()-began)/1000;timer.setText(String.format(Locale.KOREA,"%02d:%02d / %d:00",s/60,s%60,durationSeconds/60));}mute.setText(!micMode?"채팅 참여 중":muted?"마이크 켜기":"마이크 끄기");stop.setEnabled(active&&!closing);String state=diagnostics!=null?diagnostics.audio:closing?"saving":roomAudio;boolean session=active||closing;if(assessmentMode)room.recording(state,"off");else{room.showRecordingIndicator(audioIndicator,state,false);room.scroll.setVisibility(session?View.GONE:View.VISIBLE);LinearLayout parent=session?room.root:room.body;if(room.conversation.getParent()!=parent){((LinearLayout)room.conversation.getParent()).removeView(room.conversation);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,session?0:WRAP_CONTENT,session?1:0);params.setMargins(room.dp(session?20:0),room.dp(8),room.dp(session?20:0),room.dp(8));parent.addView(room.conversation,session?room.root.indexOfChild(room.controls):room.body.getChildCount(),params);
            captions.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,session?0:room.dp(112),session?1:0));}}
        // Results show only between sessions and only after end has made the result button visible
        // for a session that got an id.
        room.results.setVisibility(!session&&resultButton.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
        // Outside a session, the conversation stays hidden until some transcript exists.
        room.conversation.setVisibility(session||transcript.length()>0?View.VISIBLE:View.GONE);}
    /**
     * Save failures stay visible at any time, while connection, network and quiet-mic warnings
     * show only during an active lesson; any other code hides the hint. The text is only replaced
     * when it changes, which avoids repeated live-region announcements.
     */
    void showQualityIssue(String code,String message){boolean audioIssue=code.equals("save_failed")||code.equals("save_partial")||active&&(code.equals("connection_lost")||code.equals("network_degraded")||code.equals("mic_quiet"));qualityHint.setVisibility(audioIssue?View.VISIBLE:View.GONE);if(audioIssue&&!message.contentEquals(qualityHint.getText()))qualityHint.setText(message);}
    /**
     * resumePermissionStart is set when microphone permission was granted while paused; the retry
     * is posted so it runs after resume finishes.
     */
    @Override public void onResume(){super.onResume();resumedForLesson=true;if(resumePermissionStart){resumePermissionStart=false;main.post(()->requestStart(true));}main.removeCallbacks(roomRefresh);main.post(roomRefresh);}
    /**
     * Back is blocked while a recording is still saving, and during a lesson it asks for
     * confirmation and then ends with a stop notice to the server.
     */
    @Override public void onBackPressed(){if(closing){show("녹음 저장을 기다려주세요.");return;}if(active){room.confirmEnd(()->end("수업을 마쳤어요.",true));return;}super.onBackPressed();}
    /**
     * Posts to the main thread so it can be called from io, socket and audio threads.
     */
    void show(String text){main.post(()->setStatus(text));}
    void setStatus(String text){status.setText(text);status.setVisibility(text==null||text.isEmpty()?View.GONE:View.VISIBLE);}
    /**
     * Start stays disabled until the config arrives; passControls then enables it only when the
     * server reports the service available and a profile id is known. Without a stored account
     * session no request is made. Any failure, including a non-success status, shows the exception
     * message.
     */
    void load(){start.setEnabled(false);textStart.setEnabled(false);if(prefs.getString("accountSession","").isEmpty()){start.setEnabled(false);textStart.setEnabled(false);show("학생 계정으로 로그인한 뒤 시작해주세요.");return;}io.execute(()->{try{Request req=new Request.Builder().url(prefs.getString("server","")+"/api/voice/config").header("Authorization","Bearer "+prefs.getString("accountSession","")).build();try(Response r=http.newCall(req).execute()){if(!r.isSuccessful())throw new IOException("학생 로그인 상태를 확인해주세요.");JSONObject c=new JSONObject(r.body().string());JSONObject p=c.getJSONObject("profile");main.post(()->{learningProfileId=p.optString("id");configured=c.optBoolean("available");passControls();profile.setText(p.optString("language_label",p.optString("language","en"))+" · "+p.optString("name")+" · "+p.optString("level")+"\n"+p.optString("goal")+"\n다음 연습: "+p.optString("practice_topic")+"\n이전 AI 수업 "+c.optInt("rememberedLessons")+"회 · "+(p.optBoolean("history_enabled")?"대화 기록 켜짐":"대화 기록 꺼짐"));
                    // A goal launch is refused when the goal was saved under a different learning
                    // profile from the one the server now returns; requestStart checks it again.
                    if(getIntent().hasExtra("goalId")){topic.setVisibility(View.GONE);topicHeading.setVisibility(View.GONE);profile.setMaxLines(6);profile.setText(p.optString("language_label")+" · "+p.optString("level")+"\n이번 목표: "+getIntent().getStringExtra("goalTitle"));if(!learningProfileId.equals(getIntent().getStringExtra("goalProfileId"))){start.setEnabled(false);textStart.setEnabled(false);show("학습 언어가 변경됐어요. 저장한 목표에서 다시 수업을 준비해주세요.");return;}}if(!c.optBoolean("available")){start.setEnabled(false);textStart.setEnabled(false);show("Gemini 서비스 연결 설정이 필요합니다.");}});}}catch(Exception e){show(e.getMessage());}});}
    /**
     * Each guard returns early with a message. When the pass check passes it calls back here with
     * passChecked set, and the permission result also calls back here, so the function must stay
     * safe to re-enter from the top.
     */
    void requestStart(boolean mic){
        // Ignores taps while paused, during a lesson or save, during a pass check, or while the
        // pass-problem dialog is open.
        if(!resumedForLesson||active||closing||checkingPass||(passProblem!=null&&passProblem.isShowing()))return;
        if(learningProfileId==null){show("학습 프로필을 먼저 불러와주세요.");return;}
        if(getIntent().hasExtra("goalId")&&!learningProfileId.equals(getIntent().getStringExtra("goalProfileId"))){show("학습 언어가 변경됐어요. 저장한 목표에서 다시 수업을 준비해주세요.");return;}
        if(assessmentMode&&(!mic||!getIntent().getBooleanExtra("assessmentConsent",false))){show("말하기 진단 안내에서 동의한 뒤 마이크로 참여해주세요.");return;}
        // Refuses while another call or AI session is running elsewhere in the app.
        if(CallApp.app.callId!=null||CallApp.app.aiBusy()){show("진행 중인 수업을 먼저 종료해주세요.");return;}
        // An unchecked consent box marks the box, reveals the hint, scrolls it into view and shows
        // both a status line and a toast.
        if(!consent.isChecked()){consent.setError("녹음 안내를 확인해주세요.");consentHint.setVisibility(View.VISIBLE);consent.requestFocus();consentHint.requestRectangleOnScreen(new Rect(0,0,consentHint.getWidth(),consentHint.getHeight()),false);show("녹음 안내에 체크하면 수업을 시작할 수 있어요.");Toast.makeText(this,"녹음 안내에 체크한 뒤 시작해주세요.",Toast.LENGTH_SHORT).show();return;}
        // Assessments skip the pass check; regular lessons run checkPass, which returns here on
        // success.
        if(!assessmentMode&&!passChecked){checkPass(mic);return;}
        micMode=mic;
        // Request code 202 is matched in onRequestPermissionsResult; permissionPending keeps the
        // system dialog's pause from ending anything or cancelling the pass result.
        if(mic&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){permissionPending=true;requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},202);return;}
        begin();
    }
    /**
     * On a grant while resumed the start is retried at once, otherwise it is deferred to onResume;
     * a denial only shows a hint, and chat start remains possible.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){super.onRequestPermissionsResult(code,permissions,grants);if(code==202){permissionPending=false;if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED){if(resumedForLesson)requestStart(true);else resumePermissionStart=true;}else show("마이크 권한을 허용하거나 채팅으로 시작해주세요.");}}
    /**
     * Recomputes both start buttons from config, profile, session and pass-check state, and shows
     * a checking label while a pass check runs.
     */
    void passControls(){start.setText(checkingPass?"수강권 확인 중…":assessmentMode?"말하기 진단 시작 ↗":"음성 수업 시작 ↗");start.setEnabled(configured&&learningProfileId!=null&&!active&&!closing&&!checkingPass);textStart.setEnabled(configured&&learningProfileId!=null&&!active&&!closing&&!checkingPass);}
    /**
     * Snapshots account, token and server, then fetches entitlements off the main thread and looks
     * for a product of kind "voice". It is allowed when remaining is above 0; a missing product or
     * failed request gives a generic error. The result is dropped if a newer check started, the
     * activity paused or finished, or any snapshot value changed. Otherwise failure opens a dialog
     * linking to the pass wallet, and success re-enters requestStart.
     */
    void checkPass(boolean mic){String accountId=prefs.getString("accountId",""),token=prefs.getString("accountSession",""),server=prefs.getString("server","");int generation=++passGeneration;checkingPass=true;passChecked=false;passWallet.setVisibility(View.GONE);passControls();show("수강권을 확인하고 있어요.");io.execute(()->{boolean allowed=false;String error=null;try(Response response=http.newBuilder().callTimeout(12,TimeUnit.SECONDS).readTimeout(12,TimeUnit.SECONDS).build().newCall(new Request.Builder().url(server+"/api/entitlements").header("Authorization","Bearer "+token).build()).execute()){if(!response.isSuccessful())throw new IOException();JSONArray products=new JSONObject(response.body().string()).optJSONArray("products");JSONObject voice=null;for(int index=0;products!=null&&index<products.length();index++)if("voice".equals(products.getJSONObject(index).optString("kind")))voice=products.getJSONObject(index);if(voice==null)throw new IOException();allowed=voice.optInt("remaining")>0;if(!allowed)error=voice.optInt("paymentHeld")>0?"결제·환불 확인 중인 수강권이 있어요. 내 수강권에서 확인해주세요.":"음성 AI 수강권이 없어요. 내 수강권에서 잔여 횟수와 유효기간을 확인해주세요.";}catch(Exception ignored){error="수강권을 확인하지 못했어요. 연결을 확인한 뒤 다시 시도해주세요.";}boolean passed=allowed;String message=error;main.post(()->{if(generation!=passGeneration||isFinishing()||isDestroyed()||!resumedForLesson||!accountId.equals(prefs.getString("accountId",""))||!token.equals(prefs.getString("accountSession",""))||!server.equals(prefs.getString("server","")))return;checkingPass=false;passChecked=passed;passControls();if(!passed){setStatus(message);passWallet.setVisibility(View.VISIBLE);passProblem=new AlertDialog.Builder(this).setTitle("음성 수업을 시작할 수 없어요").setMessage(message).setNegativeButton("닫기",null).setPositiveButton("내 수강권 확인",(dialog,id)->startActivity(new Intent(this,EntitlementsActivity.class))).create();passProblem.setOnDismissListener(dialog->passProblem=null);passProblem.show();return;}requestStart(mic);});});}
    /**
     * Resets per-session state and takes a new epoch before any device or socket work, so
     * callbacks from a previous session are already stale. passChecked is consumed here, so the
     * next lesson needs a fresh check.
     */
    void begin(){passChecked=false;passWallet.setVisibility(View.GONE);diagnostics=null;if(!assessmentMode)showQualityIssue("none","");resultButton.setVisibility(View.GONE);active=true;roomAudio="off";syncRoomUi();CallApp.app.aiVoiceActive=true;int epoch=++generation;ready=false;muted=false;sessionId=null;wav=null;transcript.setText("");feedback.setText("");start.setEnabled(false);textStart.setEnabled(false);stop.setEnabled(true);topic.setEnabled(false);consent.setEnabled(false);show("내 학습 기록으로 수업을 준비하고 있어요.");
        // Any audio-focus loss (negative change) ends the lesson. On API 31+ the first wired, USB
        // or Bluetooth SCO headset in the device list is used, else the built-in speaker; older
        // versions just turn on speakerphone. previousMode is saved so end can restore it.
        try{previousMode=audio.getMode();AudioAttributes attrs=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).setOnAudioFocusChangeListener(change->{if(change<0)end("다른 통화가 시작되어 수업을 종료했습니다.",true);},main).build();if(audio.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)throw new IOException("오디오를 사용 중인 다른 앱을 확인해주세요.");audio.setMode(AudioManager.MODE_IN_COMMUNICATION);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){List<AudioDeviceInfo> devices=audio.getAvailableCommunicationDevices();AudioDeviceInfo chosen=null;for(AudioDeviceInfo item:devices){if(item.getType()==AudioDeviceInfo.TYPE_BLUETOOTH_SCO||item.getType()==AudioDeviceInfo.TYPE_WIRED_HEADSET||item.getType()==AudioDeviceInfo.TYPE_USB_HEADSET){chosen=item;break;}}if(chosen==null)for(AudioDeviceInfo item:devices)if(item.getType()==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER){chosen=item;break;}if(chosen!=null)audio.setCommunicationDevice(chosen);}else audio.setSpeakerphoneOn(true);
            // AI audio plays as 24 kHz mono 16-bit PCM with at least 4800 bytes of buffer (100 ms
            // at 48000 bytes/s). The microphone records 16 kHz mono with at least 6400 bytes (200
            // ms). Capture and echo cancelling are created only in mic mode.
            playback=new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(24000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(Math.max(4800,AudioTrack.getMinBufferSize(24000,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT))).setTransferMode(AudioTrack.MODE_STREAM).build();playback.play();if(micMode){capture=new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,16000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,Math.max(6400,AudioRecord.getMinBufferSize(16000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT)));if(capture.getState()!=AudioRecord.STATE_INITIALIZED)throw new IOException("마이크를 준비하지 못했습니다.");if(AcousticEchoCanceler.isAvailable()){echo=AcousticEchoCanceler.create(capture.getAudioSessionId());if(echo!=null)echo.setEnabled(true);}}
            // Only https or loopback http bases are accepted, and the leading "http" becomes "ws",
            // so https maps to wss. On open, a "start" message carries profile, topic, and any
            // goal, prescription or assessment fields. It is sent only if this epoch is still
            // active, otherwise the socket is closed.
            String base=prefs.getString("server","");if(!base.startsWith("https://")&&!base.startsWith("http://127.0.0.1:")&&!base.startsWith("http://localhost:"))throw new IOException("HTTPS 서버 주소를 확인해주세요.");Request req=new Request.Builder().url(base.replaceFirst("^http","ws")+"/voice/lesson").header("Authorization","Bearer "+prefs.getString("accountSession","")).build();socket=http.newWebSocket(req,new WebSocketListener(){public void onOpen(WebSocket ws,Response r){if(!active||generation!=epoch){ws.close(1000,"Cancelled");return;}try{JSONObject startMessage=new JSONObject().put("type","start").put("profileId",learningProfileId).put("topic",new String[]{"daily","travel","work"}[topic.getSelectedItemPosition()]);if(getIntent().hasExtra("goalId"))startMessage.put("goalId",getIntent().getStringExtra("goalId")).put("goalVersion",getIntent().getIntExtra("goalVersion",-1)).put("goalVariant",getIntent().getStringExtra("goalVariant"));if(getIntent().hasExtra("prescriptionId")&&!assessmentMode)startMessage.put("prescriptionId",getIntent().getStringExtra("prescriptionId"));if(assessmentMode)startMessage.put("mode","assessment").put("assessmentConsent",true);ws.send(startMessage.toString());
            }catch(Exception ignored){end("수업 준비 실패",false);}}
            // Messages from an outdated epoch are ignored; a message that fails to parse or handle
            // ends the lesson with a stop notice.
            public void onMessage(WebSocket ws,String text){if(active&&generation==epoch)try{handle(new JSONObject(text),epoch);}catch(Exception e){end("AI 응답 처리 실패",true);}}
            public void onFailure(WebSocket ws,Throwable t,Response r){if(active&&generation==epoch)end("AI 연결에 실패했습니다. 로그인과 서버 설정을 확인해주세요.",false);}
            public void onClosed(WebSocket ws,int code,String reason){if(active&&generation==epoch)end("AI 연결이 종료됐어요. 다음 수업에서 기록을 이어갑니다.",false);}});
            // If "ready" has not arrived within 30 seconds for this epoch, the lesson ends.
            main.postDelayed(()->{if(active&&generation==epoch&&!ready)end("연결 시간이 초과되었습니다.",true);},30000);
        }catch(Exception e){end(e.getMessage(),true);}}
    /**
     * Synchronized with end's state flip, so a message is either handled fully for a live epoch or
     * not at all. On "ready" the session id must be 36 hex-or-dash characters before it names the
     * WAV file. At least 100 MiB (104,857,600 bytes) must be free, and audio threads start only
     * after metadata is written. Audio chunks are queued for playback, pong round-trip times are
     * clamped to 0–60000 ms, and "error"/"ended" end without a stop notice.
     */
    synchronized void handle(JSONObject m,int epoch)throws Exception{if(!active||generation!=epoch)return;String type=m.optString("type");if("ready".equals(type)){durationSeconds=m.optInt("duration",900);historySaved=m.optBoolean("historyEnabled");sessionId=m.getString("sessionId");if(!sessionId.matches("[a-fA-F0-9-]{36}"))throw new IOException("Invalid session");if(!assessmentMode){diagnostics=new QualityDiagnostics(this,sessionId);diagnostics.webSocket=socket;QualityDiagnostics current=diagnostics;diagnostics.issueHint=(code,message)->{if(!isDestroyed()&&diagnostics==current)showQualityIssue(code,message);};diagnostics.set("connected","recording","off");diagnostics.mic=micMode?"active":"off";}File dir=new File(getFilesDir(),"recordings");dir.mkdirs();if(dir.getUsableSpace()<100L*1024*1024)throw new IOException("녹음 저장 공간이 부족합니다.");wav=new File(dir,sessionId+".wav");roomAudio="recording";recording=new DualRecorder(wav,()->end("녹음 저장 오류로 수업을 종료합니다.",true));writeMeta(false);began=System.currentTimeMillis();ready=true;main.post(()->{send.setEnabled(true);mute.setEnabled(micMode);setStatus(assessmentMode?"편하게 말씀하세요. AI가 듣고 있어요.":"");});main.post(ticker);startAudio(epoch);}else if("audio".equals(type)){byte[] bytes=Base64.decode(m.getString("data"),Base64.DEFAULT);if(!output.offer(bytes))end("음성 재생이 지연되어 수업을 종료했습니다.",true);}else if("interrupted".equals(type))interrupt();else if("transcript".equals(type)){String line=(m.optString("role").equals("user")?"나: ":"AI: ")+m.optString("text");main.post(()->transcript.append(line+"\n"));}else if("feedback".equals(type)){String line=m.optString("original")+" → "+m.optString("improved")+"\n"+m.optString("explanation");main.post(()->feedback.append(line+"\n"));}else if("qualityPong".equals(type)){if(diagnostics!=null)diagnostics.rtt=Math.min(60000,Math.max(0,System.currentTimeMillis()-m.optLong("at")));}else if("status".equals(type))show(m.optString("message"));else if("error".equals(type)){if(diagnostics!=null){diagnostics.connection="failed";diagnostics.report("connection_lost");}end(m.optString("message"),false);}else if("ended".equals(type))end(m.optString("message"),false);}
    /**
     * audioRevision is bumped by interrupt so the playback thread drops the rest of the chunk it
     * is writing.
     */
    DualRecorder recording;volatile int audioRevision=0;
    /**
     * Copies the devices and recorder into locals, because end nulls the fields while these
     * threads may still be running. Playback writes up to 960 bytes (20 ms at 24 kHz) per blocking
     * write and logs exactly what was written on track 1. Capture reads 3200-byte blocks (100 ms
     * at 16 kHz) into track 0, including muted audio flagged as muted, and streams only unmuted
     * audio. A failed send or device error ends the lesson only if the epoch is still current.
     */
    void startAudio(int epoch){AudioTrack track=playback;AudioRecord rec=capture;DualRecorder writer=recording;new Thread(()->{try{while(active&&generation==epoch){byte[] chunk=output.poll(200,TimeUnit.MILLISECONDS);if(chunk==null)continue;int revision=audioRevision;for(int offset=0;offset<chunk.length&&active&&generation==epoch&&revision==audioRevision;){int count=Math.min(960,chunk.length-offset);int written=track.write(chunk,offset,count,AudioTrack.WRITE_BLOCKING);if(written<0)throw new IOException("Audio output");if(written==0)break;writer.offer(1,Arrays.copyOfRange(chunk,offset,offset+written),24000,1,false);offset+=written;}}}catch(Exception e){if(active&&generation==epoch)end("음성 출력 장치를 확인해주세요.",true);}},"ai-playback").start();if(rec!=null)new Thread(()->{try{rec.startRecording();byte[] buffer=new byte[3200];while(active&&generation==epoch){int read=rec.read(buffer,0,buffer.length);if(read<0)throw new IOException("Audio input");if(read>0){byte[] pcm=Arrays.copyOf(buffer,read);if(diagnostics!=null)diagnostics.pcm(pcm,read,muted,micMode);writer.offer(0,pcm,16000,1,muted);if(!muted){JSONObject msg=new JSONObject().put("type","audio").put("data",Base64.encodeToString(pcm,Base64.NO_WRAP));if(!socket.send(msg.toString()))throw new IOException("Connection");}}}}catch(Exception e){if(active&&generation==epoch)end("마이크 또는 연결을 확인해주세요.",true);}},"ai-microphone").start();}
    /**
     * Clears queued chunks, then pause-flush-play empties the track's own buffer while keeping it
     * ready for the next reply.
     */
    void interrupt(){audioRevision++;output.clear();try{AudioTrack track=playback;if(track!=null){track.pause();track.flush();track.play();}}catch(Exception ignored){}}
    /**
     * Errors are swallowed and nothing is sent before a socket exists, so callers can use it
     * freely, including during teardown.
     */
    void wire(String type,String text){try{JSONObject msg=new JSONObject().put("type",type);if(text!=null)msg.put("text",text);if(socket!=null)socket.send(msg.toString());}catch(Exception ignored){}}
    /**
     * Writes the sidecar "<session>.wav.json" next to the recording; handle writes it with
     * complete=false and end rewrites it with the final result.
     */
    void writeMeta(boolean complete)throws Exception{if(wav==null)return;JSONObject meta=new JSONObject().put("accountId",prefs.getString("accountId","")).put("callId",sessionId).put("teacherType","voice").put("complete",complete);try(FileWriter out=new FileWriter(wav.getPath()+".json")){out.write(meta.toString());}}
    /**
     * Only the first caller gets past the synchronized flip, so concurrent ends from socket, audio
     * and main threads run teardown once. Incrementing generation stops the audio loops and stales
     * pending callbacks. Devices are stopped here at once, but release and save wait for the io
     * thread.
     */
    void end(String reason,boolean notify){synchronized(this){if(!active)return;active=false;closing=true;generation++;ready=false;}if(diagnostics!=null){diagnostics.stop();diagnostics.set("closed","saving","off");diagnostics.report(null);}if(notify)wire("stop",null);if(socket!=null)socket.close(1000,"Lesson ended");main.removeCallbacks(ticker);output.clear();AudioRecord rec=capture;capture=null;AudioTrack track=playback;playback=null;DualRecorder writer=recording;recording=null;if(rec!=null)try{rec.stop();}catch(Exception ignored){}if(track!=null)try{track.pause();track.flush();}catch(Exception ignored){}
        // A recording counts as saved only if the writer closes successfully. Otherwise a file
        // longer than 44 bytes (a canonical PCM WAV header) is marked partial, and anything else
        // is marked error. The finally block always restores routing, audio mode and focus, clears
        // the app-wide AI flag and closing, then re-enables the setup controls on the main thread.
        io.execute(()->{try{if(rec!=null)rec.release();if(track!=null)track.release();if(echo!=null){echo.release();echo=null;}boolean complete=writer!=null&&writer.close(micMode);roomAudio=complete?"saved":wav!=null&&wav.length()>44?"partial":"error";if(writer!=null)writeMeta(complete);if(diagnostics!=null)diagnostics.finish(wav,complete,false);show(reason);}catch(Exception e){if(diagnostics!=null){diagnostics.set("closed","error","off");diagnostics.report("save_failed");}roomAudio="error";show("녹음 저장 상태를 수업 내역에서 확인해주세요.");}finally{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)audio.clearCommunicationDevice();else audio.setSpeakerphoneOn(false);audio.setMode(previousMode);if(focus!=null)audio.abandonAudioFocusRequest(focus);CallApp.app.aiVoiceActive=false;closing=false;main.post(()->{start.setEnabled(true);textStart.setEnabled(true);stop.setEnabled(false);mute.setEnabled(false);send.setEnabled(false);topic.setEnabled(true);consent.setEnabled(true);resultButton.setText(assessmentMode?"진단 결과 확인 · 수준 선택":historySaved?"이번 수업 결과 · 녹음 확인":"이번 수업 녹음 듣기 · 대화 저장 꺼짐");resultButton.setVisibility(sessionId==null?View.GONE:View.VISIBLE);syncRoomUi();if(!assessmentMode&&sessionId!=null)room.scroll.post(()->room.scroll.scrollTo(0,0));});}});}
    /**
     * A pending permission dialog also pauses the activity, so in that case neither the pass
     * result nor the running lesson is discarded. Otherwise leaving the screen cancels any pass
     * check and ends the lesson.
     */
    @Override public void onPause(){resumedForLesson=false;if(passProblem!=null){passProblem.dismiss();passProblem=null;}if(!permissionPending){passGeneration++;checkingPass=false;passChecked=false;passControls();}main.removeCallbacks(roomRefresh);if(active&&!permissionPending)end("화면을 떠나 수업을 종료했습니다. 다음 수업에서 이어가세요.",true);super.onPause();}
    /**
     * Invalidates pending pass checks and deferred starts and ends any lesson before stopping the
     * executor; tasks end already queued are still run by the shutdown.
     */
    @Override public void onDestroy(){passGeneration++;resumePermissionStart=false;main.removeCallbacks(roomRefresh);if(active)end("수업이 종료되었습니다.",true);io.shutdown();super.onDestroy();}
}
