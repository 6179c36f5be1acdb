/*
 * Packs several unrelated callbacks into one class, and the final kind field decides what an
 * instance does. getValue switches on kind. For most kinds it calls H1_2.r.get(), builds a handle
 * through J1_2.a from a default and a setting name, and returns what its get yields as an Integer,
 * Long, String or Boolean. Kinds 15 to 19, 21 and every unmatched kind instead return a Boolean
 * read from a provider class. The two-argument constructor binds a DeferredComponentHandler to a
 * channel only for mode 28. wrapComponents copies a registrar's list, and the remaining interface
 * methods answer with null or false whatever kind holds.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.F2_2;
import com.google.android.gms.internal.measurement.G2_2;
import com.google.android.gms.internal.measurement.H1_2;
import com.google.android.gms.internal.measurement.H2_2;
import com.google.android.gms.internal.measurement.I2_2;
import com.google.android.gms.internal.measurement.J1_2;
import com.google.android.gms.internal.measurement.J2_2;
import com.google.android.gms.internal.measurement.K2_2;
import com.google.android.gms.internal.measurement.O2_2;
import com.google.android.gms.internal.measurement.P2_2;
import com.google.android.gms.internal.measurement.Q1_2;
import com.google.android.gms.internal.measurement.Q2_2;
import com.google.android.gms.internal.measurement.R1_2;
import com.google.android.gms.internal.measurement.S1;
import com.google.android.gms.internal.measurement.d2_2;
import com.google.android.gms.internal.measurement.e2_2;
import com.google.android.gms.internal.measurement.f2;
import com.google.android.gms.internal.measurement.g2_2;
import com.google.android.gms.internal.measurement.h2_2;
import com.google.android.gms.internal.measurement.i2_2;
import com.google.android.gms.internal.measurement.s2_2;
import com.google.android.gms.internal.measurement.t2_2;
import com.google.android.gms.internal.measurement.u7;
import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.components.ComponentRegistrar;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The interface methods b, e, f and l never read kind, so every instance answers them the same
 * way; only getValue depends on which constant or mode built the instance.
 */
public final class MeasurementFlags implements ConnectionScope, h2.d_2, h2.o_2, g.n_2 {
    /**
     * Each constant's kind selects its case in getValue, so these numbers must stay in step with
     * those cases.
     */
    public static final MeasurementFlags EXPERIMENT_MAX_IDS = new MeasurementFlags(0);
    public static final MeasurementFlags UPLOAD_MAX_PARAM_VALUE_LENGTH = new MeasurementFlags(1);
    public static final MeasurementFlags SDK_ATTRIBUTION_CACHE_TTL = new MeasurementFlags(2);
    public static final MeasurementFlags UPLOAD_MAX_BATCH_SIZE = new MeasurementFlags(3);
    public static final MeasurementFlags DMA_CONSENT_MAX_DAILY_DCU = new MeasurementFlags(4);
    public static final MeasurementFlags ATTRIBUTION_URI_AUTHORITY = new MeasurementFlags(5);
    public static final MeasurementFlags SESSION_ENGAGEMENT_INTERVAL = new MeasurementFlags(6);
    public static final MeasurementFlags ATTRIBUTION_USER_PROPERTIES = new MeasurementFlags(7);
    public static final MeasurementFlags ATTRIBUTION_QUERY_PARAMS_TO_REMOVE = new MeasurementFlags(8);
    public static final MeasurementFlags ATTRIBUTION_MAX_QUEUE_TIME = new MeasurementFlags(9);
    public static final MeasurementFlags ATTRIBUTION_MIN_TIME_AFTER_BOOT = new MeasurementFlags(10);
    public static final MeasurementFlags BUNDLE_FOR_ALL_APPS_ON_BACKGROUNDED = new MeasurementFlags(11);
    public static final MeasurementFlags ATTRIBUTION_NOTIFY_APP_DELAY = new MeasurementFlags(12);
    public static final MeasurementFlags EXPERIMENT_ID_TTL = new MeasurementFlags(13);
    public static final MeasurementFlags UPLOAD_MAX_EVENTS_PER_BUNDLE = new MeasurementFlags(14);
    /**
     * FLAG_G through FLAG_K are kinds 15 to 19, which read a Boolean from a provider class rather
     * than building a handle from a setting name and default.
     */
    public static final MeasurementFlags FLAG_G = new MeasurementFlags(15);
    public static final MeasurementFlags FLAG_H = new MeasurementFlags(16);
    public static final MeasurementFlags FLAG_I = new MeasurementFlags(17);
    public static final MeasurementFlags FLAG_J = new MeasurementFlags(18);
    public static final MeasurementFlags FLAG_K = new MeasurementFlags(19);
    /**
     * Kind 20 returns a Long, not a narrowed Integer.
     */
    public static final MeasurementFlags AD_ID_CACHE_TIME = new MeasurementFlags(20);
    /**
     * FLAG_M is kind 21; FLAG_N is kind 22, which has no case of its own.
     */
    public static final MeasurementFlags FLAG_M = new MeasurementFlags(21);
    public static final MeasurementFlags FLAG_N = new MeasurementFlags(22);
    // Selects which flag or callback this instance serves.
    public final int kind;

