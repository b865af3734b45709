package org.torvoria.fwk.time;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.Date;

import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

/**
 * Global time source. The default clock is built once from configuration when the class loads and
 * can be replaced with setDefaultClock.
 */
public class TimeReference {
  public static final String CLOCK_LOCAL_TZ_PROP = "clock.local.timezone";
  public static final String CLOCK_ACC_FACTOR_PROP = "clock.acceleration.factor";
  public static final String CLOCK_START_DATE_PROP = "clock.start.date";
  public static final String CLOCK_END_DATE_PROP = "clock.end.date";
  public static final String CLOCK_ACTUAL_DURATION_PROP = "clock.actual.duration";

  private static Clock defaultClock;
  static {
    // Configuration is read on first use of this class, so a malformed clock property fails class
    // initialization.
    defaultClock = getSystemDefault();
  }


  protected TimeReference() { }


  public static Clock system() {
    return defaultClock;
  }


  public static ZoneId getZone() {
    return system().getZone();
  }


  public static long millis() {
    return system().millis();
  }


  public static Instant instant() {
    return system().instant();
  }


  public static void setDefaultClock(final Clock clock) {
    // Replaces the clock for every later call to system(), millis(), instant() and getZone().
    defaultClock = clock;
  }


  /**
   * <p><strong>
   *   If not specified via the {@link #CLOCK_LOCAL_TZ_PROP} setting, the base clock is in UTC.
   * </strong></p>
   * @return The base clock: local or UTC.
   */
  public static Clock getBaseClock() {
    return (Configuration.getBoolean(CLOCK_LOCAL_TZ_PROP)) ? Clock.systemDefaultZone() : Clock.systemUTC();
  }


  /**
   * Create a clock that start from the specified time (i.e. {@link Clock#millis()} is updated with real time + offset)
   * with simulation time = base clock.
   */
  public static Clock offset(final Date startTime) {
    return offset(null, startTime);
  }


  /**
   * Create a clock that relies on another one, but updates the time offset to reach the specified date.
   */
  public static Clock offset(final Clock baseClock, final Date startTime) {
    Args.notNull(startTime, "startTime");
    return offset(baseClock, Instant.ofEpochMilli(startTime.getTime()));
  }


  /**
   * Create a clock that start from the specified time (i.e. {@link Clock#millis()} is updated with real time + offset)
   * with simulation time = base clock.
   */
  public static Clock offset(final Temporal startTime) {
    return offset(null, startTime);
  }


  /**
   * Create a clock that relies on another one, but updates the time offset to reach the specified temporal instant.
   */
  public static Clock offset(final Clock baseClock, final Temporal startTime) {
    // The offset is measured from Instant.now(), not from the base clock. The result reads
    // startTime at creation only when the base clock tracks system time.
    final Duration offset = Duration.between(Instant.now(), startTime);
    return Clock.offset((baseClock != null) ? baseClock : getBaseClock(), offset);
  }


  public static Clock accelerated(final Date startTime, final Date endTime, final int durationInSeconds) {
    return accelerated(null, startTime, endTime, durationInSeconds);
  }


  public static Clock accelerated(final Clock baseClock, final Date startTime, final Date endTime, final int durationInSeconds) {
	Args.notNull(startTime, "startTime");
    Args.notNull(endTime, "endTime");
    // Must be positive so the factor's divisor is non-zero.
    Args.positive(durationInSeconds, "durationInSeconds");

    // Simulated span in ms over real span in ms. For example, one day (86,400,000 ms) played over
    // 3600 s gives a factor of 24.
    final double factor = (endTime.getTime() - startTime.getTime()) / (double)Time.seconds(durationInSeconds);
    final Instant origin = Instant.ofEpochMilli(startTime.getTime());
    return accelerated(baseClock, origin, factor);
  }


  public static Clock accelerated(final Date origin, final double factor) {
    final Instant o = (origin != null) ? Instant.ofEpochMilli(origin.getTime()) : null;
    return accelerated(o, factor);
  }


