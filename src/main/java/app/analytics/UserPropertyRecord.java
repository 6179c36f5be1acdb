/*
 * Holds one user property with its app id, value, creation time and active flag, plus the trigger,
 * timeout and time-to-live settings that go with it, and writes these to a Parcel as numbered
 * fields. A record is built either from all eleven values or by copying another record. CREATOR
 * supplies the Parcelable creator.
 */
package app.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import C0.z_2;
import D0.a_2;
import q1.C0_2;

public final class UserPropertyRecord extends a_2 {
    public static final Parcelable.Creator<UserPropertyRecord> CREATOR = new creators.IndexedCreator(15);
    public long creationTimestamp;
    public String name;
    public NetworkChangeCallback timeToLiveEvent;
    /**
     * timeToLive, timeoutEvent and triggerEvent are final, so only the other fields can change
     * after construction.
     */
    public final long timeToLive;
    public final NetworkChangeCallback timeoutEvent;
    public String triggerEventName;
    public final NetworkChangeCallback triggerEvent;
    public long triggerTimeout;
    public UserPropertyValue value;
    public boolean active;
    public String appId;

    /**
     * Each field is copied by reference, so the new record shares the same value and event objects
     * as the source; z_2.g is called on the source before any field is read.
     */
    public UserPropertyRecord(UserPropertyRecord userPropertyRecord) {
        z_2.g(userPropertyRecord);
        this.appId = userPropertyRecord.appId;
        this.name = userPropertyRecord.name;
        this.value = userPropertyRecord.value;
        this.creationTimestamp = userPropertyRecord.creationTimestamp;
        this.active = userPropertyRecord.active;
        this.triggerEventName = userPropertyRecord.triggerEventName;
        this.triggerEvent = userPropertyRecord.triggerEvent;
        this.triggerTimeout = userPropertyRecord.triggerTimeout;
        this.timeToLiveEvent = userPropertyRecord.timeToLiveEvent;
        this.timeToLive = userPropertyRecord.timeToLive;
        this.timeoutEvent = userPropertyRecord.timeoutEvent;
    }

    public UserPropertyRecord(String appId, String name, UserPropertyValue value, long creationTimestamp, boolean active, String triggerEventName, NetworkChangeCallback triggerEvent, long triggerTimeout, NetworkChangeCallback timeToLiveEvent, long timeToLive, NetworkChangeCallback timeoutEvent) {
        this.appId = appId;
        this.name = name;
        this.value = value;
        this.creationTimestamp = creationTimestamp;
        this.active = active;
        this.triggerEventName = triggerEventName;
        this.triggerEvent = triggerEvent;
        this.triggerTimeout = triggerTimeout;
        this.timeToLiveEvent = timeToLiveEvent;
        this.timeToLive = timeToLive;
        this.timeoutEvent = timeoutEvent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned by W is passed to X at the end, so every field write must stay
        // between these two calls.
        int headerPosition = C0_2.W(parcel, 20293);
        // Field numbers run from 2 to 12 in the same order as the full constructor's parameters,
        // from appId through timeoutEvent.
        C0_2.R(parcel, 2, this.appId);
        C0_2.R(parcel, 3, this.name);
        C0_2.Q(parcel, 4, this.value, flags);
        long creationTimestamp = this.creationTimestamp;
        // Each primitive is preceded by a V call giving its field number and byte width, 8 for a
        // long; the boolean is written as an int of width 4, 1 for true and 0 for false.
        C0_2.V(parcel, 5, 8);
        parcel.writeLong(creationTimestamp);
        boolean active = this.active;
        C0_2.V(parcel, 6, 4);
        parcel.writeInt(active ? 1 : 0);
        C0_2.R(parcel, 7, this.triggerEventName);
        C0_2.Q(parcel, 8, this.triggerEvent, flags);
        long triggerTimeout = this.triggerTimeout;
        C0_2.V(parcel, 9, 8);
        parcel.writeLong(triggerTimeout);
        C0_2.Q(parcel, 10, this.timeToLiveEvent, flags);
        C0_2.V(parcel, 11, 8);
        parcel.writeLong(this.timeToLive);
        C0_2.Q(parcel, 12, this.timeoutEvent, flags);
        C0_2.X(parcel, headerPosition);
    }
}
