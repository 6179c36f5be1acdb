/*
 * Immutable Parcelable value holding a named diagnostic signal with its metadata, a count and a
 * sum. Equality and hashing use all four fields, toString renders them in a fixed template, and
 * writeToParcel writes them through C0_2 calls between an opening and a closing call.
 */
package app.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import A0.l_2;
import A0.n_2;
import D0.a_2;
import q1.C0_2;

import java.util.Objects;

public final class DiagnosticSignalParcel extends a_2 {
  public static final Parcelable.Creator<DiagnosticSignalParcel> CREATOR =
      new n_2(17);
  public final String signalName;
  public final String signalMetadata;
  public final int count;
  public final long sum;

  public DiagnosticSignalParcel(
          String signalName, String signalMetadata, int count, long sum) {
    this.signalName = signalName;
    this.signalMetadata = signalMetadata;
    this.count = count;
    this.sum = sum;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Null and other types fail here; because the class is final, no subclass can make equality
    // asymmetric.
    if (!(obj instanceof DiagnosticSignalParcel)) {
      return false;
    }
    DiagnosticSignalParcel that = (DiagnosticSignalParcel) obj;
    // Objects.equals lets either string be null, and two null names compare equal.
    return Objects.equals(signalName, that.signalName)
            && Objects.equals(signalMetadata, that.signalMetadata)
            && count == that.count
            && sum == that.sum;
  }

  @Override
  public final int hashCode() {
    // Hashes the same four fields that equals compares, boxing the primitives, so equal parcels
    // share a hash.
    return Objects.hash(
            signalName, signalMetadata, Integer.valueOf(count), Long.valueOf(sum));
  }

  @Override
  public final String toString() {
    String signalName = this.signalName;
    String signalMetadata = this.signalMetadata;
    int count = this.count;
    long sum = this.sum;
    final int MAGIC_STRING_SIZE = 54;
    final int MAGIC_CNT_SIZE = 9;
    final int MAGIC_SUM_SIZE = 6;
    // 54 is the two literal fragments passed below (35 + 19 characters), 9 is "', count=" and 6 is
    // ", sum="; the extra 1 below is the closing brace. E.g. name "a", metadata "b", count 3 and
    // sum 10 give 74, plus 1.
    int length =
            String.valueOf(signalName).length()
                    + MAGIC_STRING_SIZE
                    + String.valueOf(signalMetadata).length()
                    + MAGIC_CNT_SIZE
                    + String.valueOf(count).length()
                    + MAGIC_SUM_SIZE
                    + String.valueOf(sum).length();
    StringBuilder sb = new StringBuilder(length + 1);
    l_2.p(
            sb,
            "DiagnosticSignalParcel{signalName='",
            signalName,
            "', signalMetadata='",
            signalMetadata);
    sb.append("', count=");
    sb.append(count);
    sb.append(", sum=");
    sb.append(sum);
    return sb.append('}').toString();
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // headerStart must be handed back to C0_2.X after the last field, so every field write stays
    // between these two calls.
    int headerStart = C0_2.W(parcel, 20293);
    C0_2.R(parcel, 2, this.signalName);
    C0_2.R(parcel, 3, this.signalMetadata);
    // Fields use ids 2 to 5 in this order; the sizes 4 and 8 given before count and sum match the
    // bytes that writeInt and writeLong then write.
    C0_2.V(parcel, 4, 4);
    parcel.writeInt(this.count);
    C0_2.V(parcel, 5, 8);
    parcel.writeLong(this.sum);
    C0_2.X(parcel, headerStart);
  }
}
