package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** What the runtime gives a handler for one run. */
public interface OperationContext {
    /** The configuration entry of that alias, such as a database connection. */
    Map<String, Object> config(String alias);

    Secret secret(String alias);

    /** Returns value, which every later log, progress and diagnostic line masks. */
    String sensitive(String value);

    Locale locale();

    Log log();

    void progress(Progress progress);

    void report(Diagnostic diagnostic);

    Cancellation cancellation();

    Budget budget();

    interface Secret {
        String reveal();
    }

    interface Log {
        /** error may be null. */
        void log(LogLevel level, String event, String message, Map<String, String> fields, Throwable error);
    }

    interface Cancellation {
        /** Throws TaskCancelledException once cancellation is requested. */
        void throwIfCancellationRequested();
    }

    interface Budget {
        /** The time left for the run; empty means no limit. */
        Optional<Duration> remaining();
    }
}
