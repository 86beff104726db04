/*
 * Maps each priority to its ConfigValue and uses a clock to compute retry delays. Equality and
 * hashing cover the clock and the map.
 */
package scheduling;

import java.util.HashMap;

import k2.Clock;

import com.google.android.datatransport.Priority;

public final class SchedulerConfig {
    public final Clock clock;
    public final HashMap values;

    /**
     * Result is 3^(attempt-1) * delta, times ln 10000 / ln(max(delta,2)*(attempt-1)) when that
     * ratio exceeds 1, then raised to the time left and capped at maxAllowedDelay. E.g. delta
     * 1000, attempt 2 gives factor ≈1.33 and 4000. Attempt 1 divides by ln 0, so the factor is 1.
     * A priority missing from values throws NullPointerException.
     */
    public final long computeDelay(Priority priority, long targetTime, int attempt) {
        long timeLeft = targetTime - this.clock.getTime();
        ConfigValue configValue = (ConfigValue) this.values.get(priority);
        long delta = configValue.delta;
        int previousAttempts = attempt - 1;
        long base = delta > 1L ? delta : 2L;
        double factor = Math.max(1.0d, Math.log(10000.0d) / Math.log(base * previousAttempts));
        return Math.min(Math.max((long) (Math.pow(3.0d, previousAttempts) * delta * factor), timeLeft), configValue.maxAllowedDelay);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SchedulerConfig)) {
            return false;
        }
        SchedulerConfig schedulerConfig = (SchedulerConfig) obj;
        if (this.clock.equals(schedulerConfig.clock) && this.values.equals(schedulerConfig.values)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }

    public SchedulerConfig(Clock clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }
}
