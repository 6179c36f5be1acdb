/*
 * Maps each of thirty fixed indices to one configuration value that is read when asked for. The
 * static block builds one shared instance for each index from 0 to 29. getValue switches on that
 * instance's index, passes a key string and a literal to a lookup chain, and converts the result
 * to the Java type that flag yields. An instance holds nothing but its index, so every getValue
 * call runs the whole lookup chain again.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.H1_2;
import com.google.android.gms.internal.measurement.J1_2;
import com.google.android.gms.internal.measurement.L2_2;
import com.google.android.gms.internal.measurement.M2_2;
import com.google.android.gms.internal.measurement.N2_2;
import com.google.android.gms.internal.measurement.w2_2;
import com.google.android.gms.internal.measurement.y2_2;

import java.util.List;

/**
 * Implements ValueSource, so any constant here can be handed to code that reads values through
 * that interface.
 */
public final class ConfigFlags implements ValueSource {
    /**
     * The index given to each constant in the static block decides which switch case getValue
     * runs; the field name plays no part.
     */
    public static final ConfigFlags FLAG_45776281;
    public static final ConfigFlags MAX_PUBLIC_EVENTS_PER_DAY;
    public static final ConfigFlags MAX_REALTIME_EVENTS_PER_DAY;
    public static final ConfigFlags UPLOAD_URL;
    public static final ConfigFlags SGTM_SERVICE_UPLOAD_APPS_LIST;
    public static final ConfigFlags SGTM_UPLOAD_BACKOFF_HTTP_CODES;
    public static final ConfigFlags SGTM_UPLOAD_RETRY_INTERVAL;
    public static final ConfigFlags SGTM_BATCH_RETRY_INTERVAL;
    public static final ConfigFlags SGTM_BATCH_RETRY_MAX_COUNT;
    public static final ConfigFlags SGTM_UPLOAD_BATCHES_RETRIEVAL_LIMIT;
    public static final ConfigFlags FLAG_45784435;
    public static final ConfigFlags CONFIG_CACHE_TIME;
    public static final ConfigFlags SGTM_UPLOAD_MIN_DELAY_AFTER_BACKGROUND;
    public static final ConfigFlags FLAG_45811201;
    public static final ConfigFlags FLAG_45845613;
    public static final ConfigFlags FLAG_45849586;
    public static final ConfigFlags SGTM_BATCH_LONG_QUEUING_THRESHOLD;
    public static final ConfigFlags UPLOAD_BACKOFF_PERIOD;
    public static final ConfigFlags UPLOAD_INTERVAL;
    public static final ConfigFlags DEBUG_UPLOAD_INTERVAL;
    public static final ConfigFlags ALARM_MANAGER_MINIMUM_INTERVAL;
    public static final ConfigFlags REFRESH_BLACKLISTED_CONFIG_INTERVAL;
    public static final ConfigFlags CONFIG_URL_AUTHORITY;
    public static final ConfigFlags UPLOAD_RETRY_COUNT;
    public static final ConfigFlags GOOGLE_SIGNAL_MAX_QUEUE_TIME;
    public static final ConfigFlags AUDIENCE_FILTER_RESULT_MAX_COUNT;
    public static final ConfigFlags SERVICE_CLIENT_RECONNECT_MILLIS;
    public static final ConfigFlags TEST_STRING_FLAG;
    public static final ConfigFlags TEST_LONG_FLAG;
    public static final ConfigFlags TEST_INT_FLAG;
    /**
     * Values 0 to 28 each have their own case in getValue. Every other value falls to the default
     * case, including 29 and any number passed to the public constructor.
     */
    public final int flagIndex;

