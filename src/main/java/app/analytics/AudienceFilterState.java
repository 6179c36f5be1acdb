/*
 * Collects the evaluation state of one audience's filters and turns it into a result message. Two
 * bit sets record which filters produced a value and what boolean each produced. One map keeps the
 * newest timestamp per filter id in milliseconds, and another keeps per-filter lists of event
 * times. addFilterResult is called for each evaluated filter and toProto reads everything out; one
 * constructor starts empty for a new audience, the other resumes from earlier results.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.I5;
import com.google.android.gms.internal.measurement.J0_2;
import com.google.android.gms.internal.measurement.K5;
import com.google.android.gms.internal.measurement.O4;
import com.google.android.gms.internal.measurement.U4;
import com.google.android.gms.internal.measurement.g2_2;
import com.google.android.gms.internal.measurement.q5;
import com.google.android.gms.internal.measurement.u5;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public final class AudienceFilterState {

    public final ServiceContext serviceContext;

    public final String appId;
    /**
     * True only when the empty-start constructor is used.
     */
    public final boolean newAudience;
    /**
     * Earlier results, copied into the message by toProto when non-null.
     */
    public I5 previousResults;
    public final BitSet filterResults;

    public final BitSet evaluatedFilters;
    /**
     * Filter id to newest timestamp in milliseconds.
     */
    public final collection.IndexedMap filterTimestamps;
    /**
     * Filter id to a list of event times in milliseconds; each result may clear the list, append
     * to it, or both.
     */
    public final collection.IndexedMap eventTimestamps;

    public AudienceFilterState(ServiceContext serviceContext, String appId, I5 previousResults, BitSet filterResults, BitSet evaluatedFilters, collection.IndexedMap filterTimestamps, collection.IndexedMap initialEventTimestamps) {
        this.serviceContext = serviceContext;
        this.appId = appId;
        this.filterResults = filterResults;
        this.evaluatedFilters = evaluatedFilters;
        this.filterTimestamps = filterTimestamps;
        // The incoming map holds one Long per filter id, and each is wrapped in a one-element list
        // so later results can append to it; {3: 1200} becomes {3: [1200]}.
        this.eventTimestamps = new collection.IndexedMap(0, 0);
        for (Integer num : (Iterable<Integer>) (collection.IndexedKeySet) initialEventTimestamps.keySet()) {
            ArrayList arrayList = new ArrayList();
            arrayList.add((Long) initialEventTimestamps.getOrDefault(num, null));
            this.eventTimestamps.put(num, arrayList);
        }
        this.newAudience = false;
        this.previousResults = previousResults;
    }

    // Records one filter evaluation; timestamps arrive in microseconds and are stored in milliseconds.
    public final void addFilterResult(FilterResult filterResult) {
        int filterId;
        boolean clearList;
        switch (filterResult.kind) {
            case 0:
                // The filter id comes from the payload type matching the result kind: O4 for kind
                // 0, U4 for every other kind.
                filterId = ((O4) filterResult.payload).v();
                break;
            default:
                filterId = ((U4) filterResult.payload).v();
                break;
        }
        Boolean hasValue = filterResult.hasValue;
        BitSet evaluated = this.evaluatedFilters;
        // A filter counts as evaluated whenever hasValue is non-null, even when it holds false.
        if (hasValue != null) {
            evaluated.set(filterId, true);
        }
        Boolean result = filterResult.boolValue;
        if (result != null) {
            this.filterResults.set(filterId, result.booleanValue());
        }
        Long timestamp = filterResult.timestampMicros;
        if (timestamp != null) {
            Integer key = Integer.valueOf(filterId);
            collection.SimpleIndexedMap timestampMap = this.filterTimestamps;
            Long previous = (Long) timestampMap.getOrDefault(key, null);
            // Integer division truncates, so 1500999 µs becomes 1500 ms; a stored 1600 would then
            // be kept, since only a strictly larger value replaces it.
            long millis = timestamp.longValue() / 1000;
            if (previous == null || millis > previous.longValue()) {
                timestampMap.put(key, Long.valueOf(millis));
            }
        }
        Long eventTime = filterResult.eventTime;
        if (eventTime != null) {
            Integer eventKey = Integer.valueOf(filterId);
            collection.SimpleIndexedMap eventMap = this.eventTimestamps;
            List list = (List) eventMap.getOrDefault(eventKey, null);
            if (list == null) {
                list = new ArrayList();
                eventMap.put(eventKey, list);
            }
            // Results of any kind other than 0 drop earlier event times, so the list keeps only
            // what is added after this point.
            switch (filterResult.kind) {
                case 0:
                    clearList = false;
                    break;
                default:
                    clearList = true;
                    break;
            }
            if (clearList) {
                list.clear();
            }
            g2_2.a();
            AppMeasurementImpl appMeasurementImpl = (AppMeasurementImpl) this.serviceContext.owner;
            MeasurementConfig measurementConfig = appMeasurementImpl.config;
            ConfigKey dedupKey = FlagRegistry.FILTER_TIMESTAMP_DEDUP;
            String id = this.appId;
            // With the dedup flag on for this app, a kind 0 payload whose A() is true also empties
            // the list.
            if (measurementConfig.isEnabled(id, dedupKey)) {
                switch (filterResult.kind) {
                    case 0:
                        clearList = ((O4) filterResult.payload).A();
                        break;
                    default:
                        clearList = false;
                        break;
                }
                if (clearList) {
                    list.clear();
                }
            }
            g2_2.a();
            // The flag is read again; when it is on, a time already in the list is not added
            // twice: with [2000] stored, eventTime 2000500 truncates to 2000 and the method
            // returns with the list unchanged.
            if (appMeasurementImpl.config.isEnabled(id, dedupKey)) {
                Long eventMillis = Long.valueOf(eventTime.longValue() / 1000);
                if (list.contains(eventMillis)) {
                    return;
                }
                list.add(eventMillis);
                return;
            }
            // Without the flag every time is appended, duplicates included, so [2000] would become
            // [2000, 2000].
            list.add(Long.valueOf(eventTime.longValue() / 1000));
        }
    }

    public AudienceFilterState(ServiceContext serviceContext, String appId) {
        this.serviceContext = serviceContext;
        this.appId = appId;
        this.newAudience = true;
        // Fresh state in which nothing has been evaluated yet.
        this.filterResults = new BitSet();
        this.evaluatedFilters = new BitSet();
        this.filterTimestamps = new collection.IndexedMap(0, 0);
        this.eventTimestamps = new collection.IndexedMap(0, 0);
    }

    // Builds the audience result message for the given audience id.
    public final q5 toProto(int audienceId) {
        List eventList;
        List timestampList;
        // Each setter on a builder is preceded by b() on that builder, and e() produces the built
        // message.
        J0_2 audienceBuilder = q5.B();
        audienceBuilder.b();
        ((q5) audienceBuilder.r).C(audienceId);
        audienceBuilder.b();
        ((q5) audienceBuilder.r).F(this.newAudience);
        I5 previous = this.previousResults;
        if (previous != null) {
            audienceBuilder.b();
            ((q5) audienceBuilder.r).E(previous);
        }
        J0_2 resultsBuilder = I5.C();
        // Both bit sets are converted by MeasurementUtils.toLongList before being set as the
        // result and evaluated lists.
        ArrayList resultBits = MeasurementUtils.toLongList(this.filterResults);
        resultsBuilder.b();
        ((I5) resultsBuilder.r).G(resultBits);
        ArrayList evaluatedBits = MeasurementUtils.toLongList(this.evaluatedFilters);
        resultsBuilder.b();
        ((I5) resultsBuilder.r).E(evaluatedBits);
        collection.IndexedMap timestamps = this.filterTimestamps;
        // A null timestamp map can only come from the resuming constructor; in that case the
        // timestamp list is left unset in the message.
        if (timestamps == null) {
            timestampList = null;
        } else {
            ArrayList arrayList = new ArrayList(timestamps.size);
            for (Integer num : (Iterable<Integer>) (collection.IndexedKeySet) timestamps.keySet()) {
                int filterId = num.intValue();
                Long timestamp = (Long) timestamps.getOrDefault(num, null);
                // Entries with a null value produce no element.
                if (timestamp != null) {
                    J0_2 timestampBuilder = u5.y();
                    timestampBuilder.b();
                    ((u5) timestampBuilder.r).z(filterId);
                    timestampBuilder.b();
                    ((u5) timestampBuilder.r).A(timestamp.longValue());
                    arrayList.add((u5) timestampBuilder.e());
                }
            }
            timestampList = arrayList;
        }
        if (timestampList != null) {
            resultsBuilder.b();
            ((I5) resultsBuilder.r).I(timestampList);
        }
        collection.IndexedMap events = this.eventTimestamps;
        if (events == null) {
            eventList = Collections.EMPTY_LIST;
        } else {
            ArrayList arrayList2 = new ArrayList(events.size);
            for (Integer num2 : (Iterable<Integer>) (collection.IndexedKeySet) events.keySet()) {
                J0_2 eventBuilder = K5.z();
                int filterId2 = num2.intValue();
                eventBuilder.b();
                ((K5) eventBuilder.r).A(filterId2);
                List list2 = (List) events.getOrDefault(num2, null);
                // Sorting happens in place, so the stored lists stay in ascending order after this
                // call. A filter whose list is null still yields an entry carrying only its id.
                if (list2 != null) {
                    Collections.sort(list2);
                    eventBuilder.b();
                    ((K5) eventBuilder.r).B(list2);
                }
                arrayList2.add((K5) eventBuilder.e());
            }
            eventList = arrayList2;
        }
        resultsBuilder.b();
        ((I5) resultsBuilder.r).K(eventList);
        audienceBuilder.b();
        ((q5) audienceBuilder.r).D((I5) resultsBuilder.e());
        return (q5) audienceBuilder.e();
    }
}
