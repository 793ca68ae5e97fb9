/*
 * Shows a student's human-teacher bookings and lets them book, reschedule, cancel, mark notices
 * read, or join a lesson, all through one server API. load() fetches /api/bookings on a background
 * thread and stores the JSON in data. render() then rebuilds the entire view tree from data and
 * the selection fields. Taps on teachers, days and slots only change those fields and re-render
 * from the cached data, while action() posts a change and then reloads. The busy flag blocks
 * overlapping requests, epoch tickets discard stale results, and checkAccount() wipes the screen
 * if the stored account, session or server changed since onCreate.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle: onCreate builds the page shell, onResume reloads and starts the one-second clock,
 * onPause stops the clock, and onDestroy invalidates pending work and shuts down the executor.
 */
public class BookingsActivity extends Activity {
    /**
     * With a single-thread executor, requests run one at a time in submission order. The
     * main-looper handler drives the clock runnable.
     */
    final ExecutorService io=Executors.newSingleThreadExecutor();final OkHttpClient http=new OkHttpClient();final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Maps each enabled-or-disabled join button to its booking so the clock can re-check the join
     * window. It is cleared at the start of every render, so it holds only the buttons currently
     * on screen.
     */
    final Map<Button,JSONObject> joinButtons=new LinkedHashMap<>();
    /**
     * accountId, session and server are a snapshot taken in onCreate and compared with preferences
     * by current(). data is the last successful /api/bookings response. busy is true while any
     * request is in flight.
     */
    SharedPreferences prefs;String accountId,session,server;LinearLayout root;TextView status;JSONObject data;boolean busy,joinVideoConsent;ScrollView bookingScroll;HorizontalScrollView days;
    /**
     * focusedBooking comes from the intent or from the booking an action returned, and render
     * consumes it once. posting is true only for writes, which changes the footer text and blocks
     * the back button.
     */
    StudyPageUi page;AlertDialog bookingDialog;String focusedBooking;boolean posting;
    /**
     * Selection state, where an empty string means nothing is chosen. A non-empty editingBooking
     * puts the screen into reschedule mode. These four fields survive recreation through
     * onSaveInstanceState.
     */
    String selectedTeacherId="",selectedDay="",selectedSlotId="",editingBooking="";LinearLayout availability;
    // epoch invalidates background results that finish after a newer request or after destroy
    CheckBox preparationAudio,preparationVideo;long receivedAt;int epoch;
    /**
     * text() makes text of 18sp or larger bold, and note() is 13sp muted text. Both append to the
     * given parent.
     */
    int dp(int v){return StudentUi.dp(this,v);} TextView text(LinearLayout p,String s,int sp){TextView v=StudentUi.text(this,s,sp,sp>=18);p.addView(v);return v;} TextView note(LinearLayout p,String s){TextView v=text(p,s,13);StudentUi.muted(v);return v;}
    /**
     * Every handler built through button() is silently dropped while busy or after an account
     * change, so callers need no own guard.
     */
    LinearLayout card(){return StudentUi.card(root);} Button retry; Button button(LinearLayout p,String t,Runnable a){return button(p,t,false,a);} Button button(LinearLayout p,String t,boolean primary,Runnable a){return StudentUi.button(p,t,primary,()->{if(!busy&&checkAccount())a.run();});}
    /**
     * All times are shown in Korean locale and Seoul time whatever the device zone. now() adds the
     * time elapsed since receipt to serverTime. For example, serverTime 1,000,000 received at
     * elapsed 50,000 and read at elapsed 53,000 gives 1,003,000. It returns 0 with no data.
     */
    String format(long ms,String p){SimpleDateFormat f=new SimpleDateFormat(p,Locale.KOREA);f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));return f.format(new Date(ms));} String date(long ms){return format(ms,"M월 d일 (E) HH:mm");} String day(long ms){return format(ms,"yyyy-MM-dd");} long now(){return data!=null?data.optLong("serverTime")+Math.max(0,SystemClock.elapsedRealtime()-receivedAt):0;} boolean current(){return Objects.equals(accountId,prefs.getString("accountId",""))&&Objects.equals(session,prefs.getString("accountSession",""))&&Objects.equals(server,prefs.getString("server",""));}
    /**
     * On an account mismatch, checkAccount clears data and selection, dismisses any dialog,
     * replaces the whole screen with a notice and hides the footer. With data null, the clock and
     * updateFooter then do nothing.
     */
    boolean checkAccount(){if(current())return true;data=null;selectedTeacherId="";selectedSlotId="";if(bookingDialog!=null)bookingDialog.dismiss();root.removeAllViews();status=text(root,"계정이 변경됐어요. 홈에서 예약을 다시 열어주세요.",17);page.footer.setVisibility(View.GONE);return false;}
    /**
     * message() writes to the current status view in red and also shows a toast. upcoming() counts
     * booked, connecting, active or rejoinable bookings whose end is still in the future.
     */
    void message(String s){status.setText(s);status.setTextColor(0xFF9B3344);android.widget.Toast.makeText(this,s,android.widget.Toast.LENGTH_LONG).show();} boolean callBusy(){return CallApp.app.callId!=null||CallApp.app.aiBusy();} boolean upcoming(JSONObject b){String s=b.optString("status");return (s.equals("booked")||s.equals("connecting")||s.equals("active")||b.optBoolean("canRejoin"))&&b.optLong("ends_at")>now();}
    /**
     * The join window runs from 5 minutes before starts_at up to but not including ends_at. For
     * example, a 10:00–10:15 booking is joinable from 9:55. Active and connecting bookings qualify
     * only if canRejoin is set.
     */
    boolean canJoin(JSONObject b){return (b.optString("status").equals("booked")||b.optBoolean("canRejoin"))&&now()>=b.optLong("starts_at")-5*60_000L&&now()<b.optLong("ends_at");}
    /**
     * Linear scan by id. It returns null when no data has loaded or no booking matches.
     */
    JSONObject findBooking(String id){if(data==null)return null;JSONArray a=data.optJSONArray("bookings");if(a!=null)for(int i=0;i<a.length();i++)if(a.optJSONObject(i)!=null&&a.optJSONObject(i).optString("id").equals(id))return a.optJSONObject(i);return null;}
    /**
     * Searches the filtered slots(), so a selected slot that has since started or no longer
     * qualifies yields null.
     */
    JSONObject chosenSlot(){if(data==null)return null;for(JSONObject s:slots())if(s.optString("id").equals(selectedSlotId))return s;return null;}
    JSONObject chosenTeacher(){if(data==null)return null;JSONArray a=data.optJSONArray("teachers");if(a!=null)for(int i=0;i<a.length();i++){JSONObject t=a.optJSONObject(i);if(t!=null&&t.optString("id").equals(selectedTeacherId))return t;}return null;}
    /**
     * Uses the selected teacher's name if that teacher owns the slot. Otherwise it uses the slot's
     * teacherName, then the edited booking's teacherName, then a generic default.
     */
    String teacherName(JSONObject s){JSONObject t=chosenTeacher();if(t!=null&&t.optString("id").equals(s.optString("teacher_id")))return t.optString("name","영어 선생님");JSONObject b=findBooking(editingBooking);return s.optString("teacherName",b!=null?b.optString("teacherName","영어 선생님"):"영어 선생님");}
    // When rescheduling, only later slots of the same teacher, brand and course qualify
    List<JSONObject> slots(){List<JSONObject> out=new ArrayList<>();if(data==null)return out;JSONArray a=data.optJSONArray("slots");JSONObject edit=findBooking(editingBooking);String teacherId=edit==null?(chosenTeacher()==null?"":selectedTeacherId):edit.optString("teacher_id");if(teacherId.isEmpty())return out;
        // Skips null entries, other teachers' slots, and slots starting at or before now. When
        // rescheduling, a slot must start more than 5 minutes from now.
        if(a!=null)for(int i=0;i<a.length();i++){JSONObject s=a.optJSONObject(i);if(s==null||!teacherId.equals(s.optString("teacher_id"))||s.optLong("starts_at")<=now()+(edit==null?0:5*60_000L))continue;
            // When rescheduling, it excludes the booking's current slot and requires the same
            // brand_id exactly and the same course ignoring case.
            if(edit!=null&&(s.optString("id").equals(edit.optString("slot_id"))||!s.optString("brand_id").equals(edit.optString("brand_id"))||!s.optString("course").equalsIgnoreCase(edit.optString("course"))))continue;out.add(s);}
        // Sorts ascending by start time. List.sort is stable, so slots with equal starts keep
        // server order.
        out.sort(Comparator.comparingLong(s->s.optLong("starts_at")));return out;}
    /**
     * focusedBooking is read from the intent on every creation, including recreation. The
     * selection fields are restored only when there is saved state.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);prefs=getSharedPreferences("call",MODE_PRIVATE);accountId=prefs.getString("accountId","");session=prefs.getString("accountSession","");server=prefs.getString("server","");focusedBooking=getIntent().getStringExtra("bookingId");if(s!=null){selectedTeacherId=s.getString("teacher","");selectedDay=s.getString("day","");selectedSlotId=s.getString("slot","");editingBooking=s.getString("editing","");}
        page=new StudyPageUi(this,"선생님과의 수업");root=page.body;bookingScroll=page.scroll;status=text(root,"예약을 불러오고 있어요.",15);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);page.attach();}
    /**
     * onResume reloads every time. removeCallbacks before post prevents two clock loops from
     * running at once.
     */
    @Override public void onResume(){super.onResume();load();handler.removeCallbacks(clock);handler.post(clock);} @Override public void onPause(){handler.removeCallbacks(clock);super.onPause();}
    // Re-evaluates join buttons and the footer once per second
    final Runnable clock=new Runnable(){@Override public void run(){if(data!=null&&!busy&&current()){for(Map.Entry<Button,JSONObject>e:joinButtons.entrySet()){boolean ok=canJoin(e.getValue());e.getKey().setEnabled(ok);e.getKey().setAlpha(ok?1:.4f);}updateFooter();}handler.postDelayed(this,1000);}};
    @Override public void onSaveInstanceState(Bundle out){out.putString("teacher",selectedTeacherId);out.putString("day",selectedDay);out.putString("slot",selectedSlotId);out.putString("editing",editingBooking);super.onSaveInstanceState(out);}
    /**
     * Sends a GET with no body and a JSON POST otherwise, with the session as a bearer token. An
     * unparseable body raises a generic error, and a non-2xx response raises the server's "error"
     * text. It throws before any network call if credentials are missing.
     */
    JSONObject request(String path,JSONObject body)throws Exception{if(accountId.isEmpty()||session.isEmpty()||server.isEmpty())throw new IOException("학생 계정으로 로그인한 뒤 예약을 열어주세요.");Request.Builder r=new Request.Builder().url(server+path).header("Authorization","Bearer "+session);if(body!=null)r.post(RequestBody.create(body.toString(),MediaType.get("application/json")));try(Response res=http.newCall(r.build()).execute()){JSONObject o;try{o=new JSONObject(res.body().string());}catch(Exception e){throw new IOException("로그인 상태와 서버 주소를 확인해주세요.");}if(!res.isSuccessful())throw new IOException(o.optString("error","예약을 불러오지 못했어요."));return o;}}
    /**
     * The elapsed time is captured right after the response so receivedAt pairs with serverTime.
     * On the UI thread, a stale ticket or a finishing activity drops the result, and busy is
     * cleared before checkAccount. On failure, a retry button is added only if one is not already
     * attached to root.
     */
    void load(){if(busy||!checkAccount())return;busy=true;updateFooter();int ticket=++epoch;io.execute(()->{try{JSONObject o=request("/api/bookings",null);long at=SystemClock.elapsedRealtime();runOnUiThread(()->{if(ticket!=epoch||isFinishing()||isDestroyed())return;busy=false;if(!checkAccount())return;data=o;receivedAt=at;try{render(o);}catch(Exception e){message("예약 정보를 확인해주세요. 새로고침 후 다시 시도해주세요.");}});}catch(Exception e){runOnUiThread(()->{if(ticket!=epoch||isFinishing()||isDestroyed())return;busy=false;if(!checkAccount())return;message(e.getMessage());if(retry==null||retry.getParent()!=root)retry=button(root,"다시 불러오기",this::load);updateFooter();});}});}
    /**
     * Refuses while a call is active. consent is copied before the background call, so later
     * checkbox changes do not matter. On success, a join saves the consent preferences and opens
     * the room. Any other path except notification reads leaves reschedule mode, focuses the
     * returned booking, and shows a toast chosen by path suffix. load() runs after busy is
     * cleared, because otherwise it would return at once.
     */
    void action(String path,JSONObject body,boolean join){if(busy||!checkAccount())return;if(callBusy()){message("진행 중인 수업을 먼저 종료해주세요.");return;}posting=true;busy=true;int ticket=++epoch;boolean consent=joinVideoConsent;updateFooter();io.execute(()->{try{JSONObject o=request(path,body);runOnUiThread(()->{if(ticket!=epoch||isFinishing()||isDestroyed())return;posting=false;busy=false;if(!checkAccount())return;if(join){ prefs.edit().putBoolean("consent",true).putBoolean("recordVideo",consent).apply();openRoom();}else{ if(!path.contains("/notifications/")){selectedSlotId="";editingBooking="";JSONObject changed=o.optJSONObject("booking");if(changed!=null)focusedBooking=changed.optString("id");android.widget.Toast.makeText(this,path.endsWith("/cancel")?"예약을 취소하고 수강권을 반환했어요.":path.endsWith("/reschedule")?"기존 수강권으로 예약 시간을 변경했어요.":"예약이 확정됐어요. 시작 5분 전부터 입장할 수 있어요.",android.widget.Toast.LENGTH_LONG).show();} load();}});}catch(Exception e){runOnUiThread(()->{if(ticket!=epoch||isFinishing()||isDestroyed())return;posting=false;busy=false;if(!checkAccount())return;message(e.getMessage());updateFooter();});}});}
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity with the booking_join action, and
     * this screen then finishes.
     */
    void openRoom(){startActivity(new Intent(this,MainActivity.class).setAction("booking_join").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish();}
    /**
     * Keeps at most one dialog open. The dismiss listener clears the field only if it still points
     * to this dialog, so dismissing the old dialog here does not null out the new one.
     */
    void dialog(AlertDialog d){if(bookingDialog!=null)bookingDialog.dismiss();bookingDialog=d;d.setOnDismissListener(x->{if(bookingDialog==d)bookingDialog=null;});d.show();}
    /**
     * oldId and the slot id are captured when the dialog is built, so later taps cannot change
     * what is posted. A reschedule posts slotId to /api/bookings/{id}/reschedule, and a new
     * booking posts it to /api/bookings.
     */
    void confirmSelection(){JSONObject slot=chosenSlot();if(slot==null){message("가능한 시간을 다시 선택해주세요.");return;}boolean change=!editingBooking.isEmpty();String oldId=editingBooking,id=slot.optString("id"),teacher=teacherName(slot);JSONObject old=findBooking(oldId);String detail=date(slot.optLong("starts_at"))+" – "+format(slot.optLong("ends_at"),"HH:mm")+"\n"+teacher+courseSuffix(slot)+" · 한국 시간\n\n"+(change?"기존에 확보한 수강권으로 시간을 변경합니다. 추가로 차감하지 않아요.":"사람 강사 수강권 1회를 확보합니다. 통화 연결 시 사용되며, 시작 전 취소하면 반환됩니다.");if(change&&old!=null)detail="기존: "+date(old.optLong("starts_at"))+"\n변경: "+detail;dialog(new AlertDialog.Builder(this).setTitle(change?"이 시간으로 변경할까요?":"이 시간에 예약할까요?").setMessage(detail).setNegativeButton("다시 선택",null).setPositiveButton(change?"시간 변경 확정":"예약 확정",(d,w)->{try{action(change?"/api/bookings/"+Uri.encode(oldId)+"/reschedule":"/api/bookings",new JSONObject().put("slotId",id),false);}catch(Exception e){message("예약 시간을 확인해주세요.");}}).create());}
    /**
     * Enters reschedule mode for this booking and clears day and slot. The second argument is not
     * read. The scroll is posted so it runs after the re-rendered layout has positions.
     */
    void chooseTime(JSONObject item,JSONArray ignored){editingBooking=item.optString("id");selectedTeacherId=item.optString("teacher_id");selectedSlotId="";selectedDay="";try{render(data);availability.post(()->bookingScroll.smoothScrollTo(0,availability.getTop()));}catch(Exception e){message("가능한 시간을 새로고침해주세요.");}}
    /**
     * Cancelling posts an empty JSON body to the booking's cancel endpoint once confirmed.
     */
    void cancel(JSONObject b){dialog(new AlertDialog.Builder(this).setTitle("예약을 취소할까요?").setMessage(date(b.optLong("starts_at"))+"\n\n확보한 수강권을 반환하고 선생님에게 취소 안내를 전달합니다.").setNegativeButton("예약 유지",null).setPositiveButton("예약 취소 확정",(d,w)->action("/api/bookings/"+Uri.encode(b.optString("id"))+"/cancel",new JSONObject(),false)).create());}
    /**
     * The checkboxes start from the saved consent and recordVideo preferences. The positive click
     * listener is installed in the show listener so the dialog stays open when audio consent is
     * unchecked. The join window is checked again at tap time, and joinVideoConsent is set before
     * action() copies it.
     */
    void prepareJoin(JSONObject b){if(callBusy()){message("진행 중인 수업을 먼저 종료해주세요.");return;}if(!canJoin(b)){message("수업 5분 전부터 예약 종료 시각까지 입장할 수 있어요.");return;}LinearLayout box=StudentUi.column(this);box.setPadding(dp(24),dp(8),dp(24),dp(8));note(box,date(b.optLong("starts_at"))+" · "+b.optString("teacherName"));text(box,"선생님의 전화를 기다릴 준비",21);note(box,"입장 후 강사 전화를 받아 시작해요. 마이크 권한을 확인하며, 카메라는 통화 중 직접 켤 수 있어요.");preparationAudio=new CheckBox(this);preparationAudio.setText("내 음성과 선생님 음성을 이 휴대폰에 녹음합니다.");preparationAudio.setChecked(prefs.getBoolean("consent",false));box.addView(preparationAudio);preparationVideo=new CheckBox(this);preparationVideo.setText("상대방 동의를 확인했으며, 양쪽 영상·음성도 저장합니다.");preparationVideo.setChecked(prefs.getBoolean("recordVideo",false));box.addView(preparationVideo);StudentUi.button(box,"가상 배경",false,()->VideoBackgroundDialog.open(this,false));note(box,b.optBoolean("canRejoin")?"재입장에는 추가 수강권을 차감하지 않아요. 이전 연결의 녹음은 수업 내역에서 확인해요.":"입장만으로 수강권을 사용하지 않아요. 실제 통화 연결 시 1회 사용됩니다.");AlertDialog d=new AlertDialog.Builder(this).setTitle("수업 참여 준비").setView(box).setNegativeButton("닫기",null).setPositiveButton("입장하고 전화 기다리기",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(!busy&&checkAccount()){if(!preparationAudio.isChecked()){android.widget.Toast.makeText(this,"음성 녹음 안내를 확인해주세요.",android.widget.Toast.LENGTH_SHORT).show();return;}if(!canJoin(b)){message("예약 입장 가능 시간이 지났어요. 새로고침해주세요.");d.dismiss();return;}joinVideoConsent=preparationVideo.isChecked();d.dismiss();action("/api/bookings/"+Uri.encode(b.optString("id"))+"/join",new JSONObject(),true);}}));dialog(d);}
    /**
     * Footer priority is: hidden with no data, then a disabled progress label while busy, then the
     * chosen slot's confirmation, then a reschedule prompt, then the earliest joinable booking,
     * then a selection prompt. Disabled states get no-op actions.
     */
    void updateFooter(){if(page==null)return;if(data==null){page.footer.setVisibility(View.GONE);return;}if(busy){page.action(posting?"예약 처리 중…":"예약 확인 중…",false,()->{});return;}JSONObject slot=chosenSlot();if(!selectedSlotId.isEmpty()){page.action(slot==null?"시간을 다시 선택해주세요":(editingBooking.isEmpty()?"예약 내용 확인하기":"변경 내용 확인하기"),slot!=null,this::confirmSelection);return;}if(!editingBooking.isEmpty()){page.action("변경할 시간을 선택해주세요",false,()->{});return;}JSONArray a=data.optJSONArray("bookings");JSONObject next=null;if(a!=null)for(int i=0;i<a.length();i++){JSONObject b=a.optJSONObject(i);if(b!=null&&canJoin(b)&&(next==null||b.optLong("starts_at")<next.optLong("starts_at")))next=b;}if(next!=null){JSONObject b=next;page.action(b.optBoolean("canRejoin")?"수업 다시 입장 · 추가 차감 없음":"수업 참여 준비",true,()->prepareJoin(b));}else page.action((editingBooking.isEmpty()&&chosenTeacher()==null)?"선생님을 먼저 선택해주세요":"예약할 시간을 선택해주세요",false,()->{});}
    /**
     * Recreates status on every render, so message() writes into the new header. getJSONArray
     * throws if "bookings" is missing, which callers catch.
     */
    void render(JSONObject o)throws Exception{data=o;root.removeAllViews();joinButtons.clear();status=text(root,"사람 선생님과의 15분",25);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);note(root,"예약은 한국 시간 기준이에요. AI 수업은 예약 없이 바로 시작할 수 있어요.");
        // The transfer card appears only when the change is marked transferred and lists at least
        // one upcoming booking.
        JSONObject change=o.optJSONObject("assignmentChange");if(change!=null&&change.optBoolean("transferred")&&change.optJSONArray("upcoming")!=null&&change.optJSONArray("upcoming").length()>0){LinearLayout c=card();text(c,"선생님과 예약이 변경됐어요",20);note(c,change.optString("fromTeacherName")+" → "+change.optString("teacherName"));note(c,"기존 예약 "+change.optInt("released")+"건 취소·수강권 반환 후 "+change.optInt("reserved")+"건을 재예약했어요. 아래에서 새 시간을 확인해주세요.");}

        // getJSONObject throws on a non-object entry, aborting the render. Upcoming bookings are
        // sorted by start so the first is the nearest.
        List<JSONObject> upcoming=new ArrayList<>();JSONArray all=o.getJSONArray("bookings");for(int i=0;i<all.length();i++){JSONObject b=all.getJSONObject(i);if(upcoming(b))upcoming.add(b);}upcoming.sort(Comparator.comparingLong(b->b.optLong("starts_at")));
        text(root,"다가오는 수업",20);
        // When upcoming bookings exist, the nearest is shown openly and the rest go into a
        // collapsed section.
        if(upcoming.isEmpty()){LinearLayout empty=card();text(empty,"다음 대화를 예약해볼까요?",19);note(empty,"아래에서 선생님을 고른 뒤 날짜와 시간을 선택해주세요.");}
        else{bookingCard(upcoming.get(0),false);if(upcoming.size()>1){LinearLayout box=StudyPageUi.fold(root,"다른 예정 수업 "+(upcoming.size()-1)+"개");for(int i=1;i<upcoming.size();i++)bookingCard(upcoming.get(i),box,false);}}
        // In reschedule mode, the edited booking must still be booked and not started. Otherwise
        // the mode is quietly exited with a note. Stopping the change re-renders from cached data
        // without a network call.
        availability=StudentUi.column(this);root.addView(availability);text(availability,editingBooking.isEmpty()?"새 수업 예약":"예약 시간 변경",21);if(!editingBooking.isEmpty()){JSONObject current=findBooking(editingBooking);if(current!=null&&current.optString("status").equals("booked")&&now()<current.optLong("starts_at")){note(availability,current.optString("teacherName","영어 선생님")+" · 현재 "+date(current.optLong("starts_at"))+" · 기존 수강권 유지");button(availability,"시간 변경 그만두기",()->{editingBooking="";selectedSlotId="";try{render(data);}catch(Exception e){}});}else{editingBooking="";selectedSlotId="";note(availability,"변경 가능 상태가 바뀌었어요. 예약을 새로 확인해주세요.");}}
        // renderTeachers may clear a selected teacher that no longer exists, so the chosenTeacher
        // check after it sees the updated state. Times show in reschedule mode or once a valid
        // teacher is chosen.
        if(editingBooking.isEmpty())renderTeachers();if(!editingBooking.isEmpty()||chosenTeacher()!=null)renderTimes();
        // Past bookings keep server order and are capped at 10, unlike upcoming ones, which are
        // re-sorted.
        LinearLayout tools=StudyPageUi.fold(root,"알림·지난 예약·이용 안내");renderNotices(tools,o.optJSONArray("notifications"));text(tools,"지난 예약·취소",19);int count=0;for(int i=0;i<all.length()&&count<10;i++){JSONObject b=all.getJSONObject(i);if(!upcoming(b)){bookingCard(b,tools,true);count++;}}if(count==0)note(tools,"지난 예약이 없어요.");
        // updateFooter runs last, after render and its helpers have settled the selection fields.
        text(tools,"예약과 수강권 안내",19);note(tools,o.optString("policy"));button(tools,"내 수강권 확인",()->startActivity(new Intent(this,EntitlementsActivity.class)));button(tools,"AI 수업 준비",()->StudyPageUi.chooseAi(this));button(tools,"예약 새로고침",this::load);updateFooter();
        // Unfold every collapsed section around the focused booking and scroll it into view
        if(focusedBooking!=null){String target=focusedBooking;focusedBooking=null;View v=root.findViewWithTag("booking:"+target);if(v!=null){for(ViewParent p=v.getParent();p instanceof View;p=p.getParent()){View child=(View)p;if(child.getVisibility()==View.GONE&&child.getParent() instanceof LinearLayout){LinearLayout parent=(LinearLayout)child.getParent();int i=parent.indexOfChild(child);if(i>0&&parent.getChildAt(i-1) instanceof Button){Button toggle=(Button)parent.getChildAt(i-1);toggle.setText(toggle.getText().toString().replace("  +","  −"));}}child.setVisibility(View.VISIBLE);}v.post(()->{Rect r=new Rect();v.getDrawingRect(r);bookingScroll.offsetDescendantRectToMyCoords(v,r);bookingScroll.smoothScrollTo(0,r.top);});}}}
    /**
     * A selection pointing to a teacher no longer in the list is reset together with day and slot.
     */
    void renderTeachers(){note(availability,"1  선생님 선택 · 영어 수업");JSONArray teachers=data.optJSONArray("teachers");if(chosenTeacher()==null){selectedTeacherId="";selectedDay="";selectedSlotId="";}if(teachers==null||teachers.length()==0){note(availability,"예약할 수 있는 선생님이 아직 없어요. 잠시 후 다시 확인해주세요.");button(availability,"선생님 새로고침",this::load);return;}
        // Entries without an id are skipped. Selecting a teacher re-renders and restores the
        // vertical scroll after layout. The bio is trimmed, the literal text "null" is hidden, and
        // it is cut to 280 characters plus an ellipsis.
        for(int i=0;i<teachers.length();i++){JSONObject t=teachers.optJSONObject(i);if(t==null||t.optString("id").isEmpty())continue;String id=t.optString("id"),name=t.optString("name","영어 선생님");boolean on=id.equals(selectedTeacherId);Button b=button(availability,name+" · 영어",on,()->{int y=bookingScroll.getScrollY();selectedTeacherId=id;selectedDay="";selectedSlotId="";try{render(data);bookingScroll.post(()->bookingScroll.scrollTo(0,y));}catch(Exception e){}});b.setSelected(on);b.setContentDescription(name+" · 영어"+(on?" 선택됨":" 선택"));if(on){String bio=t.optString("bio","").trim();if(!bio.isEmpty()&&!bio.equals("null"))note(availability,bio.length()>280?bio.substring(0,280)+"…":bio);}}}
    /**
     * Groups slots by Seoul calendar date. Because slots() is sorted and the map keeps insertion
     * order, days appear chronologically. With no slots, the selected slot is cleared and a
     * refresh button is offered.
     */
    void renderTimes(){List<JSONObject> source=slots();LinkedHashMap<String,List<JSONObject>> grouped=new LinkedHashMap<>();for(JSONObject s:source)grouped.computeIfAbsent(day(s.optLong("starts_at")),k->new ArrayList<>()).add(s);if(grouped.isEmpty()){selectedSlotId="";note(availability,editingBooking.isEmpty()?"이 선생님의 예약 가능한 시간이 아직 없어요. 다른 선생님을 선택하거나 새로고침해주세요.":"변경 가능한 시간이 없어요. 기존 예약은 그대로 유지됩니다.");button(availability,"가능 시간 새로고침",this::load);return;}
        // A missing selected day falls back to the earliest day and clears the slot. A slot that
        // no longer qualifies is also cleared.
        if(!grouped.containsKey(selectedDay)){selectedDay=grouped.keySet().iterator().next();selectedSlotId="";}if(!selectedSlotId.isEmpty()&&chosenSlot()==null)selectedSlotId="";
        note(availability,"2  날짜 선택");days=new HorizontalScrollView(this);days.setHorizontalScrollBarEnabled(false);LinearLayout dayRow=new LinearLayout(this);days.addView(dayRow);availability.addView(days);
        // Day buttons use StudentUi.button directly, so they repeat the busy and account guard
        // inline. Both the horizontal and vertical scroll positions are restored after
        // re-rendering.
        for(Map.Entry<String,List<JSONObject>>entry:grouped.entrySet()){String d=entry.getKey();Button b=StudentUi.button(dayRow,format(entry.getValue().get(0).optLong("starts_at"),"M.d (E)"),d.equals(selectedDay),()->{if(busy||!checkAccount())return;int y=bookingScroll.getScrollY(),x=days.getScrollX();selectedDay=d;selectedSlotId="";try{render(data);days.post(()->days.scrollTo(x,0));bookingScroll.post(()->bookingScroll.scrollTo(0,y));}catch(Exception e){}});b.setSelected(d.equals(selectedDay));b.setContentDescription(format(entry.getValue().get(0).optLong("starts_at"),"M월 d일 E요일")+(d.equals(selectedDay)?" 선택됨":" 선택"));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);lp.setMargins(0,0,dp(8),dp(4));b.setLayoutParams(lp);}
        // Each slot is labelled with its Seoul start and end times plus the course suffix. Tapping
        // one selects it and re-renders, keeping the vertical scroll.
        note(availability,"3  시간 선택 · 15분 수업");for(JSONObject s:grouped.get(selectedDay)){String id=s.optString("id");boolean on=id.equals(selectedSlotId);Button slot=button(availability,format(s.optLong("starts_at"),"HH:mm")+" – "+format(s.optLong("ends_at"),"HH:mm")+courseSuffix(s)+(on?"   ✓ 선택됨":""),on,()->{int y=bookingScroll.getScrollY();selectedSlotId=id;try{render(data);bookingScroll.post(()->bookingScroll.scrollTo(0,y));}catch(Exception e){}});slot.setSelected(on);}
        note(availability,editingBooking.isEmpty()?"선택 후 아래에서 예약 내용을 확인해요. 확정 전에는 수강권을 확보하지 않아요.":"변경 내용을 확인한 뒤 확정해요. 기존 수강권을 그대로 사용합니다.");}
    /**
     * Appends brand and course only when non-empty. For example, brand "A" with an empty course
     * gives " · A".
     */
    private String courseSuffix(JSONObject s){String c=s.optString("course"),b=s.optString("brand_name");return (b.isEmpty()?"":" · "+b)+(c.isEmpty()?"":" · "+c);}
    /**
     * The "booking:" tag lets render find and unfold this card. Any status not listed is labelled
     * as completed. Join buttons are registered for the clock. The change-and-cancel fold is shown
     * only for booked lessons that have not started, and its toggle is assumed to be the child
     * just before the fold box. Results open only for active, completed or interrupted bookings
     * that have a call id.
     */
    void bookingCard(JSONObject b,boolean past){bookingCard(b,root,past);} void bookingCard(JSONObject b,LinearLayout parent,boolean past){LinearLayout c=StudentUi.card(parent);c.setTag("booking:"+b.optString("id"));String s=b.optString("status"),id=b.optString("id");boolean retry=b.optBoolean("canRejoin")&&now()<b.optLong("ends_at");text(c,retry?"다시 연결할 수 있어요":s.equals("booked")?"예약 확정":s.equals("active")?"수업 중":s.equals("connecting")?"전화 연결 중":s.equals("cancelled")?"예약 취소 · 수강권 반환":s.equals("missed")?"미연결 종료 · 수강권 반환":s.equals("interrupted")?"연결 중단":"수업 완료",13);text(c,format(b.optLong("starts_at"),"M월 d일 (E)"),22);text(c,format(b.optLong("starts_at"),"HH:mm")+" – "+format(b.optLong("ends_at"),"HH:mm"),27).setTextColor(StudentUi.BLUE);text(c,b.optString("teacherName","영어 선생님")+courseSuffix(b)+" · 15분",16);if(!past){if(s.equals("booked")||retry){note(c,retry?"예약 종료까지 추가 차감 없이 다시 입장해요. 이전 녹음은 아래 수업 내역에서 확인할 수 있어요.":"수업 5분 전부터 입장해 강사 전화를 기다릴 수 있어요.");Button joinButton=button(c,retry?"수업 다시 입장 · 추가 차감 없음":"수업 참여 준비",()->prepareJoin(b));joinButton.setEnabled(canJoin(b));joinButton.setAlpha(canJoin(b)?1:.4f);joinButtons.put(joinButton,b);if(s.equals("booked")&&now()<b.optLong("starts_at")){LinearLayout box=StudyPageUi.fold(c,"예약 변경·취소");Button toggle=(Button)c.getChildAt(c.indexOfChild(box)-1);toggle.setTextColor(StudentUi.MUTED);toggle.setTextSize(13f);toggle.setBackground(StudentUi.surface(this,Color.WHITE,12,false));button(box,"예약 시간 변경",()->chooseTime(b,data.optJSONArray("slots")));button(box,"예약 취소 · 수강권 반환",()->cancel(b));}}else note(c,"연결된 수업은 기존 통화 화면에서 이어가세요. 이 화면에서 새 통화를 시작하지 않아요.");}String call=b.optString("call_id","");if(!call.isEmpty()&&!call.equals("null")&&(s.equals("active")||s.equals("completed")||s.equals("interrupted")))button(c,"수업 결과·녹음·영상",()->openResult(call));
        // Each earlier attempt that connected and differs from the current call id gets its own
        // results button.
        JSONArray attempts=b.optJSONArray("attempts");if(attempts!=null)for(int i=0;i<attempts.length();i++){JSONObject a=attempts.optJSONObject(i);if(a!=null&&!a.isNull("connected_at")&&!a.optString("call_id").equals(call)){String previous=a.optString("call_id");button(c,"이전 연결 녹음·영상",()->openResult(previous));}}}
    /**
     * Results are refused while a call is in progress.
     */
    void openResult(String callId){if(callBusy()){message("진행 중인 수업을 먼저 종료해주세요.");return;}startActivity(new Intent(this,LessonResultActivity.class).putExtra("lessonId",callId));}
    /**
     * At most 5 notices are shown. Unread ones get a button whose path contains /notifications/,
     * so action() only reloads and keeps the current selection.
     */
    void renderNotices(LinearLayout parent,JSONArray notices){text(parent,"수업 알림",19);if(notices==null||notices.length()==0){note(parent,"예약 확정·변경·취소 알림이 여기에 모여요.");return;}for(int i=0;i<Math.min(5,notices.length());i++){JSONObject n=notices.optJSONObject(i);if(n==null)continue;String type=n.optString("type");LinearLayout c=StudentUi.card(parent);text(c,type.equals("reminder")?"곧 수업이 시작돼요":type.equals("rescheduled")?"예약 시간 변경":type.equals("cancelled")?"예약 취소 · 수강권 반환":"예약 확정",15);note(c,date(n.optLong("starts_at")));if(n.isNull("read_at"))button(c,"알림 확인",()->action("/api/bookings/notifications/"+Uri.encode(n.optString("id"))+"/read",new JSONObject(),false));}}
    /**
     * Back navigation is refused only while a write is in flight. Reads may be abandoned.
     */
    @Override public void onBackPressed(){if(posting){android.widget.Toast.makeText(this,"예약 처리가 끝날 때까지 잠시 기다려주세요.",android.widget.Toast.LENGTH_SHORT).show();return;}super.onBackPressed();}
    /**
     * Incrementing epoch makes any callback still queued from the executor discard its result
     * after shutdown.
     */
    @Override public void onDestroy(){epoch++;handler.removeCallbacks(clock);if(bookingDialog!=null)bookingDialog.dismiss();io.shutdown();super.onDestroy();}}
