/*
 * Routes two kinds of channel traffic through one class: key event replies, where target is
 * another handler that wraps a KeyEventCallback, and method calls, where target is the
 * MainActivity. Method calls start and stop the VPN service, report its status, and manage a
 * browser authorization flow. VPN and auth state lives on the activity in pendingVpnRequest,
 * pendingVpnResult, pendingAuthResult, pendingAuthUrl and timeoutRunnable. A start waiting for
 * consent, or a waiting auth call, therefore blocks a second one until those fields are cleared.
 */
package app.vpn;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.invocation.MethodCall;
import app.messaging.MethodHandler;
import app.messaging.ReplyHandler;
import app.results.MethodResult;
import app.tasks.TimeoutRunnable;
import app.tunnel.PendingVpnStartRequest;
import app.tunnel.StatusEvent;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import tech.dorverel.npv.npv_ui.MainActivity;
import tech.dorverel.npv.npv_ui.NpvVpnService;

    public final class VpnChannelHandler implements ReplyHandler, MethodHandler {
        /**
         * Request code passed to startActivityForResult, marking the VPN consent screen among the
         * activity's results.
         */
        public static final int VPN_PERMISSION_REQUEST_CODE = 0x1006;

        /**
         * Cast to VpnChannelHandler in onKeyEventReply and to MainActivity in onMethodCall, so the
         * object must match the path that uses it or the cast throws ClassCastException.
         */
        public final Object target;

        public VpnChannelHandler(Object target) {
            this.target = target;
        }

        @Override
        public void onKeyEventReply(Object replyObject) {
            // The reply target is another handler that wraps the key event callback.
            VpnChannelHandler replyTarget = (VpnChannelHandler) target;
            boolean isHandled = false;
            if (replyObject != null) {
                try {
                    JSONObject reply = (JSONObject) replyObject;
                    // A reply of {"handled":true} gives handle(true); a null reply or one without
                    // a boolean "handled" gives handle(false).
                    isHandled = reply.getBoolean("handled");
                } catch (JSONException e) {
                    Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                    // Fall through, because isHandled is initialized to false.
                }
            }
            // The callback sits two hops away: this handler's target is a handler whose own target
            // is the callback.
            KeyEventCallback callback = (KeyEventCallback) replyTarget.target;
            callback.handle(isHandled);
        }

        @Override
        public void onMethodCall(MethodCall call, MethodResult result) {
            MainActivity activity = (MainActivity) target;
            Intent intent;

            // A null method name becomes "" so the string switch cannot throw, and it falls to
            // notImplemented.
            switch (call.method != null ? call.method : "") {
                case "startVpn":
                    // Only one consent request may be open at a time, because the activity holds a
                    // single pendingVpnResult.
                    if (activity.pendingVpnResult != null) {
                        result.error("vpn_permission_pending", "VPN permission request is already in progress.", null);
                        return;
                    }

                    String runtimeConfigPath = (String) call.argument("runtimeConfigPath");
                    if (runtimeConfigPath != null) {
                        // Trimming makes an all-whitespace path such as "  " empty, so it is
                        // rejected as invalid_config.
                        runtimeConfigPath = StringsKt.trim(runtimeConfigPath).toString();
                    }
                    if (runtimeConfigPath == null || runtimeConfigPath.length() == 0) {
                        result.error("invalid_config", "The runtime config path is missing.", null);
                        return;
                    }

                    // The request is stored before prepare so it is still on the activity if the
                    // consent screen has to be shown.
                    activity.pendingVpnRequest = new PendingVpnStartRequest(runtimeConfigPath);

                    // VpnService.prepare returns null when this app already has VPN consent, and
                    // otherwise returns the intent for the system consent screen.
                    intent = VpnService.prepare(activity);

                    if (intent == null) {
                        try {
                            Intent startIntent = new Intent(activity, NpvVpnService.class);
                            startIntent.setAction("tech.dorverel.npv.npv_ui.action.START_VPN");
                            startIntent.putExtra("runtime_config_path", runtimeConfigPath);
                            // From API 26 the service is started as a foreground service, which
                            // the platform requires when starting services from the background.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                PlatformHelpers.startForegroundCompat(activity, startIntent);
                            } else {
                                activity.startService(startIntent);
                            }
                            // The service was started directly, so no request stays pending. The
                            // failure branch clears it too, so the next startVpn begins from a
                            // clean state.
                            activity.pendingVpnRequest = null;
                            result.success(null);
                        } catch (Exception e) {
                            activity.pendingVpnRequest = null;
                            result.error("vpn_start_failed", e.getMessage(), null);
                        }
                        return;
                    }

                    // The call is not answered here. Its result is held on the activity, and the
                    // check above rejects further starts until this field is cleared.
                    activity.pendingVpnResult = result;
                    activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE);
                    return;

                case "stopVpn":
                    // Clearing the pending state lets a later startVpn pass the guard above. A start
                    // still waiting for consent is answered first, as it will not be started now.
                    if (activity.pendingVpnResult != null) {
                        activity.pendingVpnResult.error("vpn_start_cancelled", "The VPN start was cancelled by stopVpn.", null);
                    }
                    activity.pendingVpnRequest = null;
                    activity.pendingVpnResult = null;
                    intent = new Intent(activity, NpvVpnService.class);
                    intent.setAction("tech.dorverel.npv.npv_ui.action.STOP_VPN");
                    // The stop intent is sent whether or not a session is running, and the call
                    // succeeds at once.
                    activity.startService(intent);
                    result.success(null);
                    return;

                case "status":
                    StatusEvent status = NpvVpnService.currentState;
                    @SuppressWarnings("unchecked")
                    Pair<String, Object>[] entries = new Pair[6];
                    entries[0] = new Pair<String, Object>("status", status.state);
                    entries[1] = new Pair<String, Object>("message", status.message);
                    entries[2] = new Pair<String, Object>("sessionId", status.sessionId);
                    entries[3] = new Pair<String, Object>("startedAt", status.startedAt);
                    entries[4] = new Pair<String, Object>("txBytes", status.txBytes);
                    entries[5] = new Pair<String, Object>("rxBytes", status.rxBytes);
                    // mapCapacity(6) sizes the map so all six status entries fit without a resize.
                    HashMap<String, Object> payload = new HashMap<>(MapsKt.mapCapacity(6));
                    for (int index = 0; index < 6; index++) {
                        Pair<String, Object> entry = entries[index];
                        payload.put(entry.getFirst(), entry.getSecond());
                    }
                    result.success(payload);
                    return;

                case "awaitAuthCallback": {
                    if (activity.pendingAuthResult != null) {
                        result.error("auth_callback_pending", "Authorization callback is already in progress.", null);
                        return;
                    }

                    // A URL that arrived before anyone waited is handed out once and then cleared,
                    // so a second call waits for a new one.
                    String existingAuthUrl = activity.pendingAuthUrl;
                    if (existingAuthUrl != null) {
                        activity.pendingAuthUrl = null;
                        result.success(existingAuthUrl);
                        return;
                    }

                    Integer requestedTimeoutMs = (Integer) call.argument("timeoutMs");
                    // With no timeoutMs argument the wait lasts 180000 ms, which is three minutes.
                    int timeoutMs = requestedTimeoutMs != null ? requestedTimeoutMs : 180000;
                    activity.pendingAuthResult = result;

                    // An earlier scheduled timeout is removed so it cannot fire against this new
                    // waiting result.
                    if (activity.timeoutRunnable != null) {
                        activity.handler.removeCallbacks(activity.timeoutRunnable);
                    }
                    activity.timeoutRunnable = new TimeoutRunnable(activity);
                    activity.handler.postDelayed(activity.timeoutRunnable, timeoutMs);
                    return;
                }

                case "openExternalUrl": {
                    String url = (String) call.argument("url");
                    if (url != null) {
                        url = StringsKt.trim(url).toString();
                    }
                    if (url == null || url.length() == 0) {
                        result.error("invalid_url", "The authorization URL is missing.", null);
                        return;
                    }

                    try {
                        // ACTION_VIEW with the BROWSABLE category opens the URL in an app that can
                        // browse it. When no app can, startActivity throws and the error is
                        // reported as open_url_failed.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        activity.startActivity(intent);
                        result.success(null);
                    } catch (Exception e) {
                        result.error("open_url_failed", e.getMessage(), null);
                    }
                    return;
                }

                default:
                    // Unknown method names, including a null name mapped to "", are reported as
                    // not implemented.
                    result.notImplemented();
                    return;
            }
        }
    }
