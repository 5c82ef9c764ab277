/*
 * Runs a single operation from a JSON task file and reports it on two streams. run reads the file
 * into a Task, builds a TaskContext from its config, finds the operation by symbol among the
 * ServiceLoader providers and passes it to execute. execute rejects unknown fields, fills a fresh
 * builder through each InputField, builds the request, runs a handler and prints each OutputField.
 * Any exception ends in one masked error line and exit code 1.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs one operation from a JSON task file, as the runtime would: java -jar database-tasks.jar
 * TASK.json. The outputs go to stdout as "name: value"; a failure goes to stderr and exits 1.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // Exit code 2 marks wrong usage, apart from 1 for a failed run; System.exit does not
        // return, so run is never reached with a bad argument count.
        if (args.length != 1) {
            System.err.println("Usage: java -jar database-tasks.jar TASK.json");
            System.exit(2);
        }
        System.exit(run(Path.of(args[0]), System.out, System.err));
    }

    /** Returns the exit code: 0 after the outputs are printed, 1 after the failure is. */
    public static int run(Path taskFile, PrintStream out, PrintStream err) {
        // A context exists before the file is read, so the catch block can mask and print even
        // when parsing fails; it has no config and no sensitive values yet.
        TaskContext context = new TaskContext(Map.of(), err);
        try {
            // Decimals become BigDecimal, because the statement parameters accept no double.
            Task task = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .readValue(taskFile.toFile(), Task.class);
            // The handler receives this context, so the values it marks sensitive are the ones
            // masked in the error line.
            context = new TaskContext(task.config(), err);
            execute(operation(task.operation()), task.fields(), context, out);
            return 0;
        } catch (Exception exception) {
            // A carrier's code prefixes the line: code DB_COLUMN gives "DB_COLUMN: " followed by
            // the messages of the exception and its causes joined by ": ".
            String code = exception instanceof DiagnosticCarrier carrier ? carrier.diagnostic().code() + ": " : "";
            err.println(context.mask(code + TaskContext.describe(exception)));
            return 1;
        }
    }

    private static OperationType<?, ?> operation(String symbol) {
        // The TreeMap lists the known symbols sorted in the error message; a later provider with
        // the same symbol replaces an earlier one.
        Map<String, OperationType<?, ?>> types = new TreeMap<>();
        for (OperationProvider provider : ServiceLoader.load(OperationProvider.class)) {
            provider.operations().forEach(type -> types.put(type.symbol(), type));
        }
        OperationType<?, ?> type = types.get(symbol);
        if (type == null) {
            throw new IllegalArgumentException("Unknown operation " + symbol + ", known: " + types.keySet());
        }
        return type;
    }

    private static <R, S> void execute(OperationType<R, S> type, Map<String, Object> fields,
            TaskContext context, PrintStream out) {
        // Every task field must name an input field, and all stray names are reported together
        // before anything is built.
        Set<String> unknown = new HashSet<>(fields.keySet());
        type.inputFields().forEach(field -> unknown.remove(field.name()));
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unknown fields of " + type.symbol() + ": " + unknown);
        }
        ConfigBuilder<R> builder = type.builderFactory().get();
        for (InputField<R, ?> field : type.inputFields()) {
            set(field, builder, fields);
        }
        // The handler is obtained first, then build() checks the fields together; a rejection
        // throws before execute runs.
        S result = type.handlerFactory().get().execute(builder.build(), context);
        for (OutputField<S, ?> field : type.outputFields()) {
            out.println(field.name() + ": " + field.getter().apply(result));
        }
    }

    private static <R, T> void set(InputField<R, T> field, ConfigBuilder<R> builder, Map<String, Object> fields) {
        if (fields.containsKey(field.name())) {
            T value;
            try {
                // Only an IllegalArgumentException from the converter is rethrown with the field
                // name in front, as "year: ..."; other exceptions pass unchanged.
                value = field.converter().apply(fields.get(field.name()));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException(field.name() + ": " + exception.getMessage(), exception);
            }
            field.setter().accept(builder, value);
        } else if (field.required()) {
            throw new IllegalArgumentException("Missing required field " + field.name());
        } else {
            // An absent optional field with an empty default never calls the setter, so the
            // builder keeps its own value.
            field.defaultValue().ifPresent(value -> field.setter().accept(builder, value));
        }
    }

    /** The task file: an operation's symbol, the configuration entries by alias, and its fields. */
    record Task(String operation, Map<String, Map<String, Object>> config, Map<String, Object> fields) {
        Task {
            // Jackson leaves a missing property null; empty maps let execute and TaskContext use
            // them without null checks.
            config = config == null ? Map.of() : config;
            fields = fields == null ? Map.of() : fields;
        }
    }
}
