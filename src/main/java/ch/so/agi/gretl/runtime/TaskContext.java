package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.Diagnostic;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The context of one run from a task file: configuration from the task, secrets from environment
 * variables, and log, progress and diagnostic lines on the given stream. Cancellation is never
 * requested and the budget has no limit.
 */
public final class TaskContext implements OperationContext {
    private final Map<String, Map<String, Object>> config;
    private final PrintStream lines;
    private final Set<String> sensitiveValues = new LinkedHashSet<>();

    public TaskContext(Map<String, Map<String, Object>> config, PrintStream lines) {
        this.config = config;
        this.lines = lines;
    }

    @Override
    public Map<String, Object> config(String alias) {
        Map<String, Object> entry = config.get(alias);
        if (entry == null) {
            throw new IllegalArgumentException("No config entry for alias " + alias);
        }
        return entry;
    }

    @Override
    public Secret secret(String alias) {
        String value = System.getenv(alias);
        if (value == null) {
            throw new IllegalArgumentException("The environment variable " + alias + " of the secret is not set");
        }
        return () -> value;
    }

    @Override
    public String sensitive(String value) {
        // An empty value is not kept: masking it would put *** between every two characters.
        if (value != null && !value.isEmpty()) {
            sensitiveValues.add(value);
        }
        return value;
    }

    @Override
    public Locale locale() {
        return Locale.getDefault();
    }

    @Override
    public Log log() {
        return (level, event, message, fields, error) -> print(level + " " + event + ": " + message + " " + fields
                + (error == null ? "" : " " + describe(error)));
    }

    @Override
    public void progress(Progress progress) {
        print("PROGRESS " + progress.phase() + " " + progress.completed()
                + (progress.total().isPresent() ? "/" + progress.total().getAsLong() : "") + " " + progress.unit());
    }

    @Override
    public void report(Diagnostic diagnostic) {
        print(diagnostic.severity() + " " + diagnostic.code() + ": " + diagnostic.message() + " "
                + diagnostic.attributes());
    }

    @Override
    public Cancellation cancellation() {
        return () -> {
        };
    }

    @Override
    public Budget budget() {
        return Optional::empty;
    }

    String mask(String line) {
        for (String value : sensitiveValues) {
            line = line.replace(value, "***");
        }
        return line;
    }

    /** The message of an error and of each of its causes, which the wrapping tasks' messages leave out. */
    static String describe(Throwable error) {
        StringBuilder text = new StringBuilder();
        for (Throwable current = error; current != null; current = current.getCause()) {
            text.append(current == error ? "" : ": ")
                    .append(current.getMessage() == null ? current.toString() : current.getMessage());
        }
        return text.toString();
    }

    private void print(String line) {
        lines.println(mask(line));
    }
}
