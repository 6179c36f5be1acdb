/*
 * Runs one of many unrelated jobs from a single Runnable. The int kind set by the constructor
 * picks a branch in run(), and the target and payload fields carry that branch's inputs, cast to
 * whatever types the branch expects. The branches cover finishing a service connection or sign-in,
 * refreshing cached flags, draining dispatcher and serial-executor queues, many measurement steps
 * including full startup in initializeAnalytics, task continuations and listener delivery, and a
 * timed download whose throughput is reported. Any Throwable leaving a branch is passed through
 * rethrow unchanged. Kinds 4 and 28 reuse payload as the slot for the task currently running, so
 * payload changes while those instances run.
 */
package app.connect;

import app.analytics.AppIdResolver;
import app.analytics.AppMeasurementImpl;
import app.analytics.ConsentTask;
import app.analytics.DelayedTask;
import app.analytics.EventManager;
import app.analytics.EventRecord;
import app.analytics.EventTask;
import app.analytics.InitParams;
import app.analytics.JobFinisher;
import app.analytics.LocaleSnapshot;
import app.analytics.LogChannel;
import app.analytics.Logger2;
import app.analytics.LongPreference;
import app.analytics.MeasurementBinder;
import app.analytics.MeasurementConfig;
import app.analytics.MeasurementCore;
import app.analytics.MeasurementDelegate;
import app.analytics.MeasurementFlags;
import app.analytics.MeasurementUtils;
import app.analytics.PrefsMonitor;
import app.analytics.ReferrerConnection;
import app.analytics.RolloutMonitor;
import app.analytics.ScheduledRunner;
import app.analytics.SchedulerOwner;
import app.analytics.ScionHelper;
import app.analytics.ServiceCallTask;
import app.analytics.ServiceConnectionHandler;
import app.analytics.SessionPreferences;
import app.analytics.StatusReceiver;
import app.analytics.TcfListener;
import app.analytics.TcfTask;
import app.analytics.UploadSettings;
import app.api.InterceptorAdapter;
import app.base.ApiClient;
import app.base.Texts;
import app.binder.BinderProxyBase;
import app.common.AccountAccessor;
import app.common.AccountAccessorStub;
import app.common.AccountResponse;
import app.common.Checks;
import app.common.RemoteProxy;
import app.common.Threads;
import app.compat.ReceiverCompat;
import app.component.BaseComponent;
import app.concurrent.SerialExecutor;
import app.context.EmptyContext;
import app.coroutines.ContinuationHandle;
import app.coroutines.CoroutineTarget;
import app.coroutines.DispatchFailure;
import app.coroutines.Dispatcher;
import app.coroutines.ExceptionHandling;
import app.dispatch.DispatchUtils;
import app.dispatch.LimitedWorker;
import app.jobs.JobServiceHelper;
import app.platform.AppInfoUtils;
import app.platform.PackageChecker;
import app.result.ConnectResult;
import app.signin.SignInResponse;
import tasks.CompletionListener;
import tasks.DirectExecutor;
import tasks.FailureListener;
import tasks.ListenerDispatcher;
import tasks.OnCompleteListener;
import tasks.SuccessContinuation;
import tasks.SuccessListener;
import tasks.Task;
import tasks.TaskExecutors;
import app.tasks.TaskFailure;
import tasks.TaskForwarder;
import tasks.TaskImpl;
import app.util.DeferredRunnable;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.torbeno.cloud.NativeBusinessOwner;
import com.google.android.gms.internal.measurement.B7;
import com.google.android.gms.internal.measurement.C3;
import com.google.android.gms.internal.measurement.C4;
import com.google.android.gms.internal.measurement.F0_2;
import com.google.android.gms.internal.measurement.F4;
import com.google.android.gms.internal.measurement.F7;
import com.google.android.gms.internal.measurement.H7;
import com.google.android.gms.internal.measurement.Y0_2;
import com.google.android.gms.internal.measurement.a4;
import com.google.android.gms.internal.measurement.b4;
import com.google.android.gms.internal.measurement.d4;
import com.google.android.gms.internal.measurement.e4;
import com.google.android.gms.internal.measurement.h3;
import com.google.android.gms.internal.measurement.i3;
import com.google.android.gms.internal.measurement.j7;
import com.google.android.gms.internal.measurement.k3;
import com.google.android.gms.internal.measurement.l3;
import com.google.android.gms.internal.measurement.n7;
import com.google.android.gms.internal.measurement.o4;
import com.google.android.gms.internal.measurement.r7;
import com.google.android.gms.internal.measurement.s7;
import com.google.android.gms.internal.measurement.t4;
import com.google.android.gms.internal.measurement.u3;
import com.google.android.gms.internal.measurement.u7;
import com.google.android.gms.internal.measurement.w3;
import com.google.android.gms.internal.measurement.x4;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several unrelated tasks, selected by {@code kind}.
 */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run() and the text of toString(); any value not matched by a case
     * (anything other than 0 to 28) falls to the default throughput-measurement branch.
     */
    public final int kind;
    /**
     * Main input of the chosen branch; its runtime type must match the cast that branch applies,
     * or run() fails with a ClassCastException.
     */
    public final Object target;
    /**
     * Second input of the branch; it is not final because kinds 4 and 28 overwrite it with the
     * task they are about to run, and drainQueue sets it back to null after each task.
     */
    public Object payload;

    /**
     * Stores target and then payload in the order given; the caller must supply the types that the
     * run() branch for this kind casts to.
     */
    public MultiTaskRunnable(final int kind, final Object target, final Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Takes payload before target, the reverse of the three-argument constructor, so callers of
     * the two overloads pass the same objects in opposite positions; the boolean is not stored.
     */
    public MultiTaskRunnable(final int kind, final Object payload, final Object target, final boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Builds a kind 6 job: payload is the remote referrer service binder and target is the
     * connection whose client and package name the request uses.
     */
    public MultiTaskRunnable(final ReferrerConnection target, final k3 payload, final ReferrerConnection other) {
        this.kind = 6;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Builds a kind 9 job that answers a session id request; requireNonNull makes a null delegate
     * fail here rather than later inside run().
     */
    public MultiTaskRunnable(final MeasurementDelegate target, final u3 payload) {
        this.kind = 9;
        this.payload = payload;
        Objects.requireNonNull(target);
        this.target = target;
    }

    /**
     * Builds a kind 15 job that sends the current screen, which may be null, to the connected
     * measurement service; a null manager fails here.
     */
    public MultiTaskRunnable(final EventManager target, final x4 payload) {
        this.kind = 15;
        this.payload = payload;
        Objects.requireNonNull(target);
        this.target = target;
    }

    /**
     * Builds a kind 18 job that queues the target runnable on the core's pending list.
     */
    public MultiTaskRunnable(final JobServiceHelper helper, final MeasurementCore payload, final Runnable target) {
        this.kind = 18;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Builds the kind 28 worker for a serial executor; payload starts null and later holds the
     * runnable currently executing, which toString reports.
     */
    public MultiTaskRunnable(final SerialExecutor target) {
        this.kind = 28;
        this.target = target;
    }

    /**
     * Every branch either returns or throws; the outer catch sends any Throwable through rethrow,
     * so checked exceptions leave run() without being wrapped.
     */
    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    // Completes a service connection: payload is the connect result and target the
                    // pending request. If the manager no longer maps the request's key to a
                    // callback, the result is dropped.
                    final ConnectResult connectResult = (ConnectResult) payload;
                    final ConnectionRequest connectionRequest = (ConnectionRequest) target;
                    final ApiClient client = connectionRequest.client;
                    final RequestCallback requestCallback = (RequestCallback) connectionRequest.manager.clients.get(connectionRequest.key);
                    if (requestCallback == null) {
                        return;
                    }
                    // Any non-zero error code is reported to the callback as a failure, and the
                    // remote service is not requested.
                    if (connectResult.errorCode != 0) {
                        requestCallback.onFailure(connectResult, null);
                        return;
                    }
                    // serviceReady is set before branching so that a sign-in completing later
                    // (kind 2) sees it and requests the service itself with the accessor it
                    // received.
                    connectionRequest.serviceReady = true;
                    // Clients that need sign-in wait for an account accessor. If kind 2 has not
                    // stored one yet, nothing happens here, and kind 2 makes the request when its
                    // response arrives.
                    if (client.requiresSignIn()) {
                        if (!connectionRequest.serviceReady) {
                            return;
                        }
                        final AccountAccessor accessor = connectionRequest.accountAccessor;
                        if (accessor != null) {
                            client.getRemoteService(accessor, connectionRequest.scopes);
                            return;
                        }
                    }
                    else {
                        // Clients without sign-in request the service with no accessor and their
                        // own scopes. A SecurityException disconnects the client and reports a
                        // ConnectResult with code 10 to the callback.
                        try {
                            client.getRemoteService(null, client.getScopes());
                        }
                        catch (SecurityException e) {
                            Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                            client.disconnect("Failed to get service from broker.");
                            requestCallback.onFailure(new ConnectResult(10, null, null), null);
                            return;
                        }
                    }
                    return;
                }
                case 1: {
                    // Refreshes cached flag entries after a new serialized blob arrives: target
                    // holds the bytes and payload holds the listener to notify. With no listener
                    // the bytes are not parsed at all.
                    final ResultHolder holder = (ResultHolder) payload;
                    final l3 source = (l3) target;
                    final u7 listener = (u7) holder.value;
                    if (listener != null) {
                        source.getClass();
                        s7 parsed;
                        try {
                            final byte[] data = (byte[]) source.r;
                            F0_2 registry = F0_2.a;
                            int marker = com.google.android.gms.internal.measurement.t0_2.a;
                            // If s7.v throws Y0_2, the branch returns without touching any entry
                            // or notifying the listener.
                            parsed = s7.v(data, F0_2.b);
                        }
                        catch (Y0_2 e) {
                            listener.getClass();
                            return;
                        }
                        // notified makes the listener's r.a() call happen at most once per blob,
                        // even when several registered entries report a change.
                        boolean notified = false;
                        for (n7 entry : (CopyOnWriteArrayList<n7>) ((B7) listener.s).f) {
                            Collection collection = parsed.u();
                            entry.getClass();
                            l3 flagRegistry = r7.i;
                            flagRegistry.getClass();
                            boolean changed = false;
                            // Each key from the parsed collection is looked up in the shared r7.i
                            // registry; keys with no entry, or an empty or null collection, change
                            // nothing.
                            if (collection != null && !collection.isEmpty()) {
                                for (String key : (Collection<String>) collection) {
                                    j7 flagEntry = (j7) ((ConcurrentHashMap) flagRegistry.r).get(key);
                                    if (flagEntry != null) {
                                        r7 flag = flagEntry.a;
                                        boolean reset;
                                        // An entry whose e field is false counts as changed right
                                        // away. Otherwise its cached state is dropped only when it
                                        // is stale, its status b equals 3, or h.B() is true, and
                                        // such an entry does not count as changed.
                                        if (!flag.e) {
                                            reset = true;
                                        }
                                        else {
                                            CachedState state = flag.a;
                                            if (state != null && (state.stale || ((H7) state.status).b == 3 || flag.h.B())) {
                                                // The condition is checked again under the entry's
                                                // own lock, so a state replaced by another thread
                                                // between the two checks is not discarded; each
                                                // clearing also increments the counter held in g.r.
                                                synchronized (flag) {
                                                    CachedState current = flag.a;
                                                    if (current != null && (current.stale || ((H7) current.status).b == 3
                                                            || flag.h.B())) {
                                                        flag.a = null;
                                                        ((AtomicInteger) flag.g.r).incrementAndGet();
                                                    }
                                                }
                                            }
                                            reset = false;
                                        }
                                        changed |= reset;
                                    }
                                }
                            }
                            if (changed && !notified) {
                                ((F7) listener.r).a();
                                notified = true;
                            }
                        }
                    }
                    return;
                }
                case 2: {
                    // Finishes sign-in for a connection request: target is the handler holding the
                    // request, scopes and sign-in client, and payload is the response. Each path
                    // that returns normally disconnects the sign-in client.
                    final SignInHandler handler = (SignInHandler) target;
                    final SignInResponse response = (SignInResponse) payload;
                    final ConnectResult result = response.connectionResult;

                    if (result.errorCode == 0) {
                        final AccountResponse account = response.accountResponse;
                        Checks.checkNotNull(account);
                        final ConnectResult accountResult = account.connectionResult;
                        // A successful sign-in whose account resolution failed is logged at wtf
                        // level and reported with the account's own result rather than the outer
                        // one.
                        if (accountResult.errorCode != 0) {
                            final String value = String.valueOf(accountResult);
                            final Exception exception = new Exception();
                            Log.wtf("SignInCoordinator",
                                    "Sign-in succeeded with resolve account failure: ".concat(value), exception);
                            handler.request.onConnectionFailed(accountResult);
                            handler.signInClient.disconnect();
                            return;
                        }
                        final ConnectionRequest request = handler.request;
                        final IBinder binder = account.accessorBinder;
                        AccountAccessor accessor;
                        // The binder is used directly when queryLocalInterface returns an
                        // AccountAccessor, which happens for an object in this process; otherwise
                        // it is wrapped in a RemoteProxy that calls across the binder.
                        if (binder == null) {
                            accessor = null;
                        }
                        else {
                            int flags = AccountAccessorStub.flags;
                            IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                            if (local instanceof AccountAccessor) {
                                accessor = (AccountAccessor) local;
                            }
                            else {
                                accessor = new RemoteProxy(binder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
                            }
                        }
                        final Set scopes = handler.scopes;
                        request.getClass();
                        // Accessor and scopes are stored on the request even when the service is
                        // not ready yet, so kind 0 finds them once the connection succeeds. A null
                        // accessor or null scopes fails the request with code 4.
                        if (accessor != null && scopes != null) {
                            request.accountAccessor = accessor;
                            request.scopes = scopes;
                            if (request.serviceReady) {
                                request.client.getRemoteService(accessor, scopes);
                            }
                        }
                        else {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            request.onConnectionFailed(new ConnectResult(4, null, null));
                        }
                    }
                    else {
                        handler.request.onConnectionFailed(result);
                    }
                    handler.signInClient.disconnect();
                    return;
                }
                // Passes the continuation target and Unit to resumeDirect on the current thread.
                case 3:
                    ((ContinuationHandle) target).resumeDirect((CoroutineTarget) payload, Unit.INSTANCE);
                    return;
                case 4: {
                    // Runs queued tasks, yielding to the dispatcher every 16 tasks when it asks for it.
                    Throwable failure;
                    // runCount is never reset, so tasks 1 to 15 after the first run without
                    // checks, and from the 16th on needsDispatch is asked before every further
                    // task.
                    int runCount = 0;
                    while (true) {
                        try {
                            ((Runnable) payload).run();
                        }
                        catch (Throwable e) {
                            // An exception from a task goes to ExceptionHandling with an empty
                            // context and the loop carries on; only an exception thrown by that
                            // handler stops the loop.
                            try {
                                ExceptionHandling.handle(e, EmptyContext.INSTANCE);
                            }
                            catch (Throwable handlerError) {
                                failure = handlerError;
                                break;
                            }
                        }
                        LimitedWorker worker;
                        Dispatcher dispatcher;
                        try {
                            Runnable next = ((LimitedWorker) target).pollTask();
                            if (next == null) {
                                return;
                            }
                            // The polled task is kept in payload so that, if this runnable is
                            // dispatched again, the next run() starts with that task instead of
                            // losing it.
                            payload = next;
                            if (++runCount < 16) {
                                continue;
                            }
                            worker = (LimitedWorker) target;
                            dispatcher = worker.dispatcher;
                        }
                        catch (Throwable e) {
                            failure = e;
                            break;
                        }
                        boolean needsDispatch;
                        try {
                            needsDispatch = dispatcher.needsDispatch(worker);
                        }
                        catch (Throwable e) {
                            failure = new DispatchFailure(e, dispatcher, worker);
                            break;
                        }
                        // When the dispatcher reports no need to dispatch, the worker keeps
                        // running queued tasks on this thread.
                        if (!needsDispatch) {
                            continue;
                        }
                        // Otherwise this same runnable, with the next task already in payload, is
                        // handed back to the dispatcher and this thread returns.
                        try {
                            LimitedWorker current = (LimitedWorker) target;
                            DispatchUtils.dispatchSafely(current.dispatcher, current, this);
                        }
                        catch (Throwable e) {
                            failure = e;
                            break;
                        }
                        return;
                    }
                    // Any failure from polling, the dispatch check or re-dispatch decrements
                    // RUNNING_WORKERS for this worker under its lock before the failure is
                    // rethrown.
                    LimitedWorker worker = (LimitedWorker) target;
                    synchronized (worker.lock) {
                        LimitedWorker.RUNNING_WORKERS.decrementAndGet(worker);
                    }
                    throw failure;
                }
                case 5: {
                    // payload is made ready first. On the main thread this runnable is passed to
                    // the scheduler's w() and the pending check is not run here.
                    final SchedulerOwner owner = (SchedulerOwner) payload;
                    owner.ensureReady();

                    if (Threads.isMainThread()) {
                        owner.getScheduler().w(this);
                    }
                    else {
                        final ScheduledRunner runner = (ScheduledRunner) target;

                        // isPending is read before scheduledTime is cleared, so a runner that was
                        // pending still executes even though its time has just been reset to 0.
                        final boolean pending = runner.isPending();
                        runner.scheduledTime = 0L;

                        if (pending) {
                            runner.execute();
                        }
                    }

                    return;
                }
                case 6: {
                    // Asks the referrer service for connection.packageName: the name goes into a
                    // Bundle, is written to a parcel and sent as transaction 1. A null reply
                    // Bundle or any exception during the call is logged to the error channel and
                    // not rethrown.
                    final ReferrerConnection connection = (ReferrerConnection) this.target;
                    AppMeasurementImpl measurement = connection.client.measurement;
                    t4 scheduler = measurement.scheduler;
                    AppMeasurementImpl.assertReady(scheduler);
                    scheduler.m();
                    final Bundle bundle = new Bundle();
                    bundle.putString("package_name", connection.packageName);
                    final k3 service = (k3) payload;
                    try {
                        final BinderProxyBase proxy = (i3) service;
                        final Parcel data = proxy.obtainData();
                        h3.b(data, bundle);
                        final Parcel reply = proxy.transact(data, 1);
                        final Bundle response = (Bundle) h3.a(reply, Bundle.CREATOR);
                        // The reply parcel is recycled only after the Bundle has been read out of
                        // it.
                        reply.recycle();
                        if (response == null) {
                            final Logger2 logger = measurement.logger;
                            AppMeasurementImpl.assertReady(logger);
                            logger.error.log("Install Referrer Service returned a null response");
                        }
                    }
                    catch (Exception e) {
                        final Logger2 logger = measurement.logger;
                        AppMeasurementImpl.assertReady(logger);
                        logger.error.log("Exception occurred while retrieving the Install Referrer", e.getMessage());
                    }
                    t4 workerScheduler = measurement.scheduler;
                    AppMeasurementImpl.assertReady(workerScheduler);
                    workerScheduler.m();
                    throw new IllegalStateException("Unexpected call on client side");
                }
                case 7:
                    initializeAnalytics();
                    return;
                case 8: {
                    // Stores or clears an event record for its app. A record whose value reference
                    // is null is cleared, otherwise it is stored; both need upload settings for
                    // the record's appId, and with no settings nothing happens.
                    final MeasurementCore core = ((MeasurementBinder) target).core;

                    core.checkReady();

                    final EventRecord record = (EventRecord) payload;
                    if (record.value.get() == null) {
                        core.getClass();
                        final String appId = record.appId;
                        // A null appId fails checkNotNull before any settings lookup.
                        Checks.checkNotNull(appId);

                        final UploadSettings settings = core.getUploadSettings(appId);

                        if (settings != null) {
                            core.clearRecord(record, settings);
                        }

                    } else {
                        core.getClass();
                        final String appId = record.appId;
                        Checks.checkNotNull(appId);

                        final UploadSettings settings = core.getUploadSettings(appId);
                        if (settings != null) {
                            core.storeRecord(record, settings);
                        }
                    }

                    return;
                }
                case 9: {
                    // Answers a session id request through the u3 callback. The stored session
                    // timestamp is returned only when analytics storage consent is granted, the
                    // current time does not begin a new session, and the timestamp is non-zero;
                    // otherwise callback.n(null) is called.
                    final u3 callback = (u3) payload;
                    final BaseComponent component = (MeasurementDelegate) this.target;

                    final AppMeasurementImpl measurement = (AppMeasurementImpl) component.owner;
                    final AppMeasurementImpl owner = (AppMeasurementImpl) component.owner;
                    C4 session = measurement.sessionComponent;
                    AppMeasurementImpl.assertInitialized(session);
                    AppMeasurementImpl sessionOwner = (AppMeasurementImpl) session.q;
                    SessionPreferences prefs = sessionOwner.prefs;
                    AppMeasurementImpl.assertNotNull(prefs);

                    Long sessionId;
                    if (!prefs.getConsent().i(d4.ANALYTICS_STORAGE)) {
                        final Logger2 logger = sessionOwner.logger;
                        AppMeasurementImpl.assertReady(logger);
                        logger.notice.log("Analytics storage consent denied; will not get session id");
                        sessionId = null;
                    }
                    else {
                        AppMeasurementImpl.assertNotNull(prefs);
                        final LongPreference sessionTimestamp = prefs.sessionTimestamp;
                        sessionOwner.clock.getClass();
                        // Example: with consent granted, isNewSession false and a stored timestamp
                        // of 5000, sessionId is 5000; a stored 0 gives null even within a session.
                        if (!prefs.isNewSession(System.currentTimeMillis()) && sessionTimestamp.get() != 0L) {
                            sessionId = sessionTimestamp.get();
                        }
                        else {
                            sessionId = null;
                        }
                    }

                    if (sessionId != null) {
                        final MeasurementUtils utils = owner.utils;
                        AppMeasurementImpl.assertNotNull(utils);
                        utils.sendLong(callback, sessionId);
                    }
                    else {
                        // A RemoteException from sending the null answer is logged through the
                        // owner's error channel.
                        try {
                            callback.n(null);
                        }
                        catch (RemoteException e) {
                            final Logger2 logger = owner.logger;
                            AppMeasurementImpl.assertReady(logger);
                            logger.error.log("getSessionId failed with exception", e);
                        }
                    }
                    return;
                }
                case 10: {
                    final MeasurementDelegate delegate = (MeasurementDelegate) target;
                    // Passes the Boolean from payload to setMeasurementEnabledInternal with its
                    // second argument set to true.
                    final Boolean enabled = (Boolean) this.payload;

                    delegate.setMeasurementEnabledInternal(enabled, true);
                    return;
                }
                case 11: {
                    // Applies the proposed DMA consent in payload only when e4.l(proposed source,
                    // stored source) returns true, the stored setting being parsed from the
                    // dma_consent_settings preference; otherwise the proposal is logged and
                    // dropped.
                    final BaseComponent component = (MeasurementDelegate) this.target;
                    final AppMeasurementImpl measurement = (AppMeasurementImpl) component.owner;
                    final SessionPreferences prefs = measurement.prefs;
                    final Logger2 logger = measurement.logger;
                    AppMeasurementImpl.assertNotNull(prefs);

                    prefs.checkOnWorkerThread();
                    prefs.checkOnWorkerThread();
                    final a4 stored = a4.b(prefs.getPreferences().getString("dma_consent_settings", null));
                    final a4 proposed = (a4) payload;

                    final int source = proposed.a;

                    if (e4.l(source, stored.a)) {
                        // The proposed settings string replaces the stored one through apply(),
                        // which updates the in-memory preferences at once and writes to disk in
                        // the background.
                        final SharedPreferences.Editor edit = prefs.getPreferences().edit();
                        edit.putString("dma_consent_settings", proposed.b);
                        edit.apply();
                        AppMeasurementImpl.assertReady(logger);
                        logger.verbose.log("Setting DMA consent(FE)", proposed);
                        final AppMeasurementImpl owner = (AppMeasurementImpl) component.owner;
                        // When consent can be sent directly, a ServiceCallTask with argument 1 is
                        // queued; otherwise a ConsentTask with fresh upload settings is queued,
                        // and only if the service is available.
                        if (owner.getEventManager().canSendConsentDirectly()) {
                            EventManager manager = owner.getEventManager();
                            manager.checkOnWorkerThread();
                            manager.checkInitialized();
                            manager.enqueue(new ServiceCallTask(manager, 1));
                        }
                        else {
                            EventManager manager = owner.getEventManager();
                            manager.checkOnWorkerThread();
                            manager.checkInitialized();
                            if (manager.isServiceAvailable()) {
                                UploadSettings settings = manager.createSettings(false);
                                manager.enqueue(new ConsentTask(manager, settings));
                            }
                        }
                    }
                    else {
                        AppMeasurementImpl.assertReady(logger);
                        logger.info.log("Lower precedence consent source ignored, proposed source", source);
                    }
                    return;
                }
                case 12: {
                    // Runs target through the delegate's runExclusive and clears the busy flag in
                    // finally, so the flag is reset even when the runnable throws.
                    final MeasurementDelegate delegate = (MeasurementDelegate) payload;
                    final Runnable runnable = (Runnable) target;
                    final AtomicBoolean busy = delegate.busy;
                    try {
                        delegate.runExclusive(runnable);
                    }
                    finally {
                        busy.set(false);
                    }
                    return;
                }
                case 13: {
                    // Installs the event interceptor from payload on the worker thread. Setting
                    // the same instance again, or setting one when none is present, goes through;
                    // replacing a different existing interceptor, including with null, passes
                    // false to checkState.
                    final MeasurementDelegate delegate = ((AppMeasurementDynamiteService) target).a.delegate;
                    AppMeasurementImpl.assertInitialized(delegate);

                    final InterceptorAdapter interceptor = (InterceptorAdapter) payload;

                    delegate.checkOnWorkerThread();

                    delegate.checkInitialized();

                    final InterceptorAdapter current = delegate.eventInterceptor;

                    if (interceptor != current) {
                        Checks.checkState("EventInterceptor already set.", current == null);
                    }
                    delegate.eventInterceptor = interceptor;

                    return;
                }
                case 14: {
                    // Sets the app id override from target on the identity component. A refresh is
                    // triggered only when an earlier non-null override differs from the new value,
                    // including a change to null; a change from null, or to the same value, just
                    // stores it.
                    AppMeasurementImpl measurement = (AppMeasurementImpl) ((MeasurementDelegate) payload).owner;

                    final DelayedTask identity = measurement.getIdentity();

                    final String appIdOverride = (String) target;

                    final String previous = identity.appIdOverride;

                    boolean changed = false;
                    if (previous != null) {
                        if (!previous.equals(appIdOverride)) {
                            changed = true;
                        }
                    }
                    identity.appIdOverride = appIdOverride;
                    if (changed) {
                        measurement.getIdentity().refresh();
                    }
                    return;
                }
                case 15: {
                    // Sends the current screen to the bound service; with no service the attempt
                    // is only logged. A null payload sends 0 and nulls for the screen fields along
                    // with the app's package name, and a successful call is reported through
                    // onServiceCall.
                    final EventManager manager = (EventManager) this.target;
                    final EventTask service = manager.service;
                    AppMeasurementImpl measurement = (AppMeasurementImpl) manager.owner;
                    if (service == null) {
                        final Logger2 logger = measurement.logger;
                        AppMeasurementImpl.assertReady(logger);
                        logger.error.log("Failed to send current screen to service");
                        return;
                    }
                    try {
                        final x4 screen = (x4) payload;

                        if (screen == null) {
                            service.setCurrentScreen(0L, null, null, measurement.context.getPackageName());
                        }
                        else {
                            service.setCurrentScreen(screen.c, screen.a, screen.b, measurement.context.getPackageName());
                        }
                        manager.onServiceCall();

                    } catch (RemoteException e) {
                        final Logger2 logger = measurement.logger;
                        AppMeasurementImpl.assertReady(logger);
                        logger.error.log("Failed to send current screen to the service", e);
                    }

                    return;
                }
                // Forwards a service disconnect, with the component name from payload, to the
                // event manager.
                case 16:
                    ((ServiceConnectionHandler) this.target).eventManager.onServiceDisconnected((ComponentName) payload);
                    return;
                case 17: {
                    // Handles a failed service connection; the service reference is cleared first.
                    // Error code 7777 schedules a DeferredRunnable of kind 11 wrapping this job
                    // after the reconnectDelay flag, on a one-thread scheduled pool created on
                    // first need and reused afterwards; any other code calls connectFallback.
                    final EventManager manager = ((ServiceConnectionHandler) this.target).eventManager;
                    manager.service = null;
                    if (((ConnectResult) payload).errorCode == 7777) {
                        if (manager.reconnectExecutor == null) {
                            manager.reconnectExecutor = Executors.newScheduledThreadPool(1);
                        }

                        manager.reconnectExecutor.schedule(new DeferredRunnable(11, this),
                                ((Long) MeasurementFlags.reconnectDelay.get(null)).longValue(), TimeUnit.MILLISECONDS);
                    }
                    else {
                        manager.connectFallback();
                    }

                    return;
                }
                case 18: {
                    // Adds target to the core's pending task list, creating the list on first use,
                    // and then calls processPending, after checking the core is ready.
                    MeasurementCore core = (MeasurementCore) payload;

                    core.checkReady();

                    final Runnable task = (Runnable) target;

                    core.getScheduler().m();

                    if (core.pendingTasks == null)
                        core.pendingTasks = new ArrayList<>();

                    core.pendingTasks.add(task);

                    core.processPending();

                    return;
                }
                case 19: {
                    // Logs the finished job's id and tells the hosting service through
                    // onJobFinished that the job given in target is done.
                    final JobServiceHelper helper = (JobServiceHelper) payload;
                    final JobParameters jobParameters = (JobParameters) this.target;
                    int jobId = jobParameters.getJobId();
                    int length = String.valueOf(jobId).length();

                    Log.v("FA", new StringBuilder(length + 76)
                            .append("[sgtm] AppMeasurementJobService processed last Scion upload request. jobId: ")
                            .append(jobId).toString());

                    ((JobFinisher) (Service) helper.service).onJobFinished(jobParameters);

                    return;
                }
                case 20: {
                    // Calls a() on the callback in target; a RemoteException is logged as a
                    // warning using the measurement instance of the service in payload, which
                    // checkNotNull requires to be present.
                    final w3 uploadCallback = (w3) target;

                    try {
                        uploadCallback.a();
                    }
                    catch (final RemoteException e) {
                        final AppMeasurementImpl measurement = ((AppMeasurementDynamiteService) this.payload).a;
                        Checks.checkNotNull(measurement);
                        final Logger2 logger = measurement.logger;
                        AppMeasurementImpl.assertReady(logger);
                        logger.warning.log("Failed to call IDynamiteUploadBatchesCallback", e);
                    }

                    return;
                }
                case 21: {
                    // Continuation that yields a value: a canceled source task cancels the result,
                    // otherwise the continuation's return value becomes the result. A TaskFailure
                    // whose cause is an Exception fails the result with that cause, so callers see
                    // the inner exception; a TaskFailure with any other or no cause is stored
                    // itself.
                    final Task task = (Task) payload;
                    if (((TaskImpl) task).canceled) {
                        ((TaskForwarder) target).result.setCanceled();
                        return;
                    }
                    final Object value;
                    try {
                        value = ((TaskForwarder) target).continuation.apply(task);
                    }
                    catch (final TaskFailure taskFailure) {
                        if (taskFailure.getCause() instanceof Exception) {
                            final TaskForwarder taskForwarder = (TaskForwarder) target;
                            final Exception cause = (Exception) taskFailure.getCause();
                            taskForwarder.result.setException(cause);
                            return;
                        }
                        ((TaskForwarder) target).result.setException(taskFailure);
                        return;
                    }
                    catch (Exception e) {
                        ((TaskForwarder) target).result.setException(e);
                        return;
                    }
                    ((TaskForwarder) target).result.setResult(value);
                    return;
                }
                case 22: {
                    // Continuation that yields another task. Errors from apply are unwrapped as in
                    // kind 21. A null task fails the forwarder with a NullPointerException;
                    // otherwise the forwarder is attached to the new task for success, failure and
                    // completion on the direct executor, so the outer result follows the inner
                    // task.
                    final TaskForwarder taskForwarder = (TaskForwarder) target;
                    final Task next;
                    try {
                        next = (Task) taskForwarder.continuation.apply((Task) payload);
                    }
                    catch (final TaskFailure taskFailure) {
                        if (taskFailure.getCause() instanceof Exception) {
                            final Exception cause = (Exception) taskFailure.getCause();
                            taskForwarder.result.setException(cause);
                            return;
                        }
                        taskForwarder.result.setException(taskFailure);
                        return;
                    }
                    catch (Exception e) {
                        taskForwarder.result.setException(e);
                        return;
                    }
                    if (next == null) {
                        taskForwarder.onFailure(new NullPointerException("Continuation returned null"));
                    }
                    else {
                        final DirectExecutor executor = TaskExecutors.DIRECT;
                        next.addSuccessListener(executor, taskForwarder);
                        next.addFailureListener(executor, taskForwarder);
                        final TaskImpl impl = (TaskImpl) next;
                        final ListenerDispatcher dispatcher = new ListenerDispatcher((Executor) executor, (CompletionListener) taskForwarder);
                        impl.listeners.add(dispatcher);
                        // flushIfComplete is called after the completion dispatcher is added, so
                        // an inner task that already finished still reaches the listeners.
                        impl.flushIfComplete();
                    }
                    return;
                }
                case 23: {
                    // Delivers completion to an OnCompleteListener while holding the dispatcher's
                    // source lock; kinds 24 and 25 lock the same object, so deliveries for one
                    // dispatcher do not overlap.
                    final ListenerDispatcher listenerDispatcher = (ListenerDispatcher) target;
                    synchronized (listenerDispatcher.source) {
                        ((OnCompleteListener) listenerDispatcher.listener).onComplete((Task) payload);
                    }
                    return;
                }
                case 24: {
                    // A listener that is null is skipped; a failed task must carry an exception or
                    // checkNotNull fails.
                    final ListenerDispatcher listenerDispatcher = (ListenerDispatcher) target;
                    synchronized (listenerDispatcher.source) {
                        final FailureListener listener = (FailureListener) listenerDispatcher.listener;
                        if (listener != null) {
                            Exception exception = ((Task) payload).getException();
                            Checks.checkNotNull(exception);
                            listener.onFailure(exception);
                        }
                    }
                    return;
                }
                case 25:
                    deliverResult();
                    return;
                case 26: {
                    // Success continuation: the source's then() maps the task result to a new
                    // task. A TaskFailure is unwrapped as in kind 21, a CancellationException
                    // cancels instead of failing, and a null task fails with a
                    // NullPointerException; a non-null task is chained as in kind 22.
                    final ListenerDispatcher listenerDispatcher = (ListenerDispatcher) this.target;
                    final TaskImpl next;
                    try {
                        next = ((SuccessContinuation) listenerDispatcher.source).then(((Task) payload).getResult());
                    }
                    catch (final TaskFailure taskFailure) {
                        if (taskFailure.getCause() instanceof Exception) {
                            listenerDispatcher.onFailure((Exception) taskFailure.getCause());
                            return;
                        }
                        listenerDispatcher.onFailure(taskFailure);
                        return;
                    }
                    catch (final CancellationException e) {
                        listenerDispatcher.onCanceled();
                        return;
                    }
                    catch (Exception e) {
                        listenerDispatcher.onFailure(e);
                        return;
                    }
                    if (next == null) {
                        listenerDispatcher.onFailure(new NullPointerException("Continuation returned null"));
                        return;
                    }
                    final DirectExecutor executor = TaskExecutors.DIRECT;
                    next.addSuccessListener(executor, listenerDispatcher);
                    next.addFailureListener(executor, listenerDispatcher);
                    final ListenerDispatcher dispatcher = new ListenerDispatcher((Executor) executor, (CompletionListener) listenerDispatcher);
                    next.listeners.add(dispatcher);
                    next.flushIfComplete();
                    return;
                }
                case 27:
                    // Runs the Callable in target and completes the task in payload with its
                    // value. An Exception is stored as it is, while any other Throwable such as an
                    // Error is wrapped in a RuntimeException before being stored.
                    try {
                        ((TaskImpl) payload).setResult(((Callable) target).call());
                        return;
                    }
                    catch (Exception ex) {
                        ((TaskImpl) payload).setException(ex);
                    }
                    catch (Throwable t) {
                        ((TaskImpl) payload).setException(new RuntimeException(t));
                    }

                    return;
                case 28:
                    runGuarded();
                    return;
                default: {
                    // Measures download throughput by fetching a fixed 8,000,000-byte body from a
                    // public speed-test endpoint, then reports it for the line id in payload.
                    // Connect and read timeouts are 10 s and 30 s, and reading stops after 20 s
                    // even if bytes remain.
                    double mbps;
                    try {
                        long bytes = 8000000;
                        URL cf = new URL("https://speed.cloudflare.com/__down?bytes=" + bytes);
                        HttpURLConnection con = (HttpURLConnection) cf.openConnection();
                        con.setConnectTimeout(10000);
                        con.setReadTimeout(30000);
                        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                        long total = 0;
                        long start = System.currentTimeMillis();
                        byte[] buf = new byte[32768];
                        int n;
                        try (InputStream in = con.getInputStream()) {
                            while ((n = in.read(buf)) > 0) {
                                total += n;
                                if (System.currentTimeMillis() - start > 20000) break;
                            }
                        }
                        long elapsed = System.currentTimeMillis() - start;
                        // A rate is computed only for a run of at least 1 s that moved at least
                        // 2,000,000 bytes; anything shorter or smaller gives 0. Example: 8,000,000
                        // bytes in 4,000 ms gives 8,000,000 × 8 / 4 / 1,000,000 = 16 Mbps.
                        mbps = (elapsed >= 1000 && total >= 2000000)
                                ? (total * 8.0) / (elapsed / 1000.0) / 1_000_000.0
                                : 0;
                    } catch (Exception e) {
                        mbps = 0;
                    }
                    final NativeBusinessOwner owner = (NativeBusinessOwner) this.target;
                    // Only rates strictly between 0 and 1000 Mbps are submitted, rounded to one
                    // decimal, so 16.04 becomes 16.0; after submission the day is saved under
                    // lastSpeedTestDay in US-locale yyyy-MM-dd form, and any failure here is
                    // swallowed.
                    if (mbps > 0 && mbps < 1000) {
                        try {
                            JSONArray arr = new JSONArray()
                                    .put(new JSONObject()
                                            .put("lineId", (String) payload)
                                            .put("peakMbps", Math.round(mbps * 10.0) / 10.0)
                                            .put("source", "speedtest"));
                            // submit receives an empty first array and the single measurement
                            // object in the second.
                            owner.reporter.submit(new JSONArray(), arr);
                            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                            owner.prefs.edit().putString("lastSpeedTestDay", today).apply();
                        } catch (Exception ignored) {}
                    }
                    // speedTestRunning is cleared after both successful and failed downloads and
                    // after rejected or failed reports.
                    owner.speedTestRunning = false;
                    return;
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow throws the original Throwable, so callers of run() see exactly what the
            // branch threw.
            throw rethrow(throwable);
        }
    }

    @Override
    public String toString() {
        // For kind 28, reports the runnable currently running if there is one, otherwise the
        // executor state by code: 1 IDLE, 2 QUEUING, 3 QUEUED, 4 RUNNING, any other value "null".
        // The first argument to Texts.join is the total length, for example 33 characters of
        // prefix plus 1 for the brace gives the 34 used with the running text.
        switch (this.kind) {
            case 28:
                final Runnable runnable = (Runnable) this.payload;
                String string;
                if (runnable != null) {
                    final String value = String.valueOf(runnable);
                    string = Texts.join(value.length() + 34, "SequentialExecutorWorker{running=", value, "}");
                    return string;
                }
                else {
                    int n = ((SerialExecutor) this.target).state;

                    String str = "null";
                    if (n != 1) {
                        if (n != 2) {
                            if (n != 3) {
                                if (n == 4) {
                                    str = "RUNNING";
                                }
                            } else {
                                str = "QUEUED";
                            }
                        } else {
                            str = "QUEUING";
                        }
                    } else {
                        str = "IDLE";
                    }

                    string = Texts.join(str.length() + 32, "SequentialExecutorWorker{state=", str, "}");
                    return string;
                }
            default:
                return super.toString();
        }
    }

    /**
     * Kind 25: passes the task's result to the SuccessListener under the source lock; when the
     * listener is null, getResult is not called.
     */
    private final void deliverResult() {
        final ListenerDispatcher listenerDispatcher = (ListenerDispatcher) this.target;
        synchronized (listenerDispatcher.source) {
            final SuccessListener listener = (SuccessListener) listenerDispatcher.listener;
            if (listener != null) {
                listener.onSuccess(((Task) payload).getResult());
            }
        }
    }

    /**
     * Kind 28 entry: runs drainQueue, and if an Error escapes it sets the executor state back to 1
     * (IDLE in toString) under the queue lock before rethrowing, so the executor is not left
     * marked as state 4. drainQueue catches task RuntimeExceptions itself.
     */
    private final void runGuarded() {
        try {
            this.drainQueue();
        }
        catch (final Error error) {
            synchronized (((SerialExecutor) this.target).queue) {
                ((SerialExecutor) this.target).state = 1;
            }
            throw error;
        }
    }

    /**
     * Runs queued tasks until the queue is empty, then restores the interrupt flag if a task cleared it.
     */
    public void drainQueue() {
        // workerStarted makes the start step happen once per call: on the first pass an executor
        // already in state 4 (RUNNING) means a worker is active, so this one returns without
        // taking tasks; otherwise runCount is incremented and the state set to 4.
        boolean workerStarted = false;
        boolean interrupted = false;
        try {
            while (true) {
                final ArrayDeque queue = ((SerialExecutor) this.target).queue;
                synchronized (queue) {
                    if (!workerStarted) {
                        final SerialExecutor executor = (SerialExecutor) this.target;
                        if (executor.state == 4) {
                            return;
                        }
                        executor.runCount += 1L;
                        executor.state = 4;
                        workerStarted = true;
                    }
                    // An empty queue sets the state back to 1 and ends the worker while the queue
                    // lock is still held.
                    if ((payload = (Runnable) ((SerialExecutor) this.target).queue.poll()) == null) {
                        ((SerialExecutor) this.target).state = 1;
                        return;
                    }
                }
                // Thread.interrupted() reads and clears the flag, so each task starts
                // uninterrupted; any interrupt seen along the way is remembered and restored in
                // the finally.
                interrupted |= Thread.interrupted();
                try {
                    ((Runnable) payload).run();
                }
                catch (RuntimeException ex) {
                    // A task's RuntimeException is logged at SEVERE with the task's text and the
                    // loop moves on to the next task; Errors are not caught here and reach
                    // runGuarded.
                    final Logger log = SerialExecutor.LOG;
                    final String task = String.valueOf((Runnable) payload);
                    log.log(Level.SEVERE,
                            new StringBuilder(task.length() + 35).append("Exception while executing runnable ")
                                    .append(task).toString(), ex);
                }
                finally {
                    // payload is cleared after each task, so toString reports the state rather
                    // than a finished runnable.
                    payload = null;
                }
            }
        }
        finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Kind 7: one-time startup of the measurement instance in target with the InitParams in
     * payload. It builds and attaches the locale, identity, event store, event manager and upload
     * scheduler components, initialises utils, preferences and identity, logs setup hints, applies
     * session, consent, DMA, TCF and first-open state, then either logs why uploads are impossible
     * or reconciles the stored app id and starts collection.
     */
    private final void initializeAnalytics() {
        AppMeasurementImpl measurement = (AppMeasurementImpl) target;
        InitParams params = (InitParams) payload;
        t4 scheduler = measurement.scheduler;
        Logger2 logger = measurement.logger;
        SessionPreferences prefs = measurement.prefs;
        MeasurementUtils utils = measurement.utils;
        AppMeasurementImpl.assertReady(scheduler);
        scheduler.m();
        MeasurementConfig config = measurement.config;
        ((AppMeasurementImpl) config.owner).getClass();
        LocaleSnapshot localeSnapshot = new LocaleSnapshot(measurement);
        localeSnapshot.setUp();
        measurement.localeSnapshot = localeSnapshot;
        C3 launchParams = params.launchParams;
        // Missing launch params give launch id 0 and an empty runtime app id; the same empty
        // default is used when the extras lack runtime_google_app_id.
        long launchId = launchParams == null ? 0L : launchParams.q;
        String runtimeAppId = "";
        if (launchParams != null) {
            BaseBundle extras = launchParams.t;
            if (extras != null) {
                runtimeAppId = extras.getString("runtime_google_app_id", "");
            }
        }
        DelayedTask identity = new DelayedTask(measurement, params.dynamiteVersion, launchId, runtimeAppId);
        identity.initialize();
        measurement.identity = identity;
        o4 eventStore = new o4(measurement);
        eventStore.o();
        measurement.eventStore = eventStore;
        EventManager eventManager = new EventManager(measurement);
        eventManager.initialize();
        measurement.eventManager = eventManager;

        // Each component below follows the same guard: a second initialisation throws
        // IllegalStateException, and success increments the owner's initializedComponents, which
        // is compared with expectedComponents further down.
        boolean utilsInitialized = utils.initialized;
        AppMeasurementImpl utilsOwner = (AppMeasurementImpl) utils.owner;
        if (utilsInitialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        utils.checkOnWorkerThread();
        // A random id of zero gets one retry; if the retry is also zero a warning is logged and
        // the zero is still stored.
        Random random = new SecureRandom();
        long nextLong = random.nextLong();
        if (nextLong == 0L) {
            nextLong = random.nextLong();
            if (nextLong == 0L) {
                Logger2 utilsLogger = ((AppMeasurementImpl) utils.owner).logger;
                AppMeasurementImpl.assertReady(utilsLogger);
                utilsLogger.warning.log("Utils falling back to Random for random id");
            }
        }
        utils.randomId.set(nextLong);
        utilsOwner.initializedComponents.incrementAndGet();
        utils.initialized = true;

        if (prefs.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // Preferences are opened with mode 0; has_been_opened tells whether they were opened on an
        // earlier run and is written as true the first time.
        prefs.sharedPreferences = ((AppMeasurementImpl) prefs.owner).context
                .getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        prefs.hasBeenOpened = prefs.sharedPreferences.getBoolean("has_been_opened", false);
        if (!prefs.hasBeenOpened) {
            SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
            editor.putBoolean("has_been_opened", true);
            editor.apply();
        }
        // The monitor interval flag is clamped to at least 0, so a flag of -5 becomes 0.
        prefs.monitor = new PrefsMonitor(prefs,
                Math.max(0L, ((Long) MeasurementFlags.monitorInterval.get(null)).longValue()));
        ((AppMeasurementImpl) prefs.owner).initializedComponents.incrementAndGet();
        prefs.initialized = true;

        DelayedTask identityComponent = measurement.identity;
        if (identityComponent.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        AppMeasurementImpl identityOwner = (AppMeasurementImpl) identityComponent.owner;
        Logger2 ownerLogger = identityOwner.logger;
        Logger2 identityLogger = identityOwner.logger;
        AppMeasurementImpl.assertReady(ownerLogger);
        ownerLogger.verbose.log(identityComponent.sdkVersion, identityComponent.dynamiteVersion,
                "sdkVersion bundled with app, dynamiteVersion");
        final Context context = identityOwner.context;
        final String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        String fallbackAppId = "";
        String versionName = "Unknown";
        String installerPackageName = "unknown";
        int versionCode;
        String appName;
        // Without a PackageManager the version code falls back to Integer.MIN_VALUE, the names to
        // "Unknown", and the installer keeps "unknown".
        if (packageManager == null) {
            AppMeasurementImpl.assertReady(identityLogger);
            identityLogger.error.log("PackageManager is null, app identity information might be inaccurate. appId",
                    Logger2.formatAppId(packageName));
            versionCode = Integer.MIN_VALUE;
            appName = "Unknown";
            versionName = "Unknown";
        }
        else {
            try {
                installerPackageName = packageManager.getInstallerPackageName(packageName);
            }
            catch (final IllegalArgumentException ex) {
                AppMeasurementImpl.assertReady(identityLogger);
                identityLogger.error.log("Error retrieving app installer package name. appId",
                        Logger2.formatAppId(packageName));
            }
            // A null installer becomes manual_install, one specific store installer name is stored
            // as an empty string, and any other installer name is kept as it is.
            if (installerPackageName == null) {
                installerPackageName = "manual_install";
            }
            else if ("com.android.vending".equals(installerPackageName)) {
                installerPackageName = "";
            }
            appName = "Unknown";
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // A missing or empty label becomes "Unknown"; a null PackageInfo sets the version
                // code and both names to their fallbacks.
                if (packageInfo != null) {
                    final CharSequence applicationLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo);
                    if (!TextUtils.isEmpty(applicationLabel)) {
                        appName = applicationLabel.toString();
                    }
                    else {
                        appName = "Unknown";
                    }
                    versionName = packageInfo.versionName;
                    versionCode = packageInfo.versionCode;
                }
                else {
                    versionCode = Integer.MIN_VALUE;
                    appName = "Unknown";
                    versionName = "Unknown";
                }
            }
            catch (final PackageManager.NameNotFoundException ex) {
                // If the package lookup fails, only the version code falls back here; versionName
                // and appName keep the "Unknown" they already had.
                AppMeasurementImpl.assertReady(identityLogger);
                identityLogger.error.log(Logger2.formatAppId(packageName), appName,
                        "Error retrieving package info. appId, appName");
                versionCode = Integer.MIN_VALUE;
            }
        }
        identityComponent.packageName = packageName;
        identityComponent.installerPackage = installerPackageName;
        identityComponent.versionName = versionName;
        identityComponent.versionCode = versionCode;
        identityComponent.appName = appName;
        // timestamp is reset to 0 on each initialisation.
        identityComponent.timestamp = 0L;
        // The scion state only chooses a log message: 0 logs collection enabled, 1, 3, 4, 6, 7 and
        // 8 log their disabled reason, and any other value, 2 and 5 included, logs both a disabled
        // message and an invalid-state error. Startup continues whatever the state.
        final int state = identityOwner.getScionState();
        if (state != 0) {
            if (state != 1) {
                if (state != 3) {
                    if (state != 4) {
                        if (state != 6) {
                            if (state != 7) {
                                if (state != 8) {
                                    AppMeasurementImpl.assertReady(identityLogger);
                                    identityLogger.info.log("App measurement disabled");
                                    AppMeasurementImpl.assertReady(identityLogger);
                                    identityLogger.serviceError.log("Invalid scion state in identity");
                                }
                                else {
                                    AppMeasurementImpl.assertReady(identityLogger);
                                    identityLogger.info.log("App measurement disabled due to denied storage consent");
                                }
                            }
                            else {
                                AppMeasurementImpl.assertReady(identityLogger);
                                identityLogger.info.log("App measurement disabled via the global data collection setting");
                            }
                        }
                        else {
                            AppMeasurementImpl.assertReady(identityLogger);
                            identityLogger.notice.log("App measurement deactivated via resources. This method is being deprecated. Please refer to https://firebase.google.com/support/guides/disable-analytics");
                        }
                    }
                    else {
                        AppMeasurementImpl.assertReady(identityLogger);
                        identityLogger.info.log("App measurement disabled via the manifest");
                    }
                }
                else {
                    AppMeasurementImpl.assertReady(identityLogger);
                    identityLogger.info.log("App measurement disabled by setAnalyticsCollectionEnabled(false)");
                }
            }
            else {
                AppMeasurementImpl.assertReady(identityLogger);
                identityLogger.info.log("App measurement deactivated via the manifest");
            }
        }
        else {
            AppMeasurementImpl.assertReady(identityLogger);
            identityLogger.verbose.log("App measurement collection enabled");
        }
        // gmpAppId starts empty, so it stays empty if resolving the id throws
        // IllegalStateException. A configured id wins, otherwise AppIdResolver looks one up, and
        // an empty result falls back to fallbackAppId, which is also empty.
        identityComponent.gmpAppId = "";
        try {
            String appId = identityComponent.configuredAppId;
            if (TextUtils.isEmpty(appId)) {
                appId = AppIdResolver.resolve(context, identityOwner.customAppId);
            }
            identityComponent.gmpAppId = !TextUtils.isEmpty(appId) ? appId : fallbackAppId;
            if (state == 0) {
                AppMeasurementImpl.assertReady(identityLogger);
                identityLogger.verbose.log(identityComponent.packageName, identityComponent.gmpAppId,
                        "App measurement enabled for app package, google app id");
            }
        }
        catch (final IllegalStateException ex) {
            AppMeasurementImpl.assertReady(identityLogger);
            identityLogger.error.log(Logger2.formatAppId(packageName), ex,
                    "Fetching Google App Id failed with exception. appId");
        }
        // The safelist comes from a string-array resource whose id is stored in the metadata under
        // analytics.safelisted_events; a null metadata bundle, a missing key or a missing resource
        // leaves it null.
        List safelisted = null;
        identityComponent.safelistedEvents = null;
        final MeasurementConfig identityConfig = identityOwner.config;
        final AppMeasurementImpl configOwner = (AppMeasurementImpl) identityConfig.owner;
        Checks.checkNotEmpty("analytics.safelisted_events");
        final BaseBundle metadata = identityConfig.getMetadata();
        Integer resourceId;
        if (metadata == null) {
            Logger2 configLogger = configOwner.logger;
            AppMeasurementImpl.assertReady(configLogger);
            configLogger.error.log("Failed to load metadata: Metadata bundle is null");
            resourceId = null;
        }
        else if (metadata.containsKey("analytics.safelisted_events")) {
            resourceId = metadata.getInt("analytics.safelisted_events");
        }
        else {
            resourceId = null;
        }
        if (resourceId != null) {
            try {
                final String[] stringArray = configOwner.context.getResources().getStringArray(resourceId);
                if (stringArray != null) {
                    safelisted = Arrays.asList(stringArray);
                }
            }
            catch (final Resources.NotFoundException ex) {
                Logger2 configLogger = configOwner.logger;
                AppMeasurementImpl.assertReady(configLogger);
                configLogger.error.log("Failed to load string array from metadata: resource not found", ex);
            }
        }
        // An empty list or one with an invalid event name is ignored.
        checkSafelist: {
            if (safelisted != null) {
                if (safelisted.isEmpty()) {
                    AppMeasurementImpl.assertReady(identityLogger);
                    identityLogger.notice.log("Safelisted event list is empty. Ignoring");
                    break checkSafelist;
                }
                for (Object eventName : safelisted) {
                    final MeasurementUtils ownerUtils = identityOwner.utils;
                    AppMeasurementImpl.assertNotNull(ownerUtils);
                    if (!ownerUtils.isValidName("safelisted event", (String) eventName)) {
                        break checkSafelist;
                    }
                }
            }
            // Reached when the list is null or every name is valid; the labeled breaks skip this
            // line, leaving safelistedEvents null.
            identityComponent.safelistedEvents = safelisted;
        }
        // instantApp is 1 only when a PackageManager exists and AppInfoUtils reports an instant
        // app, and 0 otherwise.
        if (packageManager != null) {
            identityComponent.instantApp = AppInfoUtils.isInstantApp(context) ? 1 : 0;
        }
        else {
            identityComponent.instantApp = 0;
        }
        ((AppMeasurementImpl) identityComponent.owner).initializedComponents.incrementAndGet();
        identityComponent.initialized = true;

        // The upload scheduler is attached before its own guard runs; its r field is the
        // initialised flag, and s holds the system JobScheduler used for the periodic job below.
        F4 uploadScheduler = new F4(measurement);
        uploadScheduler.o();
        measurement.uploadScheduler = uploadScheduler;
        if (uploadScheduler.r) {
            throw new IllegalStateException("Can't initialize twice");
        }
        uploadScheduler.s = (JobScheduler) ((AppMeasurementImpl) uploadScheduler.q).context.getSystemService("jobscheduler");
        ((AppMeasurementImpl) uploadScheduler.q).initializedComponents.incrementAndGet();
        uploadScheduler.r = true;
        // ScionHelper is created only when the scionHelperEnabled flag is on; otherwise the field
        // is set to null.
        if (config.isEnabled(null, MeasurementFlags.scionHelperEnabled)) {
            measurement.scionHelper = new ScionHelper(measurement);
        }
        else {
            measurement.scionHelper = null;
        }
        AppMeasurementImpl.assertReady(logger);
        final LogChannel verbose = logger.verbose;
        final LogChannel debug = logger.debug;
        final LogChannel info = logger.info;
        final LogChannel error = logger.error;
        config.getSdkVersion();
        info.log("App measurement initialized, version", 192000L);
        AppMeasurementImpl.assertReady(logger);
        info.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
        // The debug hint depends on whether the identity's package matches config.debugApp: a
        // match logs how to turn fast debug logging off, otherwise it logs the command to turn it
        // on for this package.
        final String debugPackage = identity.getPackageName();
        if (utils.isDebugApp(debugPackage, config.debugApp)) {
            AppMeasurementImpl.assertReady(logger);
            info.log("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
        }
        else {
            AppMeasurementImpl.assertReady(logger);
            info.log("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                    .concat(String.valueOf(debugPackage)));
        }
        AppMeasurementImpl.assertReady(logger);
        debug.log("Debug-level message logging enabled");
        final int expectedComponents = measurement.expectedComponents;
        final AtomicInteger initializedComponents = measurement.initializedComponents;
        // A mismatch between expected and initialised component counts is logged as an error but
        // does not stop startup; started is set in either case.
        if (expectedComponents != initializedComponents.get()) {
            AppMeasurementImpl.assertReady(logger);
            error.log(measurement.expectedComponents, initializedComponents.get(), "Not all components initialized");
        }
        measurement.started = true;

        final long firstOpenTime = measurement.firstOpenTime;
        C4 sessionComponent = measurement.sessionComponent;
        MeasurementDelegate delegate = measurement.delegate;
        t4 workerScheduler = measurement.scheduler;
        AppMeasurementImpl.assertReady(workerScheduler);
        workerScheduler.m();
        // With sessionStartOnInit on and a new session due, the _sid, _sno and _se internal
        // properties are set to null at the current time and the session timestamp is zeroed, but
        // only when the session component's t field is true.
        if ((Boolean) MeasurementFlags.sessionStartOnInit.get(null)) {
            measurement.clock.getClass();
            if (prefs.isNewSession(System.currentTimeMillis())) {
                AppMeasurementImpl.assertInitialized(sessionComponent);
                sessionComponent.m();
                if (sessionComponent.t) {
                    AppMeasurementImpl.assertInitialized(delegate);
                    delegate.setInternalProperty(System.currentTimeMillis(), null, "auto", "_sid");
                    AppMeasurementImpl.assertInitialized(delegate);
                    delegate.setInternalProperty(System.currentTimeMillis(), null, "auto", "_sno");
                    AppMeasurementImpl.assertInitialized(delegate);
                    delegate.setInternalProperty(System.currentTimeMillis(), null, "auto", "_se");
                    prefs.sessionTimestamp.set(0L);
                }
            }
        }
        // When the upload scheduler's t() returns 2, a receiver for BATCHES_AVAILABLE is
        // registered with flag 2 and the uploadInterval flag is passed to r(); packages listed in
        // the sgtmAppIds flag also get a periodic job if t() still returns 2.
        if (measurement.getUploadScheduler().t() == 2) {
            utils.checkOnWorkerThread();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
            final StatusReceiver statusReceiver = new StatusReceiver(utilsOwner);
            ReceiverCompat.register(utilsOwner.context, statusReceiver, intentFilter, 2);
            Logger2 receiverLogger = utilsOwner.logger;
            AppMeasurementImpl.assertReady(receiverLogger);
            receiverLogger.debug.log("Registered app receiver");
            measurement.getUploadScheduler().r((Long) MeasurementFlags.uploadInterval.get(null));
            if (MeasurementUtils.containsAppId((String) MeasurementFlags.sgtmAppIds.get(null),
                    measurement.getIdentity().getPackageName())) {
                F4 jobs = measurement.getUploadScheduler();
                final Long interval = (Long) MeasurementFlags.sgtmUploadInterval.get(null);
                final long intervalMillis = interval;
                final AppMeasurementImpl jobsOwner = (AppMeasurementImpl) jobs.q;
                jobs.n();
                jobs.m();
                final int eligibility = jobs.t();
                if (eligibility == 2) {
                    final Logger2 jobsLogger = jobsOwner.logger;
                    AppMeasurementImpl.assertReady(jobsLogger);
                    jobsLogger.verbose.log(interval, jobs.s() + 2, "[sgtm] Scheduling periodic upload: interval millis, jobId");
                    final PersistableBundle persistableBundle = new PersistableBundle();
                    ((BaseBundle) persistableBundle).putString("action", "com.google.android.gms.measurement.SCION_UPLOAD");
                    // The job id is s() plus 2, the same value logged just above; the job repeats
                    // every sgtmUploadInterval milliseconds and carries the SCION_UPLOAD action,
                    // and a schedule result of 1 is logged as SUCCESS.
                    final JobInfo build = new JobInfo.Builder(jobs.s() + 2,
                            new ComponentName(jobsOwner.context, "com.google.android.gms.measurement.AppMeasurementJobService"))
                            .setRequiredNetworkType(1).setPeriodic(intervalMillis).setExtras(persistableBundle).build();
                    final JobScheduler jobScheduler = jobs.s;
                    Checks.checkNotNull(jobScheduler);
                    final int schedule = jobScheduler.schedule(build);
                    final Logger2 resultLogger = jobsOwner.logger;
                    AppMeasurementImpl.assertReady(resultLogger);
                    resultLogger.verbose.log("[sgtm] Periodic upload job scheduled with result",
                            schedule == 1 ? "SUCCESS" : "FAILURE");
                }
                else {
                    final Logger2 jobsLogger = jobsOwner.logger;
                    AppMeasurementImpl.assertReady(jobsLogger);
                    jobsLogger.verbose.log("[sgtm] Not eligible for Scion upload", Texts.stateName(eligibility));
                }
            }
        }
        // Manifest defaults for ad and analytics storage apply only when at least one of them is
        // set and e4.l lets source -10 override the stored consent_source, which is read as 100
        // when absent; they are then applied and also become the state passed to setConsentState.
        RemoteConfigHolder appInstanceId = prefs.appInstanceId;
        e4 storedConsent = prefs.getConsent();
        final int storedSource = storedConsent.b;
        final b4 adStorage = config.getConsentDefault("google_analytics_default_allow_ad_storage", false);
        final b4 analyticsStorage = config.getConsentDefault("google_analytics_default_allow_analytics_storage", false);
        final d4 analyticsType = d4.ANALYTICS_STORAGE;
        final b4 uninitialized = b4.UNINITIALIZED;
        e4 consent;
        if ((adStorage != uninitialized || analyticsStorage != uninitialized)
                && e4.l(-10, prefs.getPreferences().getInt("consent_source", 100))) {
            final EnumMap map = new EnumMap<>(d4.class);
            map.put(d4.AD_STORAGE, adStorage);
            map.put(analyticsType, analyticsStorage);
            consent = new e4(map, -10);
        }
        else if (!TextUtils.isEmpty(measurement.getIdentity().getGmpAppId())) {
            // Without manifest defaults, an app with a GMP app id whose stored source is 0, 10, 30
            // or 40 gets an empty consent with source -10 applied; in every case without manifest
            // defaults, setConsentState receives the stored consent.
            if (storedSource != 0 && storedSource != 30 && storedSource != 10 && storedSource != 40) {
                consent = null;
            }
            else {
                AppMeasurementImpl.assertInitialized(delegate);
                delegate.applyConsent(new e4(-10), false);
                consent = null;
            }
        }
        else {
            consent = null;
        }
        if (consent != null) {
            AppMeasurementImpl.assertInitialized(delegate);
            delegate.applyConsent(consent, true);
        }
        else {
            consent = storedConsent;
        }
        AppMeasurementImpl.assertInitialized(delegate);
        delegate.setConsentState(consent);
        prefs.checkOnWorkerThread();
        // A manifest ad_user_data default is applied when it is set and e4.l lets source -10
        // override the stored DMA source; otherwise, with a GMP app id and a stored DMA source of
        // 0 or 30, an empty DMA consent with source -10 is applied.
        final int dmaSource = a4.b(prefs.getPreferences().getString("dma_consent_settings", null)).a;
        // The ad personalization default is only read here to be logged.
        final b4 adPersonalization = config.getConsentDefault("google_analytics_default_allow_ad_personalization_signals", true);
        if (adPersonalization != uninitialized) {
            AppMeasurementImpl.assertReady(logger);
            verbose.log("Default ad personalization consent from Manifest", adPersonalization);
        }
        final b4 adUserData = config.getConsentDefault("google_analytics_default_allow_ad_user_data", true);
        if (adUserData != uninitialized && e4.l(-10, dmaSource)) {
            AppMeasurementImpl.assertInitialized(delegate);
            final EnumMap map = new EnumMap<>(d4.class);
            map.put(d4.AD_USER_DATA, adUserData);
            delegate.applyDmaConsent(new a4(map, -10, null, null), true);
        }
        else if (!TextUtils.isEmpty(measurement.getIdentity().getGmpAppId()) && (dmaSource == 0 || dmaSource == 30)) {
            AppMeasurementImpl.assertInitialized(delegate);
            delegate.applyDmaConsent(new a4((Boolean) null, -10, (Boolean) null, (String) null), true);
        }
        final Boolean tcfEnabled = config.getBoolean("google_analytics_tcf_data_enabled");
        // TCF handling is on unless google_analytics_tcf_data_enabled is explicitly false. The
        // listener and task are created once and reused, the listener is registered on the default
        // preferences, and TCF data is refreshed right away.
        if (tcfEnabled == null || tcfEnabled) {
            AppMeasurementImpl.assertReady(logger);
            debug.log("TCF client enabled.");
            AppMeasurementImpl.assertInitialized(delegate);
            delegate.checkOnWorkerThread();
            final AppMeasurementImpl delegateOwner = (AppMeasurementImpl) delegate.owner;
            final Logger2 delegateLogger = delegateOwner.logger;
            AppMeasurementImpl.assertReady(delegateLogger);
            delegateLogger.debug.log("Register tcfPrefChangeListener.");
            if (delegate.tcfListener == null) {
                delegate.tcfTask = new TcfTask(delegate, delegateOwner, 0);
                delegate.tcfListener = new TcfListener(delegate);
            }
            final SessionPreferences ownerPrefs = delegateOwner.prefs;
            AppMeasurementImpl.assertNotNull(ownerPrefs);
            ownerPrefs.getDefaultPreferences().registerOnSharedPreferenceChangeListener(delegate.tcfListener);
            AppMeasurementImpl.assertInitialized(delegate);
            delegate.updateTcfData();
        }
        final LongPreference firstOpen = prefs.firstOpen;
        // First open time is stored only when none was saved yet, so later starts keep the first
        // value; it is rewritten further down only when the GMP app id changes.
        if (firstOpen.get() == 0L) {
            AppMeasurementImpl.assertReady(logger);
            verbose.log("Persisting first open", firstOpenTime);
            firstOpen.set(firstOpenTime);
        }
        AppMeasurementImpl.assertInitialized(delegate);
        final RolloutMonitor rolloutMonitor = delegate.rolloutMonitor;
        // A pending rollout value is cleared when the rollout monitor is enabled and has one.
        if (rolloutMonitor.isEnabled() && rolloutMonitor.hasPending()) {
            final SessionPreferences monitorPrefs = rolloutMonitor.owner.prefs;
            AppMeasurementImpl.assertNotNull(monitorPrefs);
            monitorPrefs.pendingValue.set(null);
        }
        // When uploads are impossible and measurement is enabled, each missing permission or
        // component is logged, and the receiver and service checks are skipped for privileged
        // packages or package-side configs; when measurement is disabled nothing is logged.
        if (!measurement.isUploadPossible()) {
            if (measurement.isEnabled()) {
                if (!utils.hasPermission("android.permission.INTERNET")) {
                    AppMeasurementImpl.assertReady(logger);
                    error.log("App is missing INTERNET permission");
                }
                if (!utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                    AppMeasurementImpl.assertReady(logger);
                    error.log("App is missing ACCESS_NETWORK_STATE permission");
                }
                final Context appContext = measurement.context;
                if (!PackageChecker.of(appContext).isPrivileged() && !config.isPackageSide()) {
                    if (!MeasurementUtils.isReceiverEnabled(appContext)) {
                        AppMeasurementImpl.assertReady(logger);
                        error.log("AppMeasurementReceiver not registered/enabled");
                    }
                    if (!MeasurementUtils.isServiceEnabled(appContext)) {
                        AppMeasurementImpl.assertReady(logger);
                        error.log("AppMeasurementService not registered/enabled");
                    }
                }
                AppMeasurementImpl.assertReady(logger);
                error.log("Uploading is not possible. App measurement disabled");
            }
        }
        else {
            if (!TextUtils.isEmpty(measurement.getIdentity().getGmpAppId())) {
                final String gmpAppId = measurement.getIdentity().getGmpAppId();
                prefs.checkOnWorkerThread();
                final String storedAppId = prefs.getPreferences().getString("gmp_app_id", null);
                final boolean empty = TextUtils.isEmpty(gmpAppId);
                final boolean storedEmpty = TextUtils.isEmpty(storedAppId);
                // When a non-empty GMP app id differs from a non-empty stored one, all measurement
                // preferences are wiped except measurement_enabled, which is read first and
                // written back if it existed; local data, the service connection and state are
                // reset, first open is stamped again and the app instance id cleared.
                if (!empty && !storedEmpty) {
                    Checks.checkNotNull(gmpAppId);
                    if (!gmpAppId.equals(storedAppId)) {
                        AppMeasurementImpl.assertReady(logger);
                        info.log("Rechecking which service to use due to a GMP App Id change");
                        prefs.checkOnWorkerThread();
                        prefs.checkOnWorkerThread();
                        Boolean measurementEnabled;
                        if (prefs.getPreferences().contains("measurement_enabled")) {
                            measurementEnabled = prefs.getPreferences().getBoolean("measurement_enabled", true);
                        }
                        else {
                            measurementEnabled = null;
                        }
                        final SharedPreferences.Editor clearEditor = prefs.getPreferences().edit();
                        clearEditor.clear();
                        clearEditor.apply();
                        if (measurementEnabled != null) {
                            prefs.checkOnWorkerThread();
                            final SharedPreferences.Editor restoreEditor = prefs.getPreferences().edit();
                            restoreEditor.putBoolean("measurement_enabled", measurementEnabled);
                            restoreEditor.apply();
                        }
                        measurement.getLocalStore().clear();
                        measurement.eventManager.disconnect();
                        measurement.eventManager.resetState();
                        firstOpen.set(firstOpenTime);
                        appInstanceId.set(null);
                    }
                }
                // The current app id is stored even when it did not change, so the next startup
                // compares against it.
                final String currentAppId = measurement.getIdentity().getGmpAppId();
                prefs.checkOnWorkerThread();
                final SharedPreferences.Editor appIdEditor = prefs.getPreferences().edit();
                appIdEditor.putString("gmp_app_id", currentAppId);
                appIdEditor.apply();
            }
            // Without analytics storage consent, the stored app instance id is cleared before it
            // is copied to the delegate.
            if (!prefs.getConsent().i(analyticsType)) {
                appInstanceId.set(null);
            }
            AppMeasurementImpl.assertInitialized(delegate);
            final String instanceId = appInstanceId.get();
            delegate.appInstanceId.set(instanceId);
            // If the remote config class cannot be loaded, leftover rollout state is logged and
            // cleared.
            try {
                utilsOwner.context.getClassLoader().loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
            }
            catch (ClassNotFoundException ex) {
                final RemoteConfigHolder rolloutState = prefs.rolloutState;
                if (!TextUtils.isEmpty(rolloutState.get())) {
                    AppMeasurementImpl.assertReady(logger);
                    logger.warning.log("Remote config removed with active feature rollouts");
                    rolloutState.set(null);
                }
            }
            // deferred_analytics_collection is written only when neither the preferences nor the
            // config already hold it, as the inverse of isEnabled; collection starts only when
            // measurement is enabled.
            if (!TextUtils.isEmpty(measurement.getIdentity().getGmpAppId())) {
                final boolean enabled = measurement.isEnabled();
                final SharedPreferences sharedPreferences = prefs.sharedPreferences;
                if ((sharedPreferences == null ? true : !sharedPreferences.contains("deferred_analytics_collection"))
                        && !config.hasDeferredCollectionFlag()) {
                    prefs.setDeferredCollection(!enabled);
                }
                if (enabled) {
                    AppMeasurementImpl.assertInitialized(delegate);
                    delegate.startCollection();
                }
                AppMeasurementImpl.assertInitialized(sessionComponent);
                sessionComponent.u.n();
                measurement.getEventManager().requestAppInstanceId(new AtomicReference<>());
                measurement.getEventManager().restoreState(prefs.savedState.load());
            }
        }
        // startupFlag is set at the end of each completed startup, including one where uploads are
        // impossible.
        prefs.startupFlag.set(true);
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as it is,
     * while the signature lets run() call this without declaring exceptions; the RuntimeException
     * return type only lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
