/*
 * Serves as a single adapter that answers many unrelated callback interfaces, where the object
 * stored in target decides what each call does. Every interface method casts target to the type it
 * needs, so an instance only works for the methods that match the target it was built with, and
 * any other call fails with ClassCastException. The work covers forwarding channel messages to a
 * dispatcher, turning accessibility channel messages into bridge calls, sending a binder request
 * to a remote service, answering layout bounds queries, logging profile-install results, handling
 * deferred deep-link responses and passing finished tasks on to waiting coroutines. Among the
 * callback methods, only onNetworkResponse and logEvent also read kind to choose a branch.
 */
package app.metadata;

import app.analytics.AnalyticsHolder;
import app.analytics.AppMeasurementImpl;
import app.analytics.FlagRegistry;
import app.analytics.LogEventTask;
import app.analytics.Logger2;
import app.analytics.MeasurementConfig;
import app.analytics.MeasurementDelegate;
import app.analytics.MeasurementUtils;
import app.analytics.NetworkCallback;
import app.analytics.ServiceLink;
import app.analytics.SessionPreferences;

import app.async.CancellableWaiter;

import app.base.ComponentHolder;

import app.binder.BaseProxy;
import app.binder.ParcelCodec;

import app.client.AccessibilityEventChannel;
import app.client.ConnectionFailedListener;
import app.client.RequestPayload;
import app.client.ServiceBindingCallback;
import app.client.ServiceClient;

import app.common.ConnectionFailedForwarder;

import app.config.TunConfig;
import app.config.TunConfigWrapper;

import app.connect.ConnectListener;
import app.connect.ConnectPlanner;
import app.connect.RemoteInvocation;

import app.coroutines.SuspendContinuation;

import app.engine.ChannelDispatcher;

import app.events.EventListenerBridge;

import app.flow.ValueCollector;
import app.flow.ValueFlow;

import app.futures.CompleterResolver;
import app.futures.ForwardingCollector;
import app.futures.FutureCompleter;

import app.imaging.DecodeCallback;
import app.imaging.HeaderListener;

import app.inject.ValueProvider;
import app.inject.ValueSource;

import app.intrinsics.SuspendIntrinsics;

import app.keyboard.MultiAdapter;

import app.layout.BoundsCallback;
import app.layout.ItemLayoutParams;
import app.layout.LayoutHost;

import app.messaging.ChannelHandler;
import app.messaging.ChannelMessageHandler;
import app.messaging.ChannelMessenger;
import app.messaging.ChannelReply;

import app.profile.InstallDiagnostics;

import app.service.ServiceClientImpl;
import app.service.ServiceProxy;

import app.status.ConnectionStatus;

import app.streams.MappedFlow;

import app.work.CompleterHost;

