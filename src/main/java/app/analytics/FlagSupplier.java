/*
 * One class serves three interfaces, and an int kind chooses its behaviour: get() reads a
 * measurement flag value, accept() settles a remote call's completion source, and create() builds
 * the analytics connector from a component container. Static instances cover kinds 0 to 23 and 27,
 * and the client constructor yields kind 28. Most branches of get() first read FlagRegistry.FLAGS,
 * then fetch a flag object and return its get() value. Long flags are narrowed to int where the
 * branch casts them.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.F2_2;
import com.google.android.gms.internal.measurement.G2_2;
import com.google.android.gms.internal.measurement.H1_2;
import com.google.android.gms.internal.measurement.H2_2;
import com.google.android.gms.internal.measurement.J1_2;
import com.google.android.gms.internal.measurement.K1;
import com.google.android.gms.internal.measurement.L1_2;
import com.google.android.gms.internal.measurement.M1_2;
import com.google.android.gms.internal.measurement.Q1_2;
import com.google.android.gms.internal.measurement.R1_2;
import com.google.android.gms.internal.measurement.R2;
import com.google.android.gms.internal.measurement.S1;
import com.google.android.gms.internal.measurement.S2_2;
import com.google.android.gms.internal.measurement.T2_2;
import com.google.android.gms.internal.measurement.c7;
import com.google.android.gms.internal.measurement.d2_2;
import com.google.android.gms.internal.measurement.e2_2;
import com.google.android.gms.internal.measurement.f2;
import com.google.android.gms.internal.measurement.f7;
import com.google.android.gms.internal.measurement.g2_2;
import com.google.android.gms.internal.measurement.h2_2;
import com.google.android.gms.internal.measurement.i2_2;
import com.google.android.gms.internal.measurement.l3;
import com.google.android.gms.internal.measurement.m2_2;
import com.google.android.gms.internal.measurement.n2_2;
import com.google.android.gms.internal.measurement.o2_2;
import com.google.android.gms.internal.measurement.p2_2;
import com.google.android.gms.internal.measurement.q2_2;
import com.google.android.gms.internal.measurement.r2_2;
import com.google.android.gms.internal.measurement.u7;
import com.google.android.gms.internal.measurement.w2_2;
import com.google.android.gms.internal.measurement.y2_2;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class FlagSupplier implements ValueSource, components.InstanceFactory, calls.RemoteCallback {
    /**
     * Shared instances, one per kind; get() on each returns the flag chosen for that kind in the
     * switch below.
     */
    public static final FlagSupplier FLAG_DOUBLE_TEST = new FlagSupplier(0);
    public static final FlagSupplier FLAG_MAX_SCOPED_PARAMS = new FlagSupplier(1);
    public static final FlagSupplier FLAG_MAX_BUNDLES = new FlagSupplier(2);
    public static final FlagSupplier FLAG_APP_INSTANCE_ID_TTL = new FlagSupplier(3);
    public static final FlagSupplier FLAG_AD_SERVICES_VERSION = new FlagSupplier(4);
    public static final FlagSupplier FLAG_URI_SCHEME = new FlagSupplier(5);
    public static final FlagSupplier FLAG_URI_PATH = new FlagSupplier(6);
    public static final FlagSupplier FLAG_APP_ALLOWLIST = new FlagSupplier(7);
    public static final FlagSupplier FLAG_EVENT_PARAMS = new FlagSupplier(8);
    public static final FlagSupplier FLAG_MAX_BUNDLE_SIZE = new FlagSupplier(9);
    public static final FlagSupplier FLAG_MAX_RETRY_DELAY = new FlagSupplier(10);
    public static final FlagSupplier FLAG_MAX_TRIGGER_REGISTRATIONS = new FlagSupplier(11);
    public static final FlagSupplier FLAG_NOTIFY_TRIGGER_URIS = new FlagSupplier(12);
    public static final FlagSupplier FLAG_DEFAULT_VALUES = new FlagSupplier(13);
    public static final FlagSupplier FLAG_BOOLEAN_14 = new FlagSupplier(14);
    public static final FlagSupplier FLAG_BOOLEAN_15 = new FlagSupplier(15);
    public static final FlagSupplier FLAG_BOOLEAN_16 = new FlagSupplier(16);
    public static final FlagSupplier FLAG_STRING_17 = new FlagSupplier(17);
    public static final FlagSupplier FLAG_INT_18 = new FlagSupplier(18);
    public static final FlagSupplier FLAG_BOOLEAN_19 = new FlagSupplier(19);
    public static final FlagSupplier FLAG_MAX_EVENTS_PER_DAY = new FlagSupplier(20);
    public static final FlagSupplier FLAG_BOOLEAN_21 = new FlagSupplier(21);
    public static final FlagSupplier FLAG_BOOLEAN_22 = new FlagSupplier(22);
    public static final FlagSupplier FLAG_BOOLEAN_23 = new FlagSupplier(23);
    public static final FlagSupplier FLAG_BOOLEAN_27 = new FlagSupplier(27);
    /**
     * Selects the branch in get() and accept(); kinds with no case of their own in get() fall to
     * the default branch, as 23, 27 and 28 do.
     */
    public final int kind;

    // Completes the call with an empty result, except for the instance built from a client.
    @Override
    public void accept(u7 client, tasks.CompletionSource source) {
        // Kind 28 returns without touching the source, so this call leaves it uncompleted; every
        // other kind completes it with a null result.
        switch (this.kind) {
            case 28:
                break;
            default:
                source.setResult(null);
                break;
        }
    }

    public FlagSupplier(int kind) {
        this.kind = kind;
    }

    public FlagSupplier(MeasurementClient measurementClient) {
        // The client argument is not kept; only the kind is recorded.
        this.kind = 28;
    }

    private final void ignoreCall(u7 client, tasks.CompletionSource source) {
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0:
                {
                    // Kind 0 returns a Double from a flag object held in slot 2 of a shared
                    // AtomicReferenceArray.
                    List flags = FlagRegistry.FLAGS;
                    w2_2.r.get();
                    u7 flagStore = y2_2.a;
                    AtomicReferenceArray slots = (AtomicReferenceArray) flagStore.r;
                    f7 flag = (f7) slots.get(2);
                    if (flag == null) {
                        // Creates the flag lazily and keeps whichever instance lands in the slot first.
                        config.FlagContext context = (config.FlagContext) ((l3) flagStore.s).r;
                        flag = new c7("measurement.test.double_flag", context);
                        // The loop repeats only when the swap failed yet the slot still reads
                        // null; once another thread's flag occupies the slot, that flag is used
                        // and the one built here is discarded.
                        do {
                            if (slots.compareAndSet(2, null, flag)) {
                                return (Double) flag.get();
                            }
                        } while (slots.get(2) == null);
                        flag = (f7) slots.get(2);
                        // getClass() serves as a null check on the flag read back from the slot.
                        flag.getClass();
                    }
                    return (Double) flag.get();
                }
            case 1:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    // The Long is narrowed by a cast, so the returned Object is an Integer; a
                    // value of 4294967297 would come back as 1.
                    return (int) ((Long) J1_2.a.C(27L, "measurement.upload.max_item_scoped_custom_parameters", 23).get())
                            .longValue();
                }
            case 2:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (int) ((Long) J1_2.a.C(100L, "measurement.max_bundles_per_iteration", 3).get()).longValue();
                }
            case 3:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    // Unlike the neighbouring numeric kinds, kind 3 returns the Long itself
                    // without narrowing.
                    return (Long) J1_2.a.C(7200000L, "measurement.redaction.app_instance_id.ttl", 67).get();
                }
            case 4:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (int) ((Long) J1_2.a.C(7L, "measurement.rb.attribution.client.min_ad_services_version", 25)
                            .get()).longValue();
                }
            case 5:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    // Kinds 5 to 8 return String flag values read through E(), which takes the
                    // name first and then a string argument.
                    return (String) J1_2.a.E("measurement.rb.attribution.uri_scheme", "https", 65).get();
                }
            case 6:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (String) J1_2.a.E("measurement.rb.attribution.uri_path",
                            "privacy-sandbox/register-app-conversion", 63).get();
                }
            case 7:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (String) J1_2.a.E("measurement.rb.attribution.app_allowlist", "", 31).get();
                }
            case 8:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (String) J1_2.a.E("measurement.rb.attribution.event_params", "value|currency", 14).get();
                }
            case 9:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    // Kind 9 is narrowed to int like kinds 1, 2 and 4.
                    return (int) ((Long) J1_2.a.C(65536L, "measurement.upload.max_bundle_size", 71).get()).longValue();
                }
            case 10:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (int) ((Long) J1_2.a.C(16L, "measurement.rb.attribution.max_retry_delay_seconds", 59).get())
                            .longValue();
                }
            case 11:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (int) ((Long) J1_2.a.C(1000L, "measurement.rb.max_trigger_registrations_per_day", 24).get())
                            .longValue();
                }
            case 12:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    // Kinds 12 and 13 return Boolean flag values read through B(), whose arguments
                    // come in a different order from C() and E().
                    return (Boolean) J1_2.a.B(30, "measurement.config.notify_trigger_uris_on_backgrounded", true).get();
                }
            case 13:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    return (Boolean) J1_2.a.B(10, "measurement.config.default_flag_values", true).get();
                }
            case 14:
                {
                    List flags = FlagRegistry.FLAGS;
                    // For kinds 14 to 19 the returned value comes from a static flag field on
                    // another class, not from the group object that is cast and stored in the
                    // local.
                    h2_2 group = (h2_2) g2_2.r.q.q;
                    return (Boolean) i2_2.b.get();
                }
            case 15:
                {
                    List flags = FlagRegistry.FLAGS;
                    h2_2 group = (h2_2) g2_2.r.q.q;
                    return (Boolean) i2_2.a.get();
                }
            case 16:
                {
                    List flags = FlagRegistry.FLAGS;
                    q2_2 group = (q2_2) p2_2.r.q.q;
                    return (Boolean) r2_2.a.get();
                }
            case 17:
                {
                    List flags = FlagRegistry.FLAGS;
                    R1_2 group = (R1_2) Q1_2.r.q.q;
                    return (String) S1.a.get();
                }
            case 18:
                {
                    List flags = FlagRegistry.FLAGS;
                    L1_2 group = (L1_2) K1.r.q.q;
                    // Kind 18 narrows its Long flag to int, like the numeric kinds read through
                    // C().
                    return (int) ((Long) M1_2.a.get()).longValue();
                }
            case 19:
                {
                    List flags = FlagRegistry.FLAGS;
                    e2_2 group = (e2_2) d2_2.r.q.q;
                    return (Boolean) f2.b.get();
                }
            case 20:
                {
                    List flags = FlagRegistry.FLAGS;
                    H1_2.r.get();
                    // Kind 20 follows the same Long-to-int pattern as kinds 1 and 2.
                    return (int) ((Long) J1_2.a.C(100000L, "measurement.upload.max_events_per_day", 76).get())
                            .longValue();
                }
            case 21:
                {
                    n2_2 group = (n2_2) m2_2.r.q.q;
                    // Kinds 21, 22 and the default branch unbox the flag and box it again into a
                    // new Boolean, so the result is a distinct object from the one the flag
                    // returned.
                    boolean booleanValue = (Boolean) o2_2.a.get();
                    return new Boolean(booleanValue);
                }
            case 22:
                {
                    G2_2 group = (G2_2) F2_2.r.q.q;
                    boolean booleanValue = (Boolean) H2_2.b.get();
                    return new Boolean(booleanValue);
                }
            default:
                {
                    // The default branch serves kinds 23 and 27, and also kind 28, since no case
                    // matches it.
                    S2_2 group = (S2_2) R2.r.q.q;
                    boolean booleanValue = (Boolean) T2_2.a.get();
                    return new Boolean(booleanValue);
                }
        }
    }

    @Override
    public Object create(components.InstanceContainer container) {
        // Every kind builds the connector the same way; the kind plays no part here.
        return AnalyticsConnectorRegistrar.zza(container);
    }
}
