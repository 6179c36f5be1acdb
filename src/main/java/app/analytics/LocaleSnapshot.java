/*
 * On refresh, records the device's current UTC offset in minutes and a lowercase language-country
 * tag; both getters call ensureInitialized before returning the stored value.
 */
package app.analytics;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class LocaleSnapshot extends BaseComponent {
  /**
   * Set only by refresh; being public and mutable, direct reads skip ensureInitialized.
   */
  public long offsetMinutes;
  public String localeTag;

  @Override
  public final boolean refresh() {
    Calendar calendar = Calendar.getInstance();
    // The zone and DST offsets are in milliseconds; e.g. 3600000 + 3600000 gives 120 minutes.
    this.offsetMinutes =
            TimeUnit.MINUTES.convert(
                    calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET), TimeUnit.MILLISECONDS);
    Locale locale = Locale.getDefault();
    // Lowercasing with Locale.ENGLISH keeps the result free of the default locale's case rules.
    // E.g. en_US yields "en-us", and a locale without a country yields "en-".
    String language = locale.getLanguage().toLowerCase(Locale.ENGLISH);
    String country = locale.getCountry().toLowerCase(Locale.ENGLISH);
    StringBuilder sb = new StringBuilder(
            String.valueOf(language).length() + 1 + String.valueOf(country).length());
    sb.append(language);
    sb.append('-');
    sb.append(country);
    this.localeTag = sb.toString();
    return false;
  }

  public final long getOffsetMinutes() {
    ensureInitialized();
    return this.offsetMinutes;
  }

  public final String getLocaleTag() {
    ensureInitialized();
    return this.localeTag;
  }

  public LocaleSnapshot(UpdateResult updateResult) {
    super(updateResult);
  }
}