import tasks.CompletionListener;
import tasks.PendingTask;
import tasks.PendingTaskImpl;
import tasks.PendingTaskSource;
import tasks.SuccessListener;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.gms.internal.measurement.Q1_2;
import com.google.android.gms.internal.measurement.u7;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import io.flutter.view.n_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHandler implements
        ServiceBindingCallback, ConnectionFailedListener, RemoteInvocation,
        ValueFlow, CompleterResolver, ValueSource,
        InstallDiagnostics, BoundsCallback, NetworkCallback,
        SuccessListener, CompletionListener,
        ChannelMessenger, ChannelMessageHandler {


    /**
     * Fixed at construction; the typed constructors set 2, 3, 8, 19 or 28, and onNetworkResponse
     * and logEvent switch on it to pick a branch.
     */
    public final int kind;
    public static volatile PluginHandler instance;
    /**
     * The single collaborator that each interface method casts and delegates to; its required type
     * depends on which method the caller will use.
     */
    public final Object target;

    /**
     * General form: the caller must pair the kind with a target of the type that kind's methods
     * cast to.
     */
    public PluginHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public PluginHandler(ConnectPlanner planner, ConnectListener listener) {
        this.kind = 2;
        this.target = planner;
    }
    public PluginHandler(ServiceClient client) {
        this.kind = 3;
        // Checking here makes a missing client fail at construction instead of later inside
        // onBindingResult or onConnectionFailed.
        Objects.requireNonNull(client);
        this.target = client;
    }

    public PluginHandler(int kind){
        this.kind = kind;
        // Builds a fresh container as target from the kind alone: 9 gets an ArrayList (the list
        // snapshot copies), 20 a new PendingTaskImpl, 27 a ConcurrentHashMap with initial capacity
        // 16, and every other kind a HashSet.
        switch (kind){
            case 9:
                this.target = new ArrayList();
                new HashMap();
                new HashMap();
            break;
            case 20:
                this.target = new PendingTaskImpl();
            break;
            case 27:
                this.target = new ConcurrentHashMap<String, String>(16);
            break;
            default:
                this.target = new HashSet();
            break;
        }
    }

    public PluginHandler(boolean initial) {
        this.kind = 8;
        // Wrapping the starting value in an AtomicBoolean lets the flag be read and changed from
        // several threads.
        this.target = new AtomicBoolean(initial);
    }

    public PluginHandler(PluginHandler pluginHandler, MultiAdapter multiAdapter) {
        // The adapter becomes target because onSuccess later completes the task held by its
        // delegate.
        this.kind = 19;
        this.target = multiAdapter;
        Objects.requireNonNull(pluginHandler);
    }

    public PluginHandler(AppMeasurementSdk appMeasurementSdk, u7 reply) {
        this.kind = 28;
        this.target = reply;
        // The bridge is built on this instance while the constructor is still running, so kind and
        // target are assigned before it is handed over.
        appMeasurementSdk.a(new EventListenerBridge(1, this));
    }

    /**
     * setHandler, send and sendWithReply all need target to be a ChannelDispatcher and pass their
     * arguments straight through.
     */
    @Override
    public void setHandler(String channel, ChannelHandler message) {
        ((ChannelDispatcher) this.target).setHandler(channel, message);
    }

    @Override
    public void accept(Object t, Object u) {
        // Needs t to be a ServiceClientImpl whose service is a ServiceProxy, u a PendingTaskSource
        // and target the RequestPayload to send, possibly null.
        try {
            ServiceClient client = (ServiceClientImpl) t;
            PendingTaskSource source = (PendingTaskSource) u;
            BaseProxy proxy = (ServiceProxy) client.getService();
            RequestPayload payload = (RequestPayload) target;

            Parcel p = Parcel.obtain();
            // The interface token goes first so the receiving side can check the descriptor before
            // it reads anything else.
            p.writeInterfaceToken(proxy.descriptor);
            int i = ParcelCodec.flags;
            // A leading int marks presence: 0 means nothing follows, 1 means the payload's parcel
            // form follows, e.g. a null payload sends only the token and a 0.
            if (payload == null) {
                p.writeInt(0);
            } else {
                p.writeInt(1);
                payload.writeToParcel(p, 0);
            }
            try {
                // Transaction code 1 with flag 1, the one-way flag, and no reply parcel, so the
                // call returns without waiting for the remote side to finish.
                proxy.remote.transact(1, p, null, 1);
            } finally {
                p.recycle();
            }
            // Reached only when transact did not throw, so the task succeeds with a null result
            // only after the request was handed to the binder.
            source.setResult(null);
        } catch (Throwable throwable) {
            // Any failure, including a checked RemoteException, is rethrown unchanged so it can
            // leave a method whose signature declares no checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void onBindingResult(ConnectionStatus status) {
        ServiceClient client = (ServiceClient) this.target;
        // Code 0 counts as success and leads to a request for the remote service with a null first
        // argument and the client's scopes; any other code goes to the client's failure listener,
        // and is dropped when no listener is set.
        if (status.code == 0) {
            client.requestRemoteService(null, client.getScopes());
            return;
        }
        ConnectionFailedListener failedListener = client.failedListener;
        if (failedListener != null) {
            failedListener.onConnectionFailed(status);
        }
    }

    @Override
    public int getParentEnd() {
        // The end of the usable vertical area is the host height minus bottom padding, e.g. height
        // 800 with padding 16 gives 784.
        return ((LayoutHost) this.target).height - ((LayoutHost) this.target).getPaddingBottom();
    }

    @Override
    public void onMessage(Object obj, u7 reply) {
        AccessibilityEventChannel channel = (AccessibilityEventChannel) this.target;
        // With no handler attached every message is acknowledged with a null reply and otherwise
        // ignored.
        if (channel.handler == null) {
            reply.q(null);
            return;
        }
        // The message is a map holding a "type" string; tooltip and announce read "message" from
        // its nested "data" map, while tap, longPress and focus read "nodeId" from the top level,
        // and a missing node id or message skips the action.
        HashMap map = (HashMap) obj;
        String type = (String) map.get("type");
        HashMap data = (HashMap) map.get("data");
        switch (type) {
            case "tooltip":
                String tooltip = (String) data.get("message");
                if (tooltip != null) {
                    n_2 tooltipBridge = (n_2) ((io.flutter.view.c_2) channel.handler).a;
                    // From API 28 the tooltip case does nothing further; earlier versions add the
                    // tooltip to the text of an event obtained from the bridge and pass that event
                    // back to the bridge.
                    if (Build.VERSION.SDK_INT >= 28) {
                        break;
                    }
                    AccessibilityEvent accessibilityEvent = tooltipBridge.d(0, 32);
                    accessibilityEvent.getText().add(tooltip);
                    tooltipBridge.h(accessibilityEvent);
                }
                break;
            // The longPress, tap and focus cases differ only in the second argument given with the
            // node id: 2, 1 and 8.
            case "longPress":
                Integer longPressNode = (Integer) map.get("nodeId");
                if (longPressNode != null) {
                    n_2 longPressBridge = (n_2) ((io.flutter.view.c_2) channel.handler).a;
                    longPressBridge.g(longPressNode.intValue(), 2);
                }
                break;
            case "tap":
                Integer tapNode = (Integer) map.get("nodeId");
                if (tapNode != null) {
                    n_2 tapBridge = (n_2) ((io.flutter.view.c_2) channel.handler).a;
                    tapBridge.g(tapNode.intValue(), 1);
                }
                break;
            case "focus":
                Integer focusNode = (Integer) map.get("nodeId");
                if (focusNode != null) {
                    n_2 focusBridge = (n_2) ((io.flutter.view.c_2) channel.handler).a;
                    focusBridge.g(focusNode.intValue(), 8);
                }
                break;
            case "announce":
                String announcement = (String) data.get("message");
                if (announcement != null) {

                    io.flutter.view.c_2 announceHandler = (io.flutter.view.c_2) channel.handler;
                    // On API 36 and later a deprecation warning is logged first, but the
                    // announcement is still made on the bridge's view.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w("AccessibilityBridge", "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)");
                    }
                    ((n_2) announceHandler.a).a.announceForAccessibility(announcement);
                }
                break;
        }
        // Every recognized or unknown type reaches exactly one null reply here, including the
        // tooltip case that breaks early on newer APIs.
        reply.q(null);
    }

    /**
     * Forwards the reply callback unchanged; send below uses the same dispatcher call with a null
     * reply.
     */
    @Override
    public void sendWithReply(String channel, ByteBuffer byteBuffer, ChannelReply reply) {
        ((ChannelDispatcher) this.target).sendWithReply(channel, byteBuffer, reply);
    }

    /**
     * Needs target to be a ConnectionFailedForwarder and passes the status through unchanged.
     */
    @Override
    public void onConnectionFailed(ConnectionStatus status) {
        ((ConnectionFailedForwarder) this.target).onConnectionFailed(status);
    }

    @Override
    public int getChildStart(View view) {
        ItemLayoutParams params = (ItemLayoutParams) view.getLayoutParams();
        // A child's start is its top minus the top decoration inset and top margin, e.g. top 100,
        // inset 4 and margin 8 give 88, so the measured span includes decoration and margin.
        return view.getTop() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.top
                - ((ViewGroup.MarginLayoutParams) params).topMargin;
    }

    @Override
    public Object get() {
        // Each call reads the provider again and wraps the result in a new TunConfigWrapper;
        // nothing is cached here.
        TunConfig config = (TunConfig) ((ValueProvider) target).get();
        return new TunConfigWrapper(config);
    }

    /**
     * A null reply tells the dispatcher that no answer is expected.
     */
    @Override
    public void send(String channel, ByteBuffer byteBuffer) {
        ((ChannelDispatcher) this.target).sendWithReply(channel, byteBuffer, null);
    }

    /**
     * The success value is ignored; the adapter's delegate must be a PendingTaskSource whose task
     * is then completed.
     */
    @Override
    public void onSuccess(Object obj) {
        ((PendingTaskSource) ((MultiAdapter) this.target).delegate).
                task.complete();
    }

    @Override
    public void onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public Object collect(ValueCollector collector, SuspendContinuation continuation) {
        Object result = ((MappedFlow) this.target).collect(new ForwardingCollector(collector, 0), continuation);
        // If the mapped flow suspends, the suspension marker is returned unchanged so the caller
        // suspends too; any other outcome is reported as Unit.
        return result == SuspendIntrinsics.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    /**
     * Codes 6, 7 and 8 are logged as errors with data cast to Throwable. All other codes are logged
     * at debug level, and 9 or unlisted codes give an empty message. The code is recorded on the
     * receiver in both cases.
     */
    @Override
    public void onResult(int code, Object data) {
        String str;
        if (code == 6 || code == 7 || code == 8) {
            switch (code) {
                case 1:
                    str = "RESULT_INSTALL_SUCCESS";
                    break;
                case 2:
                    str = "RESULT_ALREADY_INSTALLED";
                    break;
                case 3:
                    str = "RESULT_UNSUPPORTED_ART_VERSION";
                    break;
                case 4:
                    str = "RESULT_NOT_WRITABLE";
                    break;
                case 5:
                    str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                    break;
                case 6:
                    str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                    break;
                case 7:
                    str = "RESULT_IO_EXCEPTION";
                    break;
                case 8:
                    str = "RESULT_PARSE_EXCEPTION";
                    break;
                case 9:
                default:
                    str = "";
                    break;
                case 10:
                    str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                    break;
                case 11:
                    str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                    break;
            }

            // The cast requires data to be a Throwable or null for these codes, and a failing cast
            // stops the method before the code is recorded on the receiver.
            Log.e("ProfileInstaller", str, (Throwable) data);
        } else {
            // e.g. code 1 logs "RESULT_INSTALL_SUCCESS" at debug level and code 12 logs an empty
            // message.
            switch (code) {
                case 1:
                    str = "RESULT_INSTALL_SUCCESS";
                    break;
                case 2:
                    str = "RESULT_ALREADY_INSTALLED";
                    break;
                case 3:
                    str = "RESULT_UNSUPPORTED_ART_VERSION";
                    break;
                case 4:
                    str = "RESULT_NOT_WRITABLE";
                    break;
                case 5:
                    str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                    break;
                case 6:
                    str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                    break;
                case 7:
                    str = "RESULT_IO_EXCEPTION";
                    break;
                case 8:
                    str = "RESULT_PARSE_EXCEPTION";
                    break;
                case 9:
                default:
                    str = "";
                    break;
                case 10:
                    str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                    break;
                case 11:
                    str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                    break;
            }
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    @Override
    public View getChildAt(int i) {
        return ((LayoutHost) this.target).getChildAt(i);
    }

    @Override
    public int getParentStart() {
        // The usable vertical area starts right after the top padding, pairing with getParentEnd.
        return ((LayoutHost) this.target).getPaddingTop();
    }

    @Override
    public int getChildEnd(View view) {
        ItemLayoutParams params = (ItemLayoutParams) view.getLayoutParams();
        // Mirrors getChildStart downward, e.g. bottom 200, inset 4 and margin 8 give 212.
        return view.getBottom() + ((ItemLayoutParams) view.getLayoutParams()).decorInsets.bottom + ((ViewGroup.MarginLayoutParams) params).bottomMargin;
    }

    @Override
    public Object attachCompleter(FutureCompleter completer) {
        // The host's return value from attach is passed back unchanged.
        return ((CompleterHost) this.target).attach(completer);
    }

    @Override
    public void onNetworkResponse(int status, Throwable error, byte[] body) {
        // Kind 14 reaches the measurement app through a holder's owner, while every other kind has
        // the app itself as target; both branches then take the same steps.
        switch (kind) {
            case 14: {
                ComponentHolder holder = (AnalyticsHolder) target;
                // Statuses 200 and 204 are accepted and so is 304; any other status logs a warning
                // with the status and error and stops.
                if (status != 200 && status != 204) {
                    if (status != 304) {
                        Logger2 failureLogger = ((AppMeasurementImpl) holder.owner).log;
                        AppMeasurementImpl.checkLog(failureLogger);
                        failureLogger.warnLog.logWithTwoArgs(status, error, "Network Request for Deferred Deep Link failed. response, exception");
                        return;
                    }
                    status = 304;
                }
                // A non-null error still counts as a failure even with an accepted status, e.g.
                // status 200 with an exception ends in the warning at the end of this branch.
                if (error == null) {
                    AppMeasurementImpl app = (AppMeasurementImpl) holder.owner;
                    SessionPreferences prefs = app.prefs;
                    MeasurementConfig config = app.config;
                    Logger2 logger2 = app.log;
                    MeasurementUtils utils = app.utils;
                    AppMeasurementImpl.checkComponent(prefs);
                    // The retrieved flag is set before the body is looked at, so an empty,
                    // unparsable or invalid response still marks the link as retrieved.
                    prefs.deepLinkRetrieved.set(true);
                    // A null or zero-length body skips parsing and logs that the response was
                    // empty.
                    if (body != null && body.length != 0) {
                        // The bytes are decoded with the platform default charset.
                        String str = new String(body);
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            // A missing or empty "deeplink" value ends processing with a debug
                            // message and logs no event.
                            String deepLink = jSONObject.optString("deeplink", "");
                            if (TextUtils.isEmpty(deepLink)) {
                                AppMeasurementImpl.checkLog(logger2);
                                logger2.debugLog.log("Deferred Deep Link is empty.");
                                return;
                            }
                            String gclid = jSONObject.optString("gclid", "");
                            String gbraid = jSONObject.optString("gbraid", "");
                            String gadSource = jSONObject.optString("gad_source", "");
                            // A missing timestamp becomes 0.0 and is saved with the link later.
                            double timestamp = jSONObject.optDouble("timestamp", 0.0);
                            Bundle bundle = new Bundle();
                            AppMeasurementImpl.checkComponent(utils);
                            // An invalid link is never saved; if the campaign flag is on and the
                            // identifier is usable, an "_cmp" event is still logged, holding only
                            // the campaign parameters and "_cis", without gclid, gbraid or
                            // gad_source.
                            if (!utils.isValidDeepLink(deepLink)) {
                                AppMeasurementImpl.checkLog(logger2);
                                logger2.warnLog.logWithThreeArgs("Deferred Deep Link validation failed. gclid, gbraid, deep link",
                                        gclid, gbraid, deepLink);
                                Q1_2.a();
                                if (config.isEnabled(null, FlagRegistry.deepLinkCampaign) && MeasurementUtils.isUsable(app.getIdentity().getIdentifier())) {
                                    utils.addCampaignParams(bundle, Uri.parse(deepLink), false);
                                    bundle.putString("_cis", "ddp");
                                    MeasurementDelegate delegate = app.delegate;
                                    AppMeasurementImpl.checkDelegate(delegate);
                                    delegate.logEvent("auto", "_cmp", bundle);
                                }
                                return;
                            }
                            // gbraid and gad_source are added only when non-empty, whereas gclid
                            // is always put, possibly as an empty string.
                            if (!TextUtils.isEmpty(gbraid)) {
                                bundle.putString("gbraid", gbraid);
                            }
                            if (!TextUtils.isEmpty(gadSource)) {
                                bundle.putString("gad_source", gadSource);
                            }
                            bundle.putString("gclid", gclid);
                            bundle.putString("_cis", "ddp");
                            Q1_2.a();
                            // Campaign parameters from the link are added only when the flag is on
                            // and the identifier is usable, but the "_cmp" event is logged either
                            // way.
                            if (config.isEnabled(null, FlagRegistry.deepLinkCampaign) && MeasurementUtils.isUsable(app.getIdentity().getIdentifier())) {
                                utils.addCampaignParams(bundle, Uri.parse(deepLink), true);
                            }
                            MeasurementDelegate delegate = app.delegate;
                            AppMeasurementImpl.checkDelegate(delegate);
                            delegate.logEvent("auto", "_cmp", bundle);
                            // Only a non-empty link that passed validation reaches this save, and
                            // it is stored after the event has been logged.
                            utils.saveDeepLink(deepLink, timestamp);
                            return;
                        } catch (JSONException e) {
                            Logger2 parseLogger = app.log;
                            AppMeasurementImpl.checkLog(parseLogger);
                            parseLogger.errorLog.logWithArg("Failed to parse the Deferred Deep Link response. exception", e);
                            return;
                        }
                    }
                    AppMeasurementImpl.checkLog(logger2);
                    logger2.debugLog.log("Deferred Deep Link response empty.");
                    return;
                }
                // Reached when the status was accepted but an error came with it.
                Logger2 failureLogger = ((AppMeasurementImpl) holder.owner).log;
                AppMeasurementImpl.checkLog(failureLogger);
                failureLogger.warnLog.logWithTwoArgs(status, error, "Network Request for Deferred Deep Link failed. response, exception");
                return;
            }
            default: {
                // Delegate, config and logger are read once up front and used by every path below.
                AppMeasurementImpl app = (AppMeasurementImpl) target;
                MeasurementDelegate measurementDelegate = app.delegate;
                MeasurementConfig config = app.config;
                Logger2 logger = app.log;
                // Same status rule as kind 14: 200, 204 and 304 pass, everything else warns and
                // stops.
                if (status != 200 && status != 204) {
                    if (status != 304) {
                        AppMeasurementImpl.checkLog(logger);
                        logger.warnLog.logWithTwoArgs(status, error, "Network Request for Deferred Deep Link failed. response, exception");
                        return;
                    }
                    status = 304;
                }
                if (error == null) {
                    SessionPreferences prefs = app.prefs;
                    AppMeasurementImpl.checkComponent(prefs);
                    prefs.deepLinkRetrieved.set(true);
                    // Parsing, validation and logging follow kind 14 step by step, using the
                    // delegate read at the top.
                    if (body != null && body.length != 0) {
                        String str = new String(body);
                        try {
                            JSONObject jSONObject = new JSONObject(str);
                            String deepLink = jSONObject.optString("deeplink", "");
                            if (TextUtils.isEmpty(deepLink)) {
                                AppMeasurementImpl.checkLog(logger);
                                logger.debugLog.log("Deferred Deep Link is empty.");
                                return;
                            }
                            String gclid = jSONObject.optString("gclid", "");
                            String gbraid = jSONObject.optString("gbraid", "");
                            String gadSource = jSONObject.optString("gad_source", "");
                            double timestamp = jSONObject.optDouble("timestamp", 0.0);
                            Bundle bundle = new Bundle();
                            MeasurementUtils utils = app.utils;
                            AppMeasurementImpl.checkComponent(utils);
                            if (!utils.isValidDeepLink(deepLink)) {
                                AppMeasurementImpl.checkLog(logger);
                                logger.warnLog.logWithThreeArgs("Deferred Deep Link validation failed. gclid, gbraid, deep link",
                                        gclid, gbraid, deepLink);
                                Q1_2.a();
                                if (config.isEnabled(null, FlagRegistry.deepLinkCampaign) && MeasurementUtils.isUsable(app.getIdentity().getIdentifier())) {
                                    utils.addCampaignParams(bundle, Uri.parse(deepLink), false);
                                    bundle.putString("_cis", "ddp");
                                    measurementDelegate.logEvent("auto", "_cmp", bundle);
                                }
                                return;
                            }
                            if (!TextUtils.isEmpty(gbraid)) {
                                bundle.putString("gbraid", gbraid);
                            }
                            if (!TextUtils.isEmpty(gadSource)) {
                                bundle.putString("gad_source", gadSource);
                            }
                            bundle.putString("gclid", gclid);
                            bundle.putString("_cis", "ddp");
                            Q1_2.a();
                            if (config.isEnabled(null, FlagRegistry.deepLinkCampaign) && MeasurementUtils.isUsable(app.getIdentity().getIdentifier())) {
                                utils.addCampaignParams(bundle, Uri.parse(deepLink), true);
                            }
                            // Unlike the invalid-link path, this event is logged whether or not
                            // the campaign flag is on.
                            measurementDelegate.logEvent("auto", "_cmp", bundle);
                            utils.saveDeepLink(deepLink, timestamp);
                            return;
                        } catch (JSONException e) {
                            AppMeasurementImpl.checkLog(logger);
                            logger.errorLog.logWithArg("Failed to parse the Deferred Deep Link response. exception", e);
                            return;
                        }
                    }
                    AppMeasurementImpl.checkLog(logger);
                    logger.debugLog.log("Deferred Deep Link response empty.");
                    return;
                }
                // An accepted status that came with an error ends here.
                AppMeasurementImpl.checkLog(logger);
                logger.warnLog.logWithTwoArgs(status, error, "Network Request for Deferred Deep Link failed. response, exception");
                return;
            }
        }
    }

    @Override
    public void onComplete(PendingTask task) {
        // The exception is checked first, so a task that carries one resumes the waiter with a
        // failure even if it is also marked cancelled.
        Exception exception = task.getException();
        if (exception == null) {
            // Needs the task to be a PendingTaskImpl to read its cancelled flag; a cancelled task
            // cancels the waiter with no cause, and otherwise the waiter resumes with the task's
            // result.
            if (((PendingTaskImpl) task).canceled) {
                ((CancellableWaiter) this.target).cancel(null);
                return;
            } else {
                ((CancellableWaiter) this.target).resumeWith(Result.constructor_impl(task.getResult()));
                return;
            }
        }
        ((CancellableWaiter) this.target).resumeWith(Result.constructor_impl(kotlin.ResultKt.createFailure(exception)));
    }

    public Bitmap decodeBitmap(final ByteBuffer buffer, final DecodeCallback listener)
    {
        // ImageDecoder exists only from API 28, so this method must not run on older devices.
        final ImageDecoder.Source source = ImageDecoder.createSource(buffer);
        try {
            // The header listener is built on this handler and gets the chance to adjust decoding
            // once the image header is read.
            return ImageDecoder.decodeBitmap(source, new HeaderListener(this));
        } catch (IOException e) {
            // A decode IOException is logged and turned into a null return, so callers must handle
            // null instead of an exception.
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
            return null;
        }
    }

    public List snapshot(){
        // An empty list returns the shared immutable empty list, so callers must not modify what
        // they get back.
        if (((ArrayList) target).isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        // The copy is made while holding the list's lock, so the caller can iterate the result
        // without holding it.
        synchronized ((ArrayList) target) {
            return new ArrayList((ArrayList)target);
        }
    }

    /**
     * Kind 17 throws on a non-empty appId. Otherwise it logs an "_err" event with origin "auto",
     * stamped with wall-clock and elapsed-realtime times.
     */
    public void logEvent(String appId, String eventName, Bundle bundle) {
        switch (this.kind) {
            case 17:
                MeasurementDelegate measurementDelegate = (MeasurementDelegate) target;
                if (!TextUtils.isEmpty(appId)) {
                    // Touching the delegate first makes a null target fail with
                    // NullPointerException before the state error is thrown.
                    measurementDelegate.getClass();
                    throw new IllegalStateException("Unexpected call on client side");
                }
                AppMeasurementImpl localAppMeasurement = (AppMeasurementImpl) measurementDelegate.owner;
                // getClass throws if the clock is null, so a missing clock fails before any time
                // is read.
                localAppMeasurement.clock.getClass();
                long now = System.currentTimeMillis();
                localAppMeasurement.clock.getClass();
                // Wall-clock and elapsed times are read back to back, and both trailing flags are
                // passed as true.
                measurementDelegate.logEventAt("auto", "_err", bundle, true, true, now, SystemClock.elapsedRealtime());
                break;
            default:
                // A non-empty appId posts a LogEventTask to the scheduler. An empty one logs an
                // error when app is set and otherwise drops the event silently.
                ServiceLink serviceLink = (ServiceLink) target;
                if (!TextUtils.isEmpty(appId)) {
                    // The posted task carries this handler together with the event arguments, so
                    // the logging runs later on the scheduler instead of on the calling thread.
                    serviceLink.getScheduler().post(new LogEventTask(this, appId, eventName, bundle));
                } else {
                    AppMeasurementImpl app = serviceLink.app;
                    if (app != null) {
                        Logger2 logger = app.log;
                        AppMeasurementImpl.checkLog(logger);
                        logger.errorLog.logWithArg("AppId not known when logging event", eventName);
                    }
                }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
