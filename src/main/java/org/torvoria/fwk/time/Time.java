/*
 * Time units stored as millisecond multiples, with helpers that turn an int count of one unit into
 * milliseconds or into another unit. parseDuration sums a duration string component by component,
 * in seconds, through one ParsePosition shared with its private helper. parseDate relies on an XML
 * datatype factory built once at class load, which fails with a TechnicalException if none is
 * available.
 */
package org.torvoria.fwk.time;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import javax.xml.datatype.DatatypeFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;

public enum Time {
  Milliseconds (1L),
  Seconds (1000L),
  /**
   * Each constant is built from the one before it, so their order matters: Minutes is 60000 and
   * Hours 3600000.
   */
  Minutes (60 * Seconds.millis()),
  Hours   (60 * Minutes.millis()),
  Days    (24 * Hours.millis()),
  Weeks   (7 * Days.millis());

  private static final DatatypeFactory dt;
  private static final Logger log;
  static {
    log = LogManager.getLogger();
    try {
      dt = DatatypeFactory.newInstance();
    } catch (final Exception e) {
      throw new TechnicalException(e);
    }
  }


  private final long millis;


  private Time(final long millis) {
    this.millis = millis;
  }


  public long millis() {
    return millis;
  }


  public long millis(final int n) {
    // The int count is widened to long before the multiply, so 30 Days gives 2592000000 without
    // overflow.
    return n * millis;
  }


  public double as(final int n, final Time unit) {
    return millis(n) / (double)unit.millis();
  }


  /**
   * Integer division truncates: Seconds.to(90, Minutes) is 1, where as gives 1.5.
   */
  public long to(final int n, final Time unit) {
    return millis(n) / unit.millis();
  }


  public double asSeconds(final int n) {
    return as(n, Seconds);
  }


  public double asMinutes(final int n) {
    return as(n, Minutes);
  }


  public double asHours(final int n) {
    return as(n, Hours);
  }


  public static long millis(final int n, final Time unit) {
    return unit.millis(n);
  }


  /**
   * Returns milliseconds: seconds(2) is 2000.
   */
  public static long seconds(final int n) {
    return Seconds.millis(n);
  }


  /**
   * Unlike seconds(n), returns whole seconds: seconds(3, Minutes) is 180.
   */
  public static long seconds(final int n, final Time unit) {
    return unit.to(n, Seconds);
  }


  public static long minutes(final int n) {
    return Minutes.millis(n);
  }


  public static long minutes(final int n, final Time unit) {
    return unit.to(n, Minutes);
  }


  public static long hours(final int n) {
    return Hours.millis(n);
  }


  public static long hours(final int n, final Time unit) {
    return unit.to(n, Hours);
  }


  public static long days(final int n) {
    return Days.millis(n);
  }


  public static long days(final int n, final Time unit) {
    return unit.to(n, Days);
  }


  /**
   * Parses a string that conforms to ISO8601 duration format
   * @return the duration in seconds
   */
  public static int parseDuration(String d) {
    d = Args.notEmpty(d, "d");

    final int l = d.length();
    final ParsePosition p = new ParsePosition(0);
    int duration = 0;
    // Each pass reads one component and advances p: "PT1H30M" gives 3600 then 1800, total 5400; M
    // always means minutes.
    do {
      duration +=  parseDuration(d, p);
    } while (p.getIndex() < l);

    log.trace("{} -> {} seconds", d, PrimitiveUtils.wrap(duration));
    return duration;
  }


  private static int parseDuration(final String d, final ParsePosition p) {
    int v, i;
    Number n;
    char c;
    Time u = Seconds;

    int s = p.getIndex();
    // Skips P and T designators; a string ending in one makes charAt throw.
    for (c = d.charAt(s); (c == 'P' || c == 'T'); c = d.charAt(s)) {
      p.setIndex(++s);
    }

    // Parse value
    v = -1;
    n = NumberFormat.getIntegerInstance(Locale.ROOT).parse(d, p);
    if (n != null) {
      v = n.intValue();
    }

    // Parse unit
    i = p.getIndex();
    // A component needs digits and a value above zero, so "PT0S" or a missing number throws
    // NumberFormatException.
    if (i != s && v > 0) {
      // A trailing number with no unit letter counts as seconds: "90" gives 90.
      if (i < d.length()) {
        c = Character.toLowerCase(d.substring(i).trim().charAt(0));
        u = (c == 's') ? Seconds :
            (c == 'm') ? Minutes :
            (c == 'h') ? Hours :
            (c == 'd') ? Days :
            (c == 'w') ? Weeks :
              null;
        if (u == null) {
          throw new IllegalArgumentException("Invalid time unit: " + c);
        }

        // Update position
        p.setIndex(i + 1);
      }

      // Convert to seconds
      log.trace("Component: {} {}", n, u);
      return (int)Time.seconds(v, u);

    } else {
      // Error
      throw new NumberFormatException(d);
    }
  }


  public static Date parseDate(final String d) {
    // A string the factory cannot read makes it throw IllegalArgumentException.
    return dt.newXMLGregorianCalendar(Args.notEmpty(d, "d")).toGregorianCalendar().getTime();
  }


  public static Instant instant(final Date d) {
    return Instant.ofEpochMilli(Args.notNull(d, "d").getTime());
  }
}
