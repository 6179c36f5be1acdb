/*
 * Packs the arguments of six background jobs into four untyped fields plus a mode number, and
 * run() casts them according to that mode. Mode 0 publishes an app-state snapshot if the session
 * token and state object are still current; mode 1 hands a name and value to the Firebase
 * Analytics instance and settles a task source; mode 2 queues one custom key on the session
 * worker. Mode 3 records a Flutter error with its build ids, reason, stack frames and session
 * usage; mode 4 writes a session's user id, custom keys and rollouts; any other mode passes an
 * event to a named transport backend.
 */
package com.torbeno.cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.internal.measurement.F3;
import com.google.android.gms.internal.measurement.X3;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.plugins.firebase.crashlytics.FlutterError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

import kotlin.Result;
import kotlin.Unit;

import org.json.JSONObject;

import backends.TransportBackend;
import callbacks.ResultCallback;
import checks.AnalyticsChecks;
import commands.BuildIds;
import commands.CommandExecutor;
import connection.ConnectionManager;
import core.Closeables;
import core.ConnectionSession;
import core.ExceptionTask;
import core.KeyValueTask;
import core.UsageTask;
import encoders.EventEncoder;
import errors.FlutterErrorData;
import errors.StackFrameData;
import events.EventRecord;
import events.TransportRequest;
import executors.SchedulerExecutor;
import logging.LogSink;
import nativebridge.EventDispatchRunnable;
import parcel.SafeParcelWriter;
import plugin.AnalyticsHolder;
import plugin.CommandCallback;
import rollouts.RolloutStore;
import app.runtime.DeferredTaskRunner;
import scheduling.Scheduler;
import sending.SendTask;
import state.SessionState;
import tasks.TaskCompletionSource;
import transport.TransportRuntime;

// Runs one of several deferred jobs, selected by mode.
public final class DeferredWorkTask implements Runnable {
    /**
     * Chooses the branch in run(): the typed constructors fix 0 or 2, the general constructor
     * passes any value, and every value other than 0 to 4 takes the transport branch.
     */
    public final int mode;
    /**
     * The four slots mean different things per mode: target, value, text and extra are holder,
     * property name, property value and completion in mode 1; error data, executor, callback and
     * handler in mode 3; session state, session key, custom-key map and rollout list in mode 4;
     * otherwise runtime, request, result callback and event record.
     */
    public final Object target;
    public final Object value;
    public final Object extra;
    public final Object text;

    /**
     * Mode 0 keeps the token and the exact appState object captured when queued, so run() can tell
     * whether either was replaced meanwhile.
     */
    public DeferredWorkTask(NativeBusinessOwner owner, String token, JSONObject appState, String syncError) {
        this.mode = 0;
        this.target = owner;
        this.value = token;
        this.extra = appState;
        this.text = syncError;
    }

    /**
     * Arguments arrive as target, value, text, extra, which differs from the field order; callers
     * must match the slot layout that run() expects for the chosen mode.
     */
    public DeferredWorkTask(Object target, Object value, Object text, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.text = text;
        this.extra = extra;
    }

