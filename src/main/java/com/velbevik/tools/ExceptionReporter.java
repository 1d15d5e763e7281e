package com.velbevik.tools;

/**
 * Centralized exception reporting. Wraps the original exception with extra
 * context (keeping its stack trace) and forwards it to the analytics reporter.
 */
public final class ExceptionReporter {

    /**
     * Wraps an exception into a single-line synthetic message that preserves
     * the original stack trace, then logs it via {@link #logException}.
     *
     * @param e           throwable.
     * @param toLogFile   whether the throwable should be reported.
     * @param speConseque free-form context appended to the synthetic message.
     */
    public static void reportException(final Throwable e, final boolean toLogFile, final String speConseque) {
        try {
            // build synthetic exception reusing the old stack trace
            Throwable nEx = new Throwable(e.getClass().toString() + ":" + e.getMessage() + ":" + speConseque);
            // The wrapper takes over the original stack frames, so the report points at where the
            // original failure happened, not at this method.
            nEx.setStackTrace(e.getStackTrace());
            logException(nEx, toLogFile);
        } catch (Exception ef) {
            // log both
            logException(e, toLogFile);
            // If building the wrapper fails, the original throwable and the wrapping failure are
            // each sent unwrapped.
            logException(ef, toLogFile);
        }
    }

    /**
     * Forwards a throwable to the analytics reporter, unless
     * {@link TripHelper#isAfterDec2020Cutoff()} returns true.
     *
     * @param e         throwable.
     * @param toLogFile whether the throwable should be reported.
     */
    public static void logException(final Throwable e, final boolean toLogFile) {
        try {
            // Nothing is sent when toLogFile is false or the cutoff check returns true. Any
            // Throwable raised while reporting is swallowed.
            if (toLogFile && !TripHelper.isAfterDec2020Cutoff()) {
                AnalyticsReporter.recordError(e);
            }
        } catch (Throwable ignored) {
            // Never let exception reporting take down the host.
        }
    }

    public static void report(final Throwable e, final boolean toLogFile) {
        logException(e, toLogFile);
    }

    public static void logExceptionWithTag(final Throwable e, final boolean toLogFile, final String speConseque) {
        reportException(e, toLogFile, speConseque);
    }
}
