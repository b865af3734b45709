/*
 * Builds one shared Dropwizard MetricRegistry on first use and hands out counters, histograms and
 * timers from it under dotted names. The static factories turn an owner (a WavesId, a class, or an
 * object's class) plus name parts into one name, then call the protected instance methods on the
 * lazily built default. Those methods wrap the registry metric in a PerfCounter, StatCounter or
 * PerfTimer adapter. Reporters are read from configuration once, when the default is built, and
 * report() pushes current values through the default reporter.
 */
package org.torvoria.fwk.metrics;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.util.concurrent.TimeUnit;

import metrics_influxdb.InfluxdbReporter;

import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.time.Time;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

/**
 * A central registry for metrics trackers.
 */
public final class Metrics {

    // property keys
    public static final String METRICS_FREQ_PARAM = "metrics.frequency";
    public static final String METRICS_REPORTER_PARAM = "metrics.reporters";

    // default values
    private static final String DEF_METRICS_FREQ = "15s";

    /**
     * Values are matched against the lower-cased entries of the metrics.reporters property, so the
     * constant names must stay lower case.
     */
    public enum Reporters { console, influxdb, jvm }

    /**
     * Created by getDefault() on first use and never replaced, so configuration read after that
     * has no effect.
     */
    private static Metrics instance;

    private final MetricRegistry registry;
    private final ScheduledReporter defaultReporter;

    private Metrics(MetricRegistry registry, ScheduledReporter reporter) {
        this.registry = Args.notNull(registry, "registry");
        this.defaultReporter = Args.notNull(reporter, "reporter");
    }

    /**
     * MetricRegistry.counter returns the existing metric for a name or creates it, so repeated
     * calls with one name feed the same underlying Counter through different wrappers.
     */
    protected PerfCounter counter(String name) {
        return new MetricsPerfCounter(registry.counter(name));
    }

    protected StatCounter statCounter(String name) {
        return new MetricsStatCounter(registry.histogram(name));
    }

    protected PerfTimer timer(String name) {
        return new MetricsTimer(registry.timer(name));
    }

    public static PerfCounter counter(WavesId owner, String... names) {
        return getDefault().counter(name(owner, names));
    }

    public static PerfCounter counter(Class<?> owner, String... names) {
        return getDefault().counter(name(owner, names));
    }

    /**
     * Only the runtime class matters, so two instances of one class share a metric; the explicit
     * null check runs before getClass() is called.
     */
    public static PerfCounter counter(Object owner, String... names) {
        Args.notNull(owner, "owner");
        return getDefault().counter(name(owner.getClass(), names));
    }

    public static StatCounter statCounter(WavesId owner, String... names) {
        return getDefault().statCounter(name(owner, names));
    }

    public static StatCounter statCounter(Class<?> owner, String... names) {
        return getDefault().statCounter(name(owner, names));
    }

    public static StatCounter statCounter(Object owner, String... names) {
        Args.notNull(owner, "owner");
        return getDefault().statCounter(name(owner.getClass(), names));
    }

    public static PerfTimer timer(WavesId owner, String... names) {
        return getDefault().timer(name(owner, names));
    }

    public static PerfTimer timer(Class<?> owner, String... names) {
        return getDefault().timer(name(owner, names));
    }

    public static PerfTimer timer(Object owner, String... names) {
        Args.notNull(owner, "owner");
        return getDefault().timer(name(owner.getClass(), names));
    }

    /**
     * Forces an immediate report through the default reporter, independent of any scheduled one.
     */
    public static void report() {
        getDefault().defaultReporter.report();
    }