  public static Clock accelerated(final Instant origin, final double factor) {
    return accelerated(null, origin, factor);
  }


  public static Clock accelerated(final Clock baseClock, final Instant origin, final double factor) {
    // With no origin, acceleration starts from the current system time.
    return new AcceleratedClock(baseClock, (origin != null) ? origin : Instant.now(), factor);
  }


  // Builds the default clock from the configuration settings
  private static Clock getSystemDefault() {
    Double accFactor = null;
    Date startDate = null;
    Date endDate = null;
    Integer actualDuration = null;

    String s = Configuration.getValue(CLOCK_ACC_FACTOR_PROP);
    if (!StringUtils.isBlank(s)) accFactor = Double.valueOf(s);

    s = Configuration.getValue(CLOCK_START_DATE_PROP);
    if (!StringUtils.isBlank(s)) startDate = Time.parseDate(s);

    s = Configuration.getValue(CLOCK_END_DATE_PROP);
    // The actual duration is read only with an end date, because it serves only to compute the
    // factor from the start–end span.
    if (!StringUtils.isBlank(s)) {
      endDate = Time.parseDate(s);

      s = Configuration.getValue(CLOCK_ACTUAL_DURATION_PROP);
      if (!StringUtils.isBlank(s)) actualDuration = Time.parseDuration(s);
    }

    // Build clock instance
    Clock c = getBaseClock();
    // The clock is shifted to the start date, then accelerated from it: an explicit factor takes
    // precedence over the end date and duration pair. With neither, it runs at normal speed.
    if (startDate != null) {
      c = offset(c, startDate);
      if (accFactor != null) {
        c = accelerated(c, Time.instant(startDate), accFactor);
      } else if (endDate != null && actualDuration != null) {
        c = accelerated(c, startDate, endDate, actualDuration);
      }

    } else if (accFactor != null && accFactor != 1) { // In this case, start date is not specified
      // A null base clock makes AcceleratedClock build an offset clock from getBaseClock, anchored
      // at now.
      c = accelerated((Instant)null, accFactor);
    }

    return c;
  }


  /**
   * Runs factor times faster than the base clock from origin. At origin both agree, and 10 s of
   * base time with factor 6 reads origin + 60 s.
   */
  public static final class AcceleratedClock extends Clock {
    private final Clock baseClock;
    private final long origin;
    private final double factor;

    public AcceleratedClock(final double factor) {
      this(TimeReference.getBaseClock(), factor);
    }

    public AcceleratedClock(final Clock baseClock, final double factor) {
      this(Args.notNull( baseClock, "baseClock" ), baseClock.instant(), factor);
    }

    /**
     * Creates an accelerated clock.
     * @param baseClock The base clock from which the time is obtained. If null, a clock offset to the origin instant is used
     * @param origin Acceleration reference instant. If null, the current time of the base clock is used
     * @param factor The acceleration factor
     */
    public AcceleratedClock(final Clock baseClock, final Instant origin, final double factor) {
      // At least one of baseClock and origin must be non-null.
      this.baseClock = (baseClock != null) ? baseClock : TimeReference.offset(origin);
      this.origin = (origin != null) ? origin.toEpochMilli() : baseClock.millis();
      this.factor = factor;
    }

    @Override
    public ZoneId getZone() {
      return baseClock.getZone();
    }

    @Override
    public Clock withZone(final ZoneId zone) {
      // Keeps origin and factor, so the zoned copy reports the same accelerated instant.
      return new AcceleratedClock(baseClock.withZone(zone), Instant.ofEpochMilli(origin), factor);
    }

    @Override
    public Instant instant() {
      final long baseNow = baseClock.millis();
      // Fractional milliseconds are truncated. A factor below 1 slows time, and a negative factor
      // runs it backwards from origin.
      final long accNow = origin + (long)((baseNow - origin) * factor);
      return Instant.ofEpochMilli(accNow);
    }

    @Override
    public String toString() {
      return "AcceleratedClock[" + this.baseClock + "," + this.origin + "," + this.factor + "]";
    }
  }
}