    /**
     * Indices follow declaration order. Renumbering an entry makes that constant read a different
     * key, because getValue looks only at the number.
     */
    static
    {
        FLAG_45776281 = new ConfigFlags(0);
        MAX_PUBLIC_EVENTS_PER_DAY = new ConfigFlags(1);
        MAX_REALTIME_EVENTS_PER_DAY = new ConfigFlags(2);
        UPLOAD_URL = new ConfigFlags(3);
        SGTM_SERVICE_UPLOAD_APPS_LIST = new ConfigFlags(4);
        SGTM_UPLOAD_BACKOFF_HTTP_CODES = new ConfigFlags(5);
        SGTM_UPLOAD_RETRY_INTERVAL = new ConfigFlags(6);
        SGTM_BATCH_RETRY_INTERVAL = new ConfigFlags(7);
        SGTM_BATCH_RETRY_MAX_COUNT = new ConfigFlags(8);
        SGTM_UPLOAD_BATCHES_RETRIEVAL_LIMIT = new ConfigFlags(9);
        FLAG_45784435 = new ConfigFlags(10);
        CONFIG_CACHE_TIME = new ConfigFlags(11);
        SGTM_UPLOAD_MIN_DELAY_AFTER_BACKGROUND = new ConfigFlags(12);
        FLAG_45811201 = new ConfigFlags(13);
        FLAG_45845613 = new ConfigFlags(14);
        FLAG_45849586 = new ConfigFlags(15);
        SGTM_BATCH_LONG_QUEUING_THRESHOLD = new ConfigFlags(16);
        UPLOAD_BACKOFF_PERIOD = new ConfigFlags(17);
        UPLOAD_INTERVAL = new ConfigFlags(18);
        DEBUG_UPLOAD_INTERVAL = new ConfigFlags(19);
        ALARM_MANAGER_MINIMUM_INTERVAL = new ConfigFlags(20);
        REFRESH_BLACKLISTED_CONFIG_INTERVAL = new ConfigFlags(21);
        CONFIG_URL_AUTHORITY = new ConfigFlags(22);
        UPLOAD_RETRY_COUNT = new ConfigFlags(23);
        GOOGLE_SIGNAL_MAX_QUEUE_TIME = new ConfigFlags(24);
        AUDIENCE_FILTER_RESULT_MAX_COUNT = new ConfigFlags(25);
        SERVICE_CLIENT_RECONNECT_MILLIS = new ConfigFlags(26);
        TEST_STRING_FLAG = new ConfigFlags(27);
        TEST_LONG_FLAG = new ConfigFlags(28);
        TEST_INT_FLAG = new ConfigFlags(29);
    }

    /**
     * No range check is done here, so new ConfigFlags(99) behaves like TEST_INT_FLAG.
     */
    public ConfigFlags(int i) {
        flagIndex = i;
    }

