/*
 * Runs a friend-calling screen for a student account, using the account id, session and server
 * stored in the "call" preferences. With no account it shows only a login button; otherwise it
 * builds the consent boxes, a receiving switch and a friend list from the server. Every server
 * call goes through request, which runs one OkHttp call at a time on a background thread, guarded
 * by busy, and returns to the UI thread. A GET replaces data and redraws through render, while a
 * POST runs a follow-up that usually calls load. current() discards replies that arrive after the
 * account, the server or the activity has changed.
 */
package com.peltedor.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActivity extends Activity {
    /**
     * A single worker thread runs requests one after another; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    StudyPageUi page; LinearLayout rows; TextView message; CheckBox receiving, consent, video; EditText code;
    /**
     * data holds the last successful GET /api/friends reply. It stays null until the first load
     * and is used to put the receiving box back to the server's value.
     */
    String owner, session, base; JSONObject data;
    // Set while any server request is in flight; further requests are dropped until it finishes.
    boolean busy;
    /**
     * Set in onDestroy and checked by current(), so callbacks that run after destroy don't touch
     * views.
     */
    boolean destroyed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences preferences = getSharedPreferences("call", MODE_PRIVATE);
        // Missing keys read as empty strings, which sends the screen into the login-only branch
        // below.
        owner = preferences.getString("accountId", ""); session = preferences.getString("accountSession", ""); base = preferences.getString("server", "https://calls.talkwave.example");
        page = new StudyPageUi(this, "친구 통화");
        message = StudentUi.text(this, "", 14, false); page.body.addView(message);
        // This branch returns before consent, receiving and rows are created, so they stay null;
        // load checks rows for that reason.
        if (owner.isEmpty()||session.isEmpty()) {
            message.setText("학생 계정으로 로그인하면 친구와 통화할 수 있어요.");
            StudentUi.button(page.body, "학생 로그인", true, () -> { startActivity(new Intent(this,StudentAccountActivity.class)); finish(); });
            page.attach(); return;
        }
        page.body.addView(StudentUi.text(this, "수업 밖에서도, 함께 말해요.", 24, true));
        page.body.addView(StudentUi.text(this, "친구 코드를 공유하고 서로 수락하면 전화할 수 있어요. 수강권은 사용하지 않아요.", 14, false));
        LinearLayout agreements = StudyPageUi.fold(page.body, "통화·저장 설정");
        consent = check(agreements, "친구 통화의 양쪽 음성이 서로의 기기에 녹음됨을 확인합니다.", FriendPermissions.get(this, "consent"));
        consent.setOnCheckedChangeListener((button, checked) -> FriendPermissions.set(this, "consent", checked));
        video = check(agreements, "상대도 녹화 안내를 확인했으며, 양쪽 영상·음성도 이 기기에 저장합니다.", FriendPermissions.get(this, "video"));
        video.setOnCheckedChangeListener((button, checked) -> FriendPermissions.set(this, "video", checked));
        agreements.addView(StudentUi.text(this, "상대방도 친구 통화의 음성을 자신의 기기에 녹음합니다. 영상 수신·송출과 영상 저장은 별도이며, 카메라는 통화 후 직접 켭니다.", 13, false));
        receiving = check(page.body, "수락한 친구의 전화 받기", false);
        // Turning receiving on must pass prepare, otherwise the box is unticked again. The server
        // setting is changed first, and only after it succeeds is the local flag stored, the wait
        // service started and the list reloaded. Turning it off skips prepare and starts nothing.
        receiving.setOnClickListener(view -> { boolean enabled = receiving.isChecked(); if (enabled && !prepare()) { receiving.setChecked(false); return; } request("/api/friends/settings", obj("receiving", enabled), () -> { FriendPermissions.set(this, "receiving", enabled); if (enabled) startForegroundService(new Intent(this, CallService.class).setAction("wait")); load(); }); });
        // Same steps as switching receiving on, but always sends true, even if the box is already
        // ticked.
        StudentUi.button(agreements, "이 휴대폰 수신 대기 연결", false, () -> { if (!prepare()) return; request("/api/friends/settings", obj("receiving", true), () -> { FriendPermissions.set(this, "receiving", true); startForegroundService(new Intent(this, CallService.class).setAction("wait")); load(); }); });
        rows = StudentUi.column(this); page.body.addView(rows); StudentUi.button(page.body, "새로고침", false, this::load);
        StudentUi.button(page.body, "이 기기의 통화 녹음·영상", false, () -> startActivity(new Intent(this, MainActivity.class).setAction("friend_recordings").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        page.attach(); load();
    }

    CheckBox check(LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(this); box.setText(label); box.setTextSize(14); box.setTypeface(StudentUi.font(this)); box.setTextColor(StudentUi.INK); box.setMinHeight(StudentUi.dp(this,52)); box.setChecked(checked); parent.addView(box); return box;
    }
    /**
     * JSONObject.put throws a checked exception, so it is wrapped as an unchecked one to allow
     * inline use inside lambdas.
     */
    static JSONObject obj(String key, Object value) { try { return new JSONObject().put(key, value); } catch (Exception error) { throw new IllegalArgumentException(error); } }
    /**
     * Compares the values captured in onCreate with the stored ones. For example, if another
     * account logs in while this screen is open, accountId differs and late results are dropped.
     */
    boolean current() { SharedPreferences preferences = getSharedPreferences("call", MODE_PRIVATE); return !destroyed && owner.equals(preferences.getString("accountId","")) && session.equals(preferences.getString("accountSession","")) && base.equals(preferences.getString("server","https://calls.talkwave.example")); }
    void request(String path, JSONObject body, Runnable after) {
        // A dropped click has already toggled the receiving box, so it is reset to the server's
        // last value.
        if (busy) { if (data!=null) receiving.setChecked(data.optBoolean("receiving")); return; }
        busy=true; message.setText("확인하고 있어요…");
        io.execute(() -> {
            try {
                // A null body makes this a GET; otherwise the JSON is sent as a POST.
                Request.Builder builder = new Request.Builder().url(base+path).header("Authorization","Bearer "+session); if (body!=null) builder.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
                // The body is parsed as JSON even for error statuses, so a non-JSON reply ends in
                // the catch block. busy is cleared before the current() check, so it resets even
                // when the result is thrown away, and before after runs, so a chained load is not
                // dropped.
                try (Response response = http.newCall(builder.build()).execute()) { JSONObject result = new JSONObject(response.body().string()); if (!response.isSuccessful()) throw new Exception(result.optString("error","요청을 처리하지 못했어요.")); runOnUiThread(() -> { busy=false; if (!current()) return; message.setText(""); if (body==null) { data=result; render(); } if (after!=null) after.run(); }); }
            } catch (Exception error) { runOnUiThread(() -> { busy=false; if (current()) { message.setText(error.getMessage()==null?"연결을 확인하고 다시 시도해주세요.":error.getMessage()); if (data!=null) receiving.setChecked(data.optBoolean("receiving")); page.scroll.smoothScrollTo(0,0); } }); }
        });
    }
    /**
     * Skipped on the login-only screen, while a request is running, or once the account has
     * changed.
     */
    void load() { if (rows!=null && !busy && current()) request("/api/friends", null, null); }

    void render() {
        // Keeps the checkbox and the local receiving flag in step with the server on every redraw.
        rows.removeAllViews(); receiving.setChecked(data.optBoolean("receiving")); FriendPermissions.set(this, "receiving", data.optBoolean("receiving"));
        LinearLayout add = StudyPageUi.fold(rows, "친구 추가·내 코드");
        add.addView(StudentUi.text(this, "나의 친구 코드", 18, true)); TextView own = StudentUi.text(this, data.optString("code"), 18, true); own.setTextIsSelectable(true); add.addView(own);
        StudentUi.button(add, "코드 복사", false, () -> { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Talkwave 친구 코드", data.optString("code"))); message.setText("친구 코드를 복사했어요."); });
        // Limited to 16 characters, with capitals suggested on the keyboard.
        code = new EditText(this); code.setSingleLine(true); code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); code.setHint("친구의 16자리 코드"); code.setTextSize(16); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)}); add.addView(code);
        // Only the trimmed text is sent; its length and format are left for the server to check.
        StudentUi.button(add, "친구 요청 보내기", true, () -> request("/api/friends/requests", obj("code", code.getText().toString().trim()), this::load));
        JSONArray items = data.optJSONArray("items"); rows.addView(StudentUi.text(this, "친구와 요청", 20, true)); if (items==null||items.length()==0) rows.addView(StudentUi.text(this, "아직 친구가 없어요. 코드를 공유하고 첫 친구를 추가해보세요.", 14, false));
        for (int i=0;items!=null&&i<items.length();++i) {
            // Accepted and pending entries get their own buttons. Any other entry shows an unblock
            // button only when blockedByMe is true, and otherwise shows just the name.
            JSONObject item=items.optJSONObject(i); String id=item.optString("id"), name=item.optString("name"), status=item.optString("status");
            LinearLayout card=StudentUi.card(rows); card.addView(StudentUi.text(this,name,18,true));
            if (status.equals("accepted")) { card.addView(StudentUi.text(this, item.optBoolean("available")?"전화 수신 대기 중":"현재 수신 대기 중이 아니에요.",13,false)); callButtons(card,item); LinearLayout management=StudyPageUi.fold(card,"친구 관리"); StudentUi.button(management,"친구 해제",false,()->confirm(id,name,"remove","친구를 해제하면 통화할 수 없어요.")); StudentUi.button(management,"차단",false,()->confirm(id,name,"block","진행 중인 친구 통화도 종료됩니다.")); }
            else if (status.equals("pending")) { card.addView(StudentUi.text(this, item.optBoolean("incoming")?"받은 친구 요청":"수락을 기다리고 있어요.",13,false)); if (item.optBoolean("incoming")) { StudentUi.button(card,"수락",true,()->change(id,"accept")); StudentUi.button(card,"거절",false,()->change(id,"decline")); } else StudentUi.button(card,"요청 취소",false,()->change(id,"cancel")); StudentUi.button(card,"차단",false,()->confirm(id,name,"block","이 친구의 요청과 전화를 차단합니다.")); }
            else if (item.optBoolean("blockedByMe")) { card.addView(StudentUi.text(this,"내가 차단한 친구",13,false)); StudentUi.button(card,"차단 해제",false,()->change(id,"unblock")); }
        }
        LinearLayout history=StudyPageUi.fold(rows,"최근 친구 통화"); JSONArray calls=data.optJSONArray("calls"); if (calls==null||calls.length()==0) history.addView(StudentUi.text(this,"친구 통화를 마치면 여기에 기록돼요.",14,false));
        // Duration counts from connectedAt to endedAt, or to now if the call has not ended. For
        // example, connectedAt 1000000 and endedAt 1065500 give 65500/1000 = 65 seconds; a call
        // that never connected shows 0. Statuses not listed fall into the cancelled/declined
        // label.
        for (int i=0;calls!=null&&i<calls.length();++i) { JSONObject call=calls.optJSONObject(i); String status=call.optString("status"), state=status.equals("ended")?"통화 종료":status.equals("active")?"통화 중":status.equals("missed")?"부재중":status.equals("ringing")?"호출 중":status.equals("connecting")?"연결 중":status.equals("interrupted")?"연결 중단":"취소·거절"; long seconds=call.optLong("connectedAt")>0?Math.max(0, ((call.optLong("endedAt")>0?call.optLong("endedAt"):System.currentTimeMillis())-call.optLong("connectedAt"))/1000):0; history.addView(StudentUi.text(this,call.optString("name")+" · "+(call.optString("mode").equals("video")?"영상":"음성")+" · "+state+" · "+seconds+"초",14,false)); }
        history.addView(StudentUi.text(this,"통화 기록만 공유되며, 녹음·영상 파일은 녹화한 기기에 저장됩니다.",13,false));
    }

    void callButtons(LinearLayout parent, JSONObject friend) {
        // Both buttons are enabled only when the friend is available. Equal weights split the row
        // in half, and only the video button gets an 8dp left margin.
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); parent.addView(row); Button voice=StudentUi.button(row,"음성 전화",true,()->dial(friend,"voice")), vid=StudentUi.button(row,"영상 전화",false,()->dial(friend,"video")); voice.setEnabled(friend.optBoolean("available")); vid.setEnabled(friend.optBoolean("available")); for(Button button:new Button[]{voice,vid}){button.setMinWidth(0); button.setMinimumWidth(0); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); p.setMargins(button==vid?StudentUi.dp(this,8):0,StudentUi.dp(this,8),0,0); button.setLayoutParams(p);}
    }
    /**
     * The id is URL-encoded so it stays a single path segment.
     */
    void change(String id,String action){request("/api/friends/relationships/"+Uri.encode(id),obj("action",action),this::load);}
    /**
     * The title reads "block" for block and "unfriend" for every other action; the server change
     * runs only after confirmation.
     */
    void confirm(String id,String name,String action,String text){new AlertDialog.Builder(this).setTitle(name+" · "+(action.equals("block")?"차단":"친구 해제")).setMessage(text).setNegativeButton("취소",null).setPositiveButton("확인",(d,w)->change(id,action)).show();}

    /**
     * Checks run in order: a running request, other activity in the app, consent, then the
     * microphone permission. Each failure shows a message and returns false.
     */
    boolean prepare() {
        if (busy) { message.setText("설정 확인이 끝나면 다시 눌러주세요."); return false; }
        // No friend call while a class, another call or a save is still in progress.
        if (CallApp.app.callId != null || CallApp.app.aiBusy() || (CallApp.app.service != null && (CallApp.app.service.isDialing() || CallApp.app.service.isSaving()))) { message.setText("진행 중인 수업·통화·저장을 먼저 마쳐주세요."); return false; }
        // The consent box sits inside a fold. If the fold is collapsed, its toggle is clicked to
        // open it, then the page scrolls to the top where the message is.
        if (!consent.isChecked()) { message.setText("통화·저장 설정에서 양쪽 음성 녹음 안내를 확인해주세요."); View content=(View)consent.getParent(); if (content.getVisibility()!=View.VISIBLE && content.getTag() instanceof StudyPageUi.Fold) ((StudyPageUi.Fold)content.getTag()).toggle.performClick(); page.scroll.smoothScrollTo(0,0); return false; }
        // On Android 13 and later the notification permission is asked for in the same request.
        // The action still returns false, so the user taps again after granting.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) { requestPermissions(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?new String[]{android.Manifest.permission.RECORD_AUDIO,android.Manifest.permission.POST_NOTIFICATIONS}:new String[]{android.Manifest.permission.RECORD_AUDIO},704); message.setText("권한을 허용한 뒤 다시 눌러주세요."); return false; }
        return true;
    }

    void dial(JSONObject friend,String mode){
        if(!prepare()) return;
        // Dialing out also needs receiving to be on.
        if(!receiving.isChecked()){message.setText("먼저 친구 전화 받기를 켜주세요.");return;}
        // The call request travels to CallService as a JSON string extra. MainActivity is then
        // brought to the front for the outgoing call and this screen closes.
        try{JSONObject request=new JSONObject().put("friendId",friend.optString("id")).put("mode",mode); startForegroundService(new Intent(this,CallService.class).setAction("friendDial").putExtra("request",request.toString()).putExtra("friendName",friend.optString("name"))); startActivity(new Intent(this,MainActivity.class).setAction("friend_outgoing").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish();}catch(Exception error){message.setText("발신하지 못했어요. 권한과 연결을 확인해주세요.");}
    }

    /**
     * shutdown lets a running request finish, but destroyed makes its UI callback do nothing.
     */
    @Override public void onDestroy(){ destroyed=true; io.shutdown(); super.onDestroy(); }
}