    /**
     * Mode 2 puts the key in value, its value in text and the callback in target.
     */
    public DeferredWorkTask(String key, String keyValue, CommandCallback callback, CommandExecutor executor) {
        this.mode = 2;
        this.value = key;
        this.text = keyValue;
        this.target = callback;
        this.extra = executor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                NativeBusinessOwner owner = (NativeBusinessOwner) this.target;
                String token = (String) this.value;
                JSONObject appState = (JSONObject) this.extra;
                String syncError = (String) this.text;
                // The currency check, the pending-switch check and the dispatch all run in one
                // critical section on owner.lock.
                synchronized (owner.lock) {
                    owner.requireCurrentRequest();
                    // appState is compared by identity: a newer refresh that replaced the object,
                    // even with equal content, turns this job into a no-op.
                    if (token.equals(owner.sessionToken) && appState == owner.appState) {
                        if (owner.pendingSwitchId != 0L) {
                            owner.deferredRefresh = true;
                        } else {
                            // Any exception while sanitizing, building or dispatching is
                            // swallowed, so that case publishes no state.
                            try {
                                int revision = owner.revision;
                                JSONObject snapshot = owner.sanitizeAppSnapshot(appState);
                                // The revision goes into both the snapshot and the wrapper, e.g.
                                // revision 7 gives
                                // {app:{...,revision:7},revision:7,configSyncError:...}; a null
                                // syncError leaves that key out because org.json put removes a key
                                // given null.
                                snapshot.put("revision", revision);
                                JSONObject state = new JSONObject().put("app", snapshot).put("revision", revision).put("configSyncError", syncError);
                                NativeBusinessOwner.dispatchEvent(new EventDispatchRunnable(owner, owner.generation(), "state", NativeReply.event("state", state), 2));
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
                return;
            case 1:
                AnalyticsHolder holder = (AnalyticsHolder) this.target;
                String propertyName = (String) this.value;
                String propertyValue = (String) this.text;
                TaskCompletionSource completion = (TaskCompletionSource) this.extra;
                try {
                    FirebaseAnalytics firebaseAnalytics = holder.analytics;
                    // A missing analytics instance goes to AnalyticsChecks.fail and never reaches
                    // the property call; whatever is thrown ends in completion.setException.
                    if (firebaseAnalytics == null) {
                        AnalyticsChecks.fail("analytics");
                        throw null;
                    }
                    X3 measurement = firebaseAnalytics.a_3;
                    measurement.a(new F3(measurement, propertyName, propertyValue, 0));
                    completion.setResult(null);
                } catch (Exception e) {
                    completion.setException(e);
                }
                return;
            case 2:
                String key = (String) this.value;
                String keyValue = (String) this.text;
                CommandCallback callback = (CommandCallback) this.target;
                CommandExecutor commandExecutor = (CommandExecutor) this.extra;
                try {
                    ConnectionSession session = ConnectionManager.getInstance().session;
                    session.analytics.worker.execute(new KeyValueTask(session, key, keyValue, 0));
                    // The callback resumes with a successful Unit as soon as execute returns; only
                    // exceptions while fetching the session or queuing reach CommandExecutor.fail.
                    callback.resume(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
                } catch (Exception e) {
                    CommandExecutor.fail(callback, e);
                }
                return;
            case 3:
                FlutterErrorData errorData = (FlutterErrorData) this.target;
                CommandExecutor errorExecutor = (CommandExecutor) this.value;
                CommandCallback errorCallback = (CommandCallback) this.text;
                Handler handler = (Handler) this.extra;
                try {
                    ConnectionManager manager = ConnectionManager.getInstance();
                    ConnectionSession errorSession = manager.session;
                    String message = errorData.message;
                    String thrownMessage = errorData.thrownMessage;
                    String sessionId = errorData.sessionId;
                    boolean fatal = errorData.fatal;
                    String appBuildId = errorData.appBuildId;
                    Iterable buildIds = errorData.buildIds;
                    Context context = errorExecutor.context;
                    // Without the application context no build id can be read; the branch then
                    // ends in the catch and the callback fails.
                    if (context == null) {
                        AnalyticsChecks.fail("applicationContext");
                        throw null;
                    }
                    // A build id read from the context overrides the one sent with the error; the
                    // sent one survives only when the read returns null.
                    String readBuildId = BuildIds.readBuildId(context);
                    if (readBuildId != null) {
                        appBuildId = readBuildId;
                    }
                    // The main build id is stored under suffix 0 only when non-empty; extra ids
                    // follow from suffix 1 in iteration order.
                    if (appBuildId.length() > 0) {
                        ConnectionSession buildSession = ConnectionManager.getInstance().session;
                        buildSession.analytics.worker.execute(new KeyValueTask(buildSession, "com.crashlytics.flutter.build-id.0", appBuildId, 1));
                    }
                    Iterator iterator = buildIds.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        // nextIndex is index + 1, so ids [a, b] become build-id.1=a and
                        // build-id.2=b; index turns negative only after int overflow, which aborts
                        // into the catch.
                        int nextIndex = index + 1;
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        String buildId = (String) next;
                        ConnectionSession idSession = ConnectionManager.getInstance().session;
                        idSession.analytics.worker.execute(new KeyValueTask(idSession, "com.crashlytics.flutter.build-id." + nextIndex, buildId, 1));
                        index = nextIndex;
                    }
                    FlutterError flutterError;
                    // With no thrown message the error text is the message alone; otherwise
                    // message 'Bad state' with thrown 'x' gives text 'Bad state. Error thrown x.'
                    // and reason 'thrown x'.
                    if (thrownMessage == null) {
                        flutterError = new FlutterError(message);
                    } else {
                        String reason = "thrown " + thrownMessage;
                        LogSink logSink = errorExecutor.logSink;
                        // The reason reaches the log sink via the handler only when a sink exists,
                        // but is stored as flutter_error_reason in every case.
                        if (logSink != null) {
                            handler.post(new DeferredTaskRunner(14, logSink, reason));
                        }
                        errorSession.analytics.worker.execute(new KeyValueTask(errorSession, "flutter_error_reason", reason, 0));
                        flutterError = new FlutterError(message + ". Error thrown " + thrownMessage + ".");
                    }
                    errorSession.analytics.worker.execute(new KeyValueTask(errorSession, "flutter_error_exception", message, 0));
                    Iterable<StackFrameData> frames = errorData.frames;
                    ArrayList elements = new ArrayList();
                    // A null class name becomes an empty string because StackTraceElement rejects
                    // a null class; a frame that still fails, e.g. a non-numeric lineNumber
                    // breaking parseInt, is logged and dropped instead of failing the report.
                    for (StackFrameData frame : frames) {
                        StackTraceElement element = null;
                        try {
                            String className = frame.className;
                            String declaringClass = className == null ? "" : className;
                            element = new StackTraceElement(declaringClass, frame.methodName, frame.fileName, Integer.parseInt(frame.lineNumber));
                        } catch (Exception unused) {
                            Log.e("FLTFirebaseCrashlytics", "Unable to generate stack trace element from Dart error.");
                        }
                        if (element != null) {
                            elements.add(element);
                        }
                    }
                    flutterError.setStackTrace((StackTraceElement[]) elements.toArray(new StackTraceElement[0]));
                    // A non-empty session id submits the time since the session's startedAtMs,
                    // e.g. started at 1000 and now 4500 gives 3500 ms.
                    if (sessionId.length() > 0) {
                        ConnectionSession logSession = manager.session;
                        long elapsedMs = System.currentTimeMillis() - logSession.startedAtMs;
                        logSession.analytics.worker.submit(new UsageTask(logSession, elapsedMs, sessionId));
                    }
                    // Fatal errors go straight to SafeParcelWriter.recordError; non-fatal ones are
                    // queued as an ExceptionTask on the session worker.
                    if (fatal) {
                        SafeParcelWriter.recordError(flutterError);
                    } else {
                        ConnectionSession exceptionSession = manager.session;
                        exceptionSession.analytics.worker.execute(new ExceptionTask(exceptionSession, flutterError, 0));
                    }
                    // The callback resumes only after every key, usage and exception step above
                    // has been handed off; any earlier exception fails it instead.
                    errorCallback.resume(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
                } catch (Exception e) {
                    CommandExecutor.fail(errorCallback, e);
                }
                return;
            case 4:
                SessionState sessionState = (SessionState) this.target;
                String sessionKey = (String) this.value;
                Map customKeys = (Map) this.text;
                List rollouts = (List) this.extra;
                RolloutStore rolloutStore = (RolloutStore) sessionState.store;
                AtomicMarkableReference userIdRef = (AtomicMarkableReference) sessionState.userIdRef;
                String userId = (String) userIdRef.getReference();
                if (userId != null) {
                    rolloutStore.setUserId(sessionKey, userId);
                }
                // Custom keys and rollouts are written only when non-empty, so an empty map or
                // list makes this task leave that stored data alone.
                if (!customKeys.isEmpty()) {
                    rolloutStore.setCustomKeys(sessionKey, customKeys, false);
                }
                if (!rollouts.isEmpty()) {
                    File rolloutsFile = rolloutStore.fileStore.fileFor(sessionKey, "rollouts-state");
                    if (rollouts.isEmpty()) {
                        RolloutStore.logWarning(rolloutsFile, "Rollout state is empty for session: " + sessionKey);
                    } else {
                        BufferedWriter writer = null;
                        // On a serialization or write error the rollouts file is deleted so no
                        // partly written state remains, and the writer, still null if opening
                        // failed, goes to closeQuietly in every case.
                        try {
                            String serialized = RolloutStore.serializeRollouts(rollouts);
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rolloutsFile), RolloutStore.charset));
                            writer.write(serialized);
                            writer.flush();
                        } catch (Exception e) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                            RolloutStore.deleteFile(rolloutsFile);
                        } finally {
                            Closeables.closeQuietly(writer, "Failed to close rollouts state file.");
                        }
                    }
                }
                return;
            default:
                TransportRuntime transportRuntime = (TransportRuntime) this.target;
                TransportRequest transportRequest = (TransportRequest) this.value;
                String backendName = transportRequest.backendName;
                ResultCallback resultCallback = (ResultCallback) this.text;
                EventRecord eventRecord = (EventRecord) this.extra;
                Logger logger = TransportRuntime.logger;
                try {
                    // Backends are looked up by the request's backend name; an unknown name
                    // completes the callback with an IllegalArgumentException instead of throwing.
                    TransportBackend transportBackend = transportRuntime.backends.get(backendName);
                    if (transportBackend == null) {
                        String warning = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(warning);
                        resultCallback.complete(new IllegalArgumentException(warning));
                    } else {
                        // The backend is cast to EventEncoder and the encoded record, not the
                        // original, goes into the SendTask; a failing cast or encode lands in the
                        // catch.
                        EventRecord encodedRecord = ((EventEncoder) transportBackend).encode(eventRecord);
                        Scheduler scheduler = transportRuntime.executor;
                        SendTask sendTask = new SendTask(1, transportRuntime, transportRequest, encodedRecord);
                        ((SchedulerExecutor) scheduler).execute(sendTask);
                        // A null completion means the send was scheduled, not that it was
                        // delivered.
                        resultCallback.complete(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    resultCallback.complete(e);
                }
        }
    }
}
