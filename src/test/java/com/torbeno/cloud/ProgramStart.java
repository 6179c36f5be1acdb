/*
 * Turns each non-blank line of the JSON-lines file named by the script property into one call on a
 * PageHarness, in file order. Every line is echoed to standard output before it is parsed. It is
 * then dispatched on the first key it holds, checked as action, bridge, system, then wait. The
 * only state carried between lines is the reply of the last action step, which later payloads read
 * through valueAt. Any failing line ends the run by exception, so the harness is closed only after
 * the whole script succeeds.
 */
package com.torbeno.cloud;

import com.torbeno.cloud.stubs.ShadowTunVpnService;
import com.torbeno.cloud.stubs.ShadowVpnServiceBuilder;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.CloudServer;

/**
 * The start: runs the program with the stand-ins and plays the script given as -Dscript=FILE
 * (README: mvn -B -q test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false -Dscript=examples/demo.jsonl).
 * A line is a page message {"action":…,"payload":{…}} (a payload "code" of "$code" takes the
 * server's last code for the payload's email, a string "$reply.PATH" the value at that dot path of
 * the previous reply, numbers indexing arrays), {"bridge":"DaguoBridge","method":…,"args":[…]},
 * {"system":"boot"} or {"wait":"connected"} (a connectionState or screen; "timeoutMs" optional).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageHarness.RecordingWebView.class, ShadowVpnServiceBuilder.class, ShadowTunVpnService.class})
public class ProgramStart {
    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        PageHarness harness = PageHarness.start(out);
        // Empty until the first action, so a $reply placeholder met before any action throws in
        // valueAt.
        JSONObject reply = new JSONObject();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            out.println("{\"script\":" + JSONObject.quote(line.trim()) + "}");
            JSONObject step = new JSONObject(line);
            if (step.has("action")) {
                JSONObject payload = step.optJSONObject("payload");
                // Only an exact $code under the code key is replaced, and before the loop below,
                // which then sees the real code.
                if (payload != null && "$code".equals(payload.optString("code"))) {
                    payload.put("code", CloudServer.lastCode(payload.optString("email")));
                }
                JSONArray keys = payload == null ? null : payload.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    // optString turns any top-level value into text, so a number or a nested
                    // object never starts with $reply. and is left as it is; nested values are not
                    // scanned.
                    String key = keys.getString(i), value = payload.optString(key);
                    // Seven characters strip the $reply. prefix; the value put keeps its JSON
                    // type, so a number stays a number.
                    if (value.startsWith("$reply.")) payload.put(key, valueAt(reply, value.substring(7)));
                }
                reply = harness.post(step.getString("action"), payload);
            } else if (step.has("bridge")) {
                JSONArray args = step.optJSONArray("args");
                Object[] values = new Object[args == null ? 0 : args.length()];
                // Every argument is passed as a string, so 3 becomes "3" and an object becomes its
                // JSON text; JSON null becomes Java null.
                for (int i = 0; i < values.length; i++) values[i] = args.isNull(i) ? null : args.get(i).toString();
                harness.call(step.getString("bridge"), step.getString("method"), values);
                harness.settle(1000);
            } else if ("boot".equals(step.optString("system"))) {
                harness.boot();
            } else if (step.has("wait")) {
                harness.waitFor(step.getString("wait"), step.optLong("timeoutMs", 90_000));
            } else {
                throw new IllegalArgumentException("unknown script line: " + line);
            }
        }
        harness.close();
    }

    /** The value at a dot path such as data.devices.0.id; numbers index arrays. */
    static Object valueAt(JSONObject reply, String path) {
        // For data.devices.0.id on {"data":{"devices":[{"id":"d1"}]}} the steps give the object,
        // the array, its first element, then "d1"; meeting a string before the path ends gives
        // null and throws.
        Object value = reply;
        for (String part : path.split("\\.")) {
            value = value instanceof JSONArray ? ((JSONArray) value).opt(Integer.parseInt(part))
                    : value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            if (value == null) throw new IllegalArgumentException("no $reply." + path + " in " + reply);
        }
        return value;
    }
}