    @Override
    public final Object getValue() {
        // The runtime type differs by case: Integer, Long, String or Boolean. A caller must cast
        // to the type that matches the constant it reads, or the cast throws ClassCastException.
        switch (this.flagIndex) {
            case 0:
                List flags = FlagRegistry.flags;
                H1_2.r.get();
                // The (int) cast keeps only the low 32 bits of the long. A result of 10 stays 10,
                // but anything above Integer.MAX_VALUE would wrap around.
                return (int) ((Long) J1_2.a.C(10L, "45776281", 12).get()).longValue();
            case 1:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (int) ((Long) J1_2.a.C(50000L, "measurement.upload.max_public_events_per_day", 77).get()).longValue();
            case 2:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (int) ((Long) J1_2.a.C(10L, "measurement.upload.max_realtime_events_per_day", 79).get()).longValue();
            case 3:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                // String cases put the key first and the string literal second, which is the
                // reverse of the numeric C calls. The result of get() is cast to String.
                return (String) J1_2.a.E("measurement.upload.url", "https://app-measurement.com/a", 83).get();
            case 4:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (String) J1_2.a.E("measurement.sgtm.service_upload_apps_list", "de.aboutyou.mobile.app", 48).get();
            case 5:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (String) J1_2.a.E("measurement.sgtm.upload.backoff_http_codes", "404,429,503,504", 49).get();
            case 6:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                // Numeric cases without the (int) narrowing return the boxed Long exactly as the
                // lookup gives it.
                return (Long) J1_2.a.C(120000L, "measurement.sgtm.upload.retry_interval", 56).get();
            case 7:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(120000L, "measurement.sgtm.batch.retry_interval", 40).get();
            case 8:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                // If the lookup yields the literal -1L, the narrowing keeps the sign and returns
                // Integer -1.
                return (int) ((Long) J1_2.a.C(-1L, "measurement.sgtm.batch.retry_max_count", 41).get()).longValue();
            case 9:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (int) ((Long) J1_2.a.C(5L, "measurement.sgtm.upload.batches_retrieval_limit", 51).get()).longValue();
            case 10:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (int) ((Long) J1_2.a.C(50L, "45784435", 50).get()).longValue();
            case 11:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(86400000L, "measurement.config.cache_time", 5).get();
            case 12:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(600000L, "measurement.sgtm.upload.min_delay_after_background", 53).get();
            case 13:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (String) J1_2.a.E("45811201", "de.aboutyou.mobile.app,de.zalando.prive,it.gruppobper.ams.android.bper,com.measurement.testapp,com.ingka.ikea.app,net.skyscanner.android.main,pl.com.rossmann.centauros", 44).get();
            case 14:
                flags = FlagRegistry.flags;
                // Cases 14 and 15 take their own path. They cast L2_2.r.q.q to M2_2, which throws
                // if the object is of another type. They then call N2_2.a.B with an int, the key
                // and a boolean literal, and return a Boolean.
                M2_2 flagSource = (M2_2) L2_2.r.q.q;
                return (Boolean) N2_2.a.B(4, "45845613", false).get();
            case 15:
                flags = FlagRegistry.flags;
                flagSource = (M2_2) L2_2.r.q.q;
                // This case passes true where case 14 passes false, so the two Boolean flags
                // differ in their literal as well as their key.
                return (Boolean) N2_2.a.B(5, "45849586", true).get();
            case 16:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(14400000L, "measurement.sgtm.batch.long_queuing_threshold", 39).get();
            case 17:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(43200000L, "measurement.upload.backoff_period", 68).get();
            case 18:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(3600000L, "measurement.upload.interval", 70).get();
            case 19:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(1000L, "measurement.upload.debug_upload_interval", 9).get();
            case 20:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(60000L, "measurement.alarm_manager.minimum_interval", 26).get();
            case 21:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(604800000L, "measurement.upload.refresh_blacklisted_config_interval", 33).get();
            case 22:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (String) J1_2.a.E("measurement.config.url_authority", "app-measurement.com", 7).get();
            case 23:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (int) ((Long) J1_2.a.C(6L, "measurement.upload.retry_count", 81).get()).longValue();
            case 24:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(605000L, "measurement.upload.google_signal_max_queue_time", 15).get();
            case 25:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (int) ((Long) J1_2.a.C(200L, "measurement.audience.filter_result_max_count", 22).get()).longValue();
            case 26:
                flags = FlagRegistry.flags;
                H1_2.r.get();
                return (Long) J1_2.a.C(1000L, "measurement.service_client.reconnect_millis", 37).get();
            case 27:
                flags = FlagRegistry.flags;
                w2_2.r.get();
                // Cases 27 onward go through w2_2 and y2_2 in place of H1_2 and J1_2, but they
                // call the same E and C shapes.
                return (String) y2_2.a.E("measurement.test.string_flag", "---", 5).get();
            case 28:
                flags = FlagRegistry.flags;
                w2_2.r.get();
                return (Long) y2_2.a.C(-1L, "measurement.test.long_flag", 4).get();
            // The default case serves index 29 and every index not listed above, and it narrows
            // the Long to an Integer.
            default:
                flags = FlagRegistry.flags;
                w2_2.r.get();
                // If the lookup yields the literal -2L, the narrowing gives Integer -2.
                return (int) ((Long) y2_2.a.C(-2L, "measurement.test.int_flag", 3).get()).longValue();
        }
    }
}