    /**
     * Any int is accepted; a kind without a case gets the default branch's Boolean from getValue.
     */
    public MeasurementFlags(int kind) {
        this.kind = kind;
    }

    /**
     * mode is stored as kind before the switch, so kind is set even when nothing is registered.
     */
    public MeasurementFlags(Y1.b_2 messenger, int mode) {
        this.kind = mode;
        // Only mode 28 registers anything. Any other mode just records the kind, which getValue
        // then treats like any other kind.
        switch (mode) {
            case 28: {
                DeferredComponentHandler handler = new DeferredComponentHandler(this);
                // The handler is bound to the fixed channel name "flutter/deferredcomponent". The
                // other side must use exactly that name for its messages to reach the handler.
                h2.j_2 channel = new h2.j_2(messenger, "flutter/deferredcomponent", h2.t_2.a);
                channel.b(handler);
                C0.f_2.n().getClass();
                new HashMap<>();
                break;
            }
        }
    }

    /**
     * The declared return type is Object, but the real type depends on kind: Integer for kinds 0,
     * 1, 3, 4, 10, 12 and 14, Long for 2, 6, 9, 13 and 20, String for 5, 7 and 8, and Boolean for
     * the rest. Callers must cast to the type of the kind they hold, or they get a
     * ClassCastException.
     */
    @Override
    public Object getValue() {
        switch (this.kind) {
            case 0: {
                List flags = FlagRegistry.FLAGS;
                // Every case that uses J1_2.a calls H1_2.r.get() first, so keep that call ahead of
                // the lookup when adding a case.
                H1_2.r.get();
                // The flag is stored as a Long and narrowed with an int cast, so a value outside
                // the int range would wrap rather than fail. The default 50 fits.
                return Integer.valueOf((int) ((Long) J1_2.a.C(50L, "measurement.experiment.max_ids", 21).get()).longValue());
            }
            // With the default 500, the Long becomes Integer 500 through the same int narrowing as
            // case 0.
            case 1: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return Integer.valueOf((int) ((Long) J1_2.a.C(500L, "measurement.upload.max_event_parameter_value_length", 19).get()).longValue());
            }
            case 2: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                // This is returned as a Long without narrowing. 604800000 is 7 × 86,400,000, which
                // is seven days when counted in milliseconds.
                return (Long) J1_2.a.C(604800000L, "measurement.sdk.attribution.cache.ttl", 66).get();
            }
            case 3: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                // 65536 is 2^16. The int cast keeps it unchanged, as it would any value up to
                // 2147483647.
                return Integer.valueOf((int) ((Long) J1_2.a.C(65536L, "measurement.upload.max_batch_size", 80).get()).longValue());
            }
            // With the default 1, the result is Integer 1.
            case 4: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return Integer.valueOf((int) ((Long) J1_2.a.C(1L, "measurement.dma_consent.max_daily_dcu_realtime_events", 18).get()).longValue());
            }
            // Returned as a String whose default is a bare host name, with no scheme or path.
            case 5: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return (String) J1_2.a.E("measurement.rb.attribution.uri_authority", "google-analytics.com", 61).get();
            }
            case 6: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                // 3600000 is one hour when counted in milliseconds. Case 13 uses the same default.
                return (Long) J1_2.a.C(3600000L, "measurement.session.engagement_interval", 13).get();
            }
            case 7: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                // The default holds two comma-separated pairs joined by '|'.
                return (String) J1_2.a.E("measurement.rb.attribution.user_properties", "_npa,npa|_fot,fot", 85).get();
            }
            case 8: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return (String) J1_2.a.E("measurement.rb.attribution.query_parameters_to_remove", "", 64).get();
            }
            case 9: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                // This stays a Long. The default 864000000 is 10 × 86,400,000, which is ten days
                // in milliseconds.
                return (Long) J1_2.a.C(864000000L, "measurement.rb.attribution.max_queue_time", 62).get();
            }
            // The default 90 is narrowed to Integer 90.
            case 10: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return Integer.valueOf((int) ((Long) J1_2.a.C(90L, "measurement.rb.attribution.client.min_time_after_boot_seconds", 60).get()).longValue());
            }
            // The only case that reads a Boolean through J1_2.a. Its default is true, and the
            // number comes first in the arguments, unlike the C and E calls.
            case 11: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return (Boolean) J1_2.a.B(2, "measurement.config.bundle_for_all_apps_on_backgrounded", true).get();
            }
            // The default 3000 is narrowed to Integer, unlike the Long-returning cases 2, 6, 9, 13
            // and 20.
            case 12: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return Integer.valueOf((int) ((Long) J1_2.a.C(3000L, "measurement.rb.attribution.notify_app_delay_millis", 29).get()).longValue());
            }
            // Same default as case 6 but under a different setting name, so the two values can
            // differ.
            case 13: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return (Long) J1_2.a.C(3600000L, "45769094", 11).get();
            }
            // The default 1000 becomes Integer 1000.
            case 14: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return Integer.valueOf((int) ((Long) J1_2.a.C(1000L, "measurement.upload.max_events_per_bundle", 75).get()).longValue());
            }
            // In cases 15 to 19 the provider cast runs before the Boolean is read, so a provider
            // field of another type throws ClassCastException and no value is returned.
            case 15: {
                List flags = FlagRegistry.FLAGS;
                h2_2 provider = (h2_2) g2_2.r.q.q;
                return (Boolean) i2_2.c.get();
            }
            case 16: {
                List flags = FlagRegistry.FLAGS;
                R1_2 provider = (R1_2) Q1_2.r.q.q;
                return (Boolean) S1.b.get();
            }
            case 17: {
                List flags = FlagRegistry.FLAGS;
                P2_2 provider = (P2_2) O2_2.r.q.q;
                return (Boolean) Q2_2.a.get();
            }
            case 18: {
                List flags = FlagRegistry.FLAGS;
                e2_2 provider = (e2_2) d2_2.r.q.q;
                return (Boolean) f2.a.get();
            }
            case 19: {
                List flags = FlagRegistry.FLAGS;
                J2_2 provider = (J2_2) I2_2.r.q.q;
                return (Boolean) K2_2.a.get();
            }
            // The default 10000 stays a Long, with no int narrowing.
            case 20: {
                List flags = FlagRegistry.FLAGS;
                H1_2.r.get();
                return (Long) J1_2.a.C(10000L, "measurement.ad_id_cache_time", 0).get();
            }
            // Unlike cases 15 to 19, this case unboxes the value and boxes it into a new Boolean.
            // The result equals the provider's value but is a distinct object, so compare it with
            // equals, not ==.
            case 21: {
                t2_2 provider = (t2_2) s2_2.r.q.q;
                boolean booleanValue = ((Boolean) v2_2.a.get()).booleanValue();
                return new Boolean(booleanValue);
            }
            // Every kind not matched above lands here, including 22 and the 28 used by the channel
            // constructor.
            default: {
                G2_2 provider = (G2_2) F2_2.r.q.q;
                boolean booleanValue = ((Boolean) H2_2.a.get()).booleanValue();
                return new Boolean(booleanValue);
            }
        }
    }

    // Re-creates each named component with a factory that wraps the original one.
    public List wrapComponents(ComponentRegistrar componentRegistrar) {
        // The result keeps the input's order and size. The registrar's list is only read here,
        // never changed.
        List components = componentRegistrar.getComponents();
        // Sized to the input so the copy never grows while being filled.
        ArrayList arrayList = new ArrayList(components.size());
        Iterator it = components.iterator();
        while (it.hasNext()) {
            // Every element must be an h1.a_2. Any other type throws ClassCastException and aborts
            // the whole copy, and nothing is returned.
            h1.a_2 component = (h1.a_2) it.next();
            String name = component.a;
            // A component without a name is passed through as it is, because the wrapping factory
            // needs the name.
            if (name != null) {
                M1.d_2 factory = new M1.d_2(1, name, component);
                // Every other constructor argument is carried over from the original, so only the
                // factory differs.
                component = new h1.a_2(name, component.b, component.c, component.d, component.e, factory, component.g);
            }
            // Wrapped and untouched components both pass through here, so no entry is dropped.
            arrayList.add(component);
        }
        return arrayList;
    }

    /**
     * Does nothing for any menu or allClosing value.
     */
    @Override
    public void b(g.i_2 menu, boolean allClosing) {
    }

    /**
     * Returns false for every menu.
     */
    @Override
    public boolean e(g.i_2 menu) {
        return false;
    }

    /**
     * The buffer goes to h2.u_2.c first, and the reply gets null only afterwards. If that call
     * throws, reply.a is never reached and the sender gets no reply.
     */
    @Override
    public void f(ByteBuffer byteBuffer, Y1.f_2 reply) {
        // Throws NullPointerException if h2.u_2.b is null, before the buffer is touched.
        h2.u_2.b.getClass();
        h2.u_2.c(byteBuffer);
        reply.a(null);
    }

    @Override
    public void l(u7 message, g2.k_2 result) {
        // Every message gets a null result, whatever it holds.
        result.d(null);
    }
}