    /**
     * Builds the shared registry on first use. Only influxdb is started on the schedule; console
     * reports only through report(). The first reporter listed becomes the default; with only
     * "jvm" configured, report() prints to the console.
     */
    private static Metrics getDefault() {
        if (instance == null) {
            MetricRegistry registry = new MetricRegistry();
            // The parsed frequency is later passed with TimeUnit.SECONDS, and the default is the
            // string "15s".
            int reportFreq = Time.parseDuration(Configuration.getValue(METRICS_FREQ_PARAM, DEF_METRICS_FREQ));
            ScheduledReporter defReporter = null;

            // The list is split on commas with optional surrounding whitespace, so "console , jvm"
            // yields "console" and "jvm". With the property unset the single entry is "console".
            for (String r : Configuration.getValue(METRICS_REPORTER_PARAM, Reporters.console.name()).split("\\s*,\\s*")) {
                ScheduledReporter reporter = null;
                // Enum.valueOf throws IllegalArgumentException for a name outside console,
                // influxdb and jvm, which aborts building the default.
                switch (Reporters.valueOf(r.toLowerCase())) {
                case console:
                    reporter = ConsoleReporter.forRegistry(registry).build();
                    break;
                case influxdb:
                    reporter = InfluxdbReporter.forRegistry(registry).build();
                    reporter.start(reportFreq, TimeUnit.SECONDS);
                    break;
                case jvm:
                    registerJvmMetrics(registry);
                    break;
                }
                // The jvm entry leaves reporter null, so it never becomes the default. For "jvm,
                // influxdb" the influxdb reporter is the default.
                if (reporter != null && defReporter == null) {
                    defReporter = reporter;
                }
            }
            // Falls back to an unscheduled console reporter when no entry produced one.
            instance = new Metrics(registry, (defReporter != null) ? defReporter : ConsoleReporter.forRegistry(registry).build());
        }
        return instance;
    }

    protected static String name(WavesId id, String... names) {
        return name(Args.notNull(id, "id").id(), names);
    }

    /**
     * getSimpleName drops the package and any enclosing class, so a nested Outer.Inner contributes
     * just "Inner".
     */
    protected static String name(Class<?> owner, String... names) {
        return name(owner.getSimpleName(), names);
    }

    /**
     * Joins the owner and each name part that passes StringUtils.isSet with dots. For example,
     * owner "Parser" with parts "rows" and "errors" gives "Parser.rows.errors".
     */
    protected static String name(String owner, String... names) {
        owner = Args.notEmpty(owner, "owner");
        StringBuilder b = new StringBuilder(64);
        b.append(owner);
        // A null varargs array adds nothing, leaving just the owner.
        if (names != null) {
            for (String s : names) {
                if (StringUtils.isSet(s)) {
                    b.append('.').append(s);
                }
            }
        }
        return b.toString();
    }

    /**
     * Adds the garbage collector and memory gauge sets to the registry; registering the same set
     * twice in one registry would collide on names.
     */
    protected static void registerJvmMetrics(MetricRegistry reg) {
        Args.notNull(reg, "reg");
        reg.registerAll(new GarbageCollectorMetricSet());
        reg.registerAll(new MemoryUsageGaugeSet());
    }

    private static final class MetricsPerfCounter
    implements PerfCounter {

        private final Counter counter;

        public MetricsPerfCounter(Counter counter) {
            this.counter = Args.notNull(counter, "counter");
        }

        @Override
        public void inc(long value) {
            counter.inc(value);
        }

        @Override
        public void dec(long value) {
            counter.dec(value);
        }
    }

    private static final class MetricsStatCounter
    implements StatCounter {

        private final Histogram histogram;

        public MetricsStatCounter(Histogram histogram) {
            this.histogram = Args.notNull(histogram, "histogram");
        }

        @Override
        public void update(long value) {
            histogram.update(value);
        }
    }

    private static final class MetricsTimer
    implements PerfTimer {

        private final Timer timer;

        public MetricsTimer(Timer timer) {
            this.timer = Args.notNull(timer, "timer");
        }

        @Override
        public TimerContext time() {
            // Timing starts here; stop() on the returned context, or close() via
            // try-with-resources, records the elapsed time into the Timer.
            final Timer.Context ctx = timer.time();
            return new TimerContext() {
                @Override
                public void stop() {
                    ctx.stop();
                }
            };
        }
    }

}
