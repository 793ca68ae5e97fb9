/*
 * Links the app's call to Android's Telecom framework as a self-managed phone account. register
 * adds the account; the system then asks for an outgoing or incoming Connection, which is kept in
 * the static current field used by routeSpeaker, active and ended. On API 34 and up, a speaker or
 * earpiece choice is held in desiredEndpoint until the system reports a matching call endpoint;
 * older versions use setAudioRoute directly. Connection callbacks write the real route into
 * CallApp.app.speakerOn and post call-ending work to the main handler, and ended clears all the
 * shared state.
 */
package com.peltedor.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Self-managed system call integration: registers the Learnex phone account, creates
 * incoming and outgoing connections and controls the audio route.
 */
public class StudioConnectionService extends ConnectionService {
    /**
     * Static state shared by the whole process: the one live connection, the last endpoint list
     * the system reported, and the endpoint type waiting to be applied.
     */
    static Connection current;
    static List<CallEndpoint> endpoints = Collections.emptyList();
    static Integer desiredEndpoint;

    /** Returns false when the system connection is not available. */
    static boolean routeSpeaker(boolean speaker) {
        // True means only that the change was queued on the main thread; current is checked again
        // inside, since ended may clear it before the post runs.
        if (current == null) return false;
        CallApp.app.main.post(() -> {
            if (current == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                desiredEndpoint = speaker ? CallEndpoint.TYPE_SPEAKER : CallEndpoint.TYPE_EARPIECE;
                applyEndpoint();
            } else {
                current.setAudioRoute(speaker ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
            }
        });
        return true;
    }

    /**
     * Does nothing until the reported list contains the desired type. A speaker request made
     * before any endpoints arrive stays pending and is applied when
     * onAvailableCallEndpointsChanged calls this again.
     */
    static void applyEndpoint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && current != null && desiredEndpoint != null) {
            for (CallEndpoint endpoint : endpoints) {
                if (endpoint.getEndpointType() == desiredEndpoint) {
                    // The pending type is cleared before the request so later list updates do not
                    // repeat it, and local copies keep the callback tied to this connection and
                    // type.
                    Connection connection = current; int type = desiredEndpoint; desiredEndpoint = null;
                    connection.requestCallEndpointChange(endpoint, CallApp.app.getMainExecutor(),
                            new OutcomeReceiver<Void, CallEndpointException>() {
                                @Override public void onResult(Void result) {}

                                @Override public void onError(CallEndpointException error) {
                                    // On failure, the old route API is used as a fallback, but
                                    // only if this connection is still the current one.
                                    if (current == connection) connection.setAudioRoute(type == CallEndpoint.TYPE_SPEAKER ?
                                            CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
                                }
                            });
                    return;
                }
            }
        }
    }

    static PhoneAccountHandle account(Context c) {
        // The handle is built from this service's component and a fixed id, so registering and
        // placing calls refer to the same account.
        return new PhoneAccountHandle(new ComponentName(c, StudioConnectionService.class), "english-studio");
    }

    static void register(Context c) {
        TelecomManager t = (TelecomManager)c.getSystemService(TELECOM_SERVICE);
        // A self-managed account has the app draw its own call UI; calls use the learnex URI
        // scheme.
        t.registerPhoneAccount(PhoneAccount.builder(account(c), "Learnex 통화")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme("learnex")
                .build());
    }

    @Override public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection c = new Connection() {
            @Override public void onAvailableCallEndpointsChanged(List<CallEndpoint> available) {
                // A copy of the list is stored for applyEndpoint, which then retries any pending
                // route.
                endpoints = new ArrayList<>(available); applyEndpoint();
            }
            @Override public void onCallEndpointChanged(CallEndpoint endpoint) {
                CallApp.app.speakerOn = endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER;
            }
            @Override public void onCallAudioStateChanged(CallAudioState state) {
                // From API 34 the endpoint callback above sets speakerOn, so this older callback
                // is used only below that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) CallApp.app.speakerOn = state.getRoute() == CallAudioState.ROUTE_SPEAKER;
            }
            // Work is posted to the app's main handler; service may be null, in which case nothing
            // is finished.
            @Override public void onDisconnect() { CallApp.app.main.post(() -> {
                if (CallApp.app.service != null) CallApp.app.service.finish("통화 종료", true);
            }); }
            @Override public void onAbort() { onDisconnect(); }
        };
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName(CallApp.app.caller, TelecomManager.PRESENTATION_ALLOWED);
        c.setAudioModeIsVoip(true);
        // The call starts as dialing and becomes active here only if the app is already connected;
        // otherwise active() does it later.
        c.setDialing();
        current = c;
        if (CallApp.app.connected) c.setActive();
        return c;
    }

    @Override public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        CallApp.app.main.post(() -> {
            // The connection could not be made, e.g. because of another call or system settings,
            // so the app's call is finished with that reason.
            if (CallApp.app.service != null) CallApp.app.service.finish("다른 통화 또는 시스템 설정 때문에 발신하지 못했습니다", true);
        });
    }

    @Override public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection c = new Connection() {
            @Override public void onAvailableCallEndpointsChanged(List<CallEndpoint> available) {
                endpoints = new ArrayList<>(available); applyEndpoint();
            }
            @Override public void onCallEndpointChanged(CallEndpoint endpoint) {
                CallApp.app.speakerOn = endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER;
            }
            @Override public void onCallAudioStateChanged(CallAudioState state) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    CallApp.app.speakerOn = state.getRoute() == CallAudioState.ROUTE_SPEAKER;
            }
            @Override public void onShowIncomingCallUi() { CallApp.app.main.post(() -> {
                // The system asks the self-managed app to show its own incoming UI, here a ring
                // notification.
                if (CallApp.app.service != null) CallApp.app.service.ringNotification();
            }); }
            @Override public void onAnswer() { CallApp.app.main.post(() -> {
                // NEW_TASK is needed to start an activity from a service context; the answer
                // action tells MainActivity to answer.
                startActivity(new Intent(StudioConnectionService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("answer"));
            }); }
            @Override public void onReject() { CallApp.app.main.post(() -> { if (CallApp.app.service != null) CallApp.app.service.finish("거절됨", true); }); }
            @Override public void onDisconnect() { CallApp.app.main.post(() -> {
                if (CallApp.app.service != null) CallApp.app.service.finish("통화 종료", true);
            }); }
        };
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // Incoming calls always show the same fixed address.
        c.setAddress(Uri.parse("englishcall:teacher"), TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName(CallApp.app.callerDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        c.setAudioModeIsVoip(true); c.setRinging(); current = c;
        return c;
    }

    @Override public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        CallApp.app.main.post(() -> {
            if (CallApp.app.service != null) CallApp.app.service.finish("다른 통화 또는 시스템 설정 때문에 수신하지 못했습니다", true);
        });
    }

    /**
     * Marks the call active once the app connects; does nothing when no connection exists.
     */
    static void active() { if (current != null) current.setActive(); }
    static void ended() {
        // Endpoint state and the speaker flag are reset even when no connection exists.
        endpoints = Collections.emptyList(); desiredEndpoint = null; CallApp.app.speakerOn = false;
        if (current != null) {
            current.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            // After this, current is null, so routeSpeaker returns false until a new connection is
            // made.
            current.destroy(); current = null;
        }
    }
}
