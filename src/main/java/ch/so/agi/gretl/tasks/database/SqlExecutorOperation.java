/*
 * Turns task settings into a validated SQL request and runs it against PostgreSQL over JDBC.
 * type() wires three input fields, each with a parser (text, paths, statements) and a setter into
 * SqlBuilder, and build() insists on a database alias and exactly one non-empty list. SqlHandler
 * reads the alias configuration, opens one connection with auto-commit off, runs every script or
 * every prepared statement in order, and commits once at the end. It returns one
 * SqlExecutionResult per entry, and failures surface as SqlTaskException carrying alias, entry
 * index, phase, SQLSTATE and vendor code.
 */
package ch.so.agi.gretl.tasks.database;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

/** Descriptor-driven PostgreSQL script and prepared-statement executor. */
public final class SqlExecutorOperation {
    public static final String ID = "gretl.sql-executor";
    /**
     * Task symbol; the sample snippet handed to OperationType writes it as task('update',
     * SqlExecutor).
     */
    public static final String SYMBOL = "SqlExecutor";

    private SqlExecutorOperation() {}

    /**
     * Each input setter casts the builder to SqlBuilder, which holds because SqlBuilder::new is
     * the builder factory passed to the same OperationType; scripts and statements both default to
     * an empty list.
     */
    public static OperationType<SqlRequest, SqlResult> type() {
        InputField<SqlRequest, String> database = new InputField<>("database", "text",
                "Alias of a prepared PostgreSQL connection", true, Optional.empty(), List.of(),
                "database = 'edit'", SqlExecutorOperation::text,
                (builder, value) -> ((SqlBuilder) builder).setDatabase(value));
        InputField<SqlRequest, List<Path>> scripts = new InputField<>("scripts", "list",
                "Ordered complete UTF-8 SQL script files", false, Optional.of(List.of()), List.of(),
                "scripts = [file('sql/update.sql')]", SqlExecutorOperation::paths,
                (builder, value) -> ((SqlBuilder) builder).setScripts(value));
        InputField<SqlRequest, List<PreparedStatementSpec>> statements = new InputField<>("statements", "list",
                "Ordered prepared statements", false, Optional.of(List.of()), List.of(),
                "statements = [[sql: 'UPDATE t SET x=?', parameters: [1]]]",
                SqlExecutorOperation::statements, (builder, value) -> ((SqlBuilder) builder).setStatements(value));
        OutputField<SqlResult, Integer> executionCount = Fields.output("executionCount", "integer",
                "Number of script/statement entries", false, SqlResult::executionCount);
        OutputField<SqlResult, List<SqlExecutionResult>> executions = Fields.output("executions", "list",
                "Results in input order", false, SqlResult::executions);
        return new OperationType<>(ID, SYMBOL, "Execute SQL scripts or prepared statements", SqlRequest.class,
                SqlResult.class, SqlBuilder::new, SqlHandler::new, List.of(database, scripts, statements),
                List.of(executionCount, executions), "task('update', SqlExecutor) {\n    database = 'edit'\n"
                        + "    scripts = [file('sql/update.sql')]\n}\n");
    }

    /**
     * Accepts any CharSequence and converts it to String, so later code only ever sees String
     * values.
     */
    private static String text(Object value) {
        if (value instanceof CharSequence text) {
            return text.toString();
        }
        throw new IllegalArgumentException("Textwert erwartet");
    }

    /**
     * Keeps input order and normalizes each path, e.g. "sql/./a/../update.sql" becomes
     * "sql/update.sql"; a null element fails the instanceof checks and is rejected with the same
     * message as a wrong type.
     */
    private static List<Path> paths(Object value) {
        List<Object> raw = list(value, "scripts");
        List<Path> paths = new ArrayList<>();
        for (Object element : raw) {
            Path path;
            if (element instanceof Path direct) {
                path = direct;
            } else if (element instanceof CharSequence text) {
                path = Path.of(text.toString());
            } else {
                throw new IllegalArgumentException("scripts contains no path");
            }
            paths.add(path.normalize());
        }
        return List.copyOf(paths);
    }

    /**
     * Each element must be a map whose keys, after String.valueOf, are exactly {sql, parameters}:
     * {sql, parameters, name} and {sql} alone are both rejected before any value is read.
     */
    private static List<PreparedStatementSpec> statements(Object value) {
        List<Object> raw = list(value, "statements");
        List<PreparedStatementSpec> statements = new ArrayList<>();
        for (Object element : raw) {
            if (!(element instanceof Map<?, ?> map)) {
                throw new IllegalArgumentException("statements contains no map");
            }
            Set<String> keys = map.keySet().stream().map(String::valueOf)
                    .collect(Collectors.toSet());
            if (!keys.equals(Set.of("sql", "parameters"))) {
                throw new IllegalArgumentException("Statement requires exactly sql and parameters");
            }
            Object sqlValue = map.get("sql");
            if (!(sqlValue instanceof CharSequence sql)) {
                throw new IllegalArgumentException("Statement.sql must be text");
            }
            List<Object> parameters = parameters(map.get("parameters"));
            statements.add(new PreparedStatementSpec(sql.toString(), parameters));
        }
        return List.copyOf(statements);
    }

    /**
     * Only the types that bind() can set are accepted, and other CharSequence values are turned
     * into String so they hit bind's String case; the result is wrapped rather than built with
     * List.copyOf because that method throws on the null parameters allowed here.
     */
    private static List<Object> parameters(Object value) {
        List<Object> raw = list(value, "parameters");
        List<Object> parameters = new ArrayList<>();
        for (Object element : raw) {
            if (element == null || element instanceof String || element instanceof Boolean
                    || element instanceof Byte || element instanceof Short || element instanceof Integer
                    || element instanceof Long || element instanceof BigDecimal) {
                parameters.add(element);
            } else if (element instanceof CharSequence text) {
                parameters.add(text.toString());
            } else {
                throw new IllegalArgumentException("SQL-Parameter typ "
                        + element.getClass().getName() + " is not supported");
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    /**
     * Accepts an Iterable or an Object array and returns a fresh mutable copy; null or any other
     * value raises an error naming the field.
     */
    private static List<Object> list(Object value, String field) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(result::add);
        } else if (value instanceof Object[] array) {
            Collections.addAll(result, array);
        } else {
            throw new IllegalArgumentException(field + " must be a list");
        }
        return result;
    }


    /**
     * Compact constructor: database must be non-null, and both lists are copied with List.copyOf,
     * which also throws on a null list or a null element.
     */
    public record SqlRequest(String database, List<Path> scripts,
            List<PreparedStatementSpec> statements) {
        public SqlRequest {
            database = Objects.requireNonNull(database, "database");
            scripts = List.copyOf(scripts);
            statements = List.copyOf(statements);
        }
    }

    /**
     * Collects parsed values from the input setters; the lists start empty, so an unset field
     * counts as "no entries".
     */
    public static final class SqlBuilder implements ConfigBuilder<SqlRequest> {
        private String database;
        private List<Path> scripts = List.of();
        private List<PreparedStatementSpec> statements = List.of();

        public void setDatabase(String value) {
            database = value;
        }

        public void setScripts(List<Path> value) {
            scripts = value;
        }

        public void setStatements(List<PreparedStatementSpec> value) {
            statements = value;
        }

        @Override
        public SqlRequest build() {
            if (database == null || database.isBlank()) {
                throw new IllegalArgumentException("database is missing");
            }
            boolean hasScripts = !scripts.isEmpty();
            boolean hasStatements = !statements.isEmpty();
            // Equal flags mean both lists are empty or both are filled: scripts [a] with
            // statements [] passes, while [] with [] or [a] with [s] is rejected.
            if (hasScripts == hasStatements) {
                throw new IllegalArgumentException("Exactly one of scripts or statements must be non-empty");
            }
            return new SqlRequest(database, scripts, statements);
        }
    }

    static final class SqlHandler implements OperationHandler<SqlRequest, SqlResult> {
        @Override
        public SqlResult execute(SqlRequest request, OperationContext context) {
            Map<String, Object> config = context.config(request.database());
            String jdbcUrl = requiredText(config, "jdbcUrl", context);
            String user = optionalText(config, "user", context);
            String password = null;
            Object passwordSecret = config.get("passwordSecret");
            if (passwordSecret != null) {
                if (!(passwordSecret instanceof CharSequence alias)) {
                    throw new SqlTaskException("SQL_CONFIG",
                            msg(context, "task.sql.passwordSecretText"), request.database(), null, 0,
                            "configuration", null, 0, null);
                }
                // The alias names a secret; its revealed value goes through context.sensitive
                // before it is used as the JDBC password.
                password = context.sensitive(context.secret(alias.toString()).reveal());
            }
            // Any key other than these three rejects the whole configuration, naming the unknown
            // key.
            Set<String> allowed = Set.of("jdbcUrl", "user", "passwordSecret");
            for (String key : config.keySet()) {
                if (!allowed.contains(key)) {
                    throw new SqlTaskException("SQL_CONFIG", msg(context, "task.sql.unknownField", key),
                            request.database(), null, 0, "configuration", null, 0, null);
                }
            }
            // Start time for the duration_ms log field, which is nanoseconds divided by 1_000_000.
            long started = System.nanoTime();
            Connection connection = null;
            SqlTaskException primary = null;
            try {
                connection = DriverManager.getConnection(jdbcUrl, user, password);
                // All entries share one transaction that is committed only after the last entry
                // succeeds, so a failing entry never reaches the commit call.
                connection.setAutoCommit(false);
                List<SqlExecutionResult> results = new ArrayList<>();
                // build() guarantees exactly one list is non-empty, so this branch picks the only
                // kind of entry present.
                if (!request.scripts().isEmpty()) {
                    for (int index = 0; index < request.scripts().size(); index++) {
                        // Cancellation is checked before each entry, so a request stops between
                        // entries and not in the middle of one.
                        context.cancellation().throwIfCancellationRequested();
                        results.add(executeScript(connection, request.scripts().get(index),
                                index, request.database(), context));
                        // Progress counts finished entries: after the second of three scripts it
                        // reports 2 of 3.
                        context.progress(new Progress("sql", index + 1,
                                OptionalLong.of(request.scripts().size()), "entries"));
                    }
                } else {
                    for (int index = 0; index < request.statements().size(); index++) {
                        context.cancellation().throwIfCancellationRequested();
                        results.add(executeStatement(connection,
                                request.statements().get(index), index, request.database(), context));
                        context.progress(new Progress("sql", index + 1,
                                OptionalLong.of(request.statements().size()), "entries"));
                    }
                }
                try {
                    connection.commit();
                } catch (SQLException exception) {
                    // The entry index here is results.size(), the number of entries already
                    // executed; the exception thrown below is caught by the SqlTaskException
                    // handler, which logs it.
                    primary = sqlError("SQL_COMMIT_UNKNOWN", msg(context, "task.sql.commitUnknown"),
                            request.database(), null, results.size(), "commit", exception);
                    rollbackQuietly(connection, primary);
                    throw primary;
                }
                context.log().log(LogLevel.INFO, "gretl.sql.finished", msg(context, "task.sql.finished"),
                        Map.of("db.alias", request.database(),
                                "sql.execution_count", Integer.toString(results.size()),
                                "duration_ms", Long.toString((System.nanoTime() - started) / 1_000_000L)),
                        null);
                return new SqlResult(results.size(), results);
            } catch (SqlTaskException exception) {
                primary = exception;
                logFailure(context, exception);
                throw exception;
            } catch (SQLException exception) {
                primary = sqlError("SQL_EXECUTION", msg(context, "task.sql.executionFailed"),
                        request.database(), null, 0, "connect", exception);
                rollbackQuietly(connection, primary);
                logFailure(context, primary);
                throw primary;
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException exception) {
                        if (primary == null) {
                            throw new SqlTaskException("SQL_CLOSE",
                                    msg(context, "task.sql.closeFailed"), request.database(), null, 0,
                                    "cleanup", exception.getSQLState(), exception.getErrorCode(), exception);
                        }
                        primary.addSuppressed(exception);
                    }
                }
            }
        }

        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }


        /** Logs a failure with its SQL metadata; SQL text and parameters are not added as fields. */
        private static void logFailure(OperationContext context, SqlTaskException exception) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("db.alias", exception.databaseAlias());
            if (exception.scriptName() != null) {
                fields.put("sql.script", exception.scriptName());
            }
            fields.put("sql.entry", Integer.toString(exception.entryIndex()));
            fields.put("sql.phase", exception.phase());
            if (exception.sqlState() != null) {
                fields.put("sql.state", exception.sqlState());
            }
            if (exception.vendorCode() != 0) {
                fields.put("sql.vendor_code",
                        Integer.toString(exception.vendorCode()));
            }
            context.log().log(LogLevel.WARN, "gretl.sql.failed",
                    msg(context, "task.sql.executionFailed"), fields, exception);
        }

        /**
         * The whole file is read as UTF-8 and sent in a single Statement.execute call, so a
         * multi-statement script is one entry; the debug log carries the file name and a SHA-256
         * of the text rather than the SQL itself.
         */
        private static SqlExecutionResult executeScript(Connection connection, Path script, int index,
                String alias, OperationContext context) {
            String sql;
            try {
                sql = Files.readString(script, StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new SqlTaskException("SQL_SCRIPT_READ", msg(context, "task.sql.scriptRead"),
                        alias, script.getFileName().toString(), index, "read", null, 0, exception);
            }
            String hash = sha256(sql);
            context.log().log(LogLevel.DEBUG, "gretl.sql.script", "SQL script is being executed",
                    Map.of("db.alias", alias,
                            "sql.script", script.getFileName().toString(),
                            "sql.entry", Integer.toString(index),
                            "sql.sha256", hash), null);
            try (Statement statement = connection.createStatement()) {
                applyTimeout(statement, context);
                boolean hasResult = statement.execute(sql);
                return collect(statement, hasResult, index);
            } catch (SQLException exception) {
                throw sqlError("SQL_SCRIPT", msg(context, "task.sql.scriptFailed"),
                        alias, script.getFileName().toString(), index, "execute", exception);
            }
        }

        /**
         * Prepares spec.sql(), binds its parameters in order and executes once; the result is
         * collected exactly as for scripts.
         */
        private static SqlExecutionResult executeStatement(Connection connection,
                PreparedStatementSpec spec, int index, String alias, OperationContext context) {
            try (PreparedStatement statement = connection.prepareStatement(spec.sql())) {
                applyTimeout(statement, context);
                bind(statement, spec.parameters());
                boolean hasResult = statement.execute();
                return collect(statement, hasResult, index);
            } catch (SQLException exception) {
                throw sqlError("SQL_STATEMENT", msg(context, "task.sql.statementFailed"),
                        alias, null, index, "execute", exception);
            }
        }

        /**
         * Walks every result the statement produced: result sets are counted and drained row by
         * row without keeping data, and update counts are kept in order. For "UPDATE; SELECT;
         * DELETE" it sees count 3, a result set, count 2, then false with count -1, giving
         * updateCounts [3, 2] and resultSets 1.
         */
        private static SqlExecutionResult collect(Statement statement, boolean hasResult, int index)
                throws SQLException {
            List<Long> updateCounts = new ArrayList<>();
            int resultSets = 0;
            boolean current = hasResult;
            while (true) {
                if (current) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        if (resultSet != null) {
                            resultSets++;
                            while (resultSet.next()) {
                            }
                        }
                    }
                } else {
                    long updateCount = statement.getUpdateCount();
                    // Under JDBC, getMoreResults false together with update count -1 means no
                    // results remain; this is the loop's only exit.
                    if (updateCount == -1L) {
                        break;
                    }
                    updateCounts.add(updateCount);
                }
                current = statement.getMoreResults();
            }
            return new SqlExecutionResult(index, updateCounts, resultSets);
        }

        /**
         * JDBC parameters are 1-based, so list element i binds to parameter i+1; the cases mirror
         * the types parameters() accepts, and null is bound with Types.NULL.
         */
        private static void bind(PreparedStatement statement, List<Object> parameters)
                throws SQLException {
            for (int index = 0; index < parameters.size(); index++) {
                Object value = parameters.get(index);
                int parameter = index + 1;
                switch (value) {
                case null -> statement.setNull(parameter, java.sql.Types.NULL);
                case String text -> statement.setString(parameter, text);
                case Boolean bool -> statement.setBoolean(parameter, bool);
                case Byte number -> statement.setByte(parameter, number);
                case Short number -> statement.setShort(parameter, number);
                case Integer number -> statement.setInt(parameter, number);
                case Long number -> statement.setLong(parameter, number);
                case BigDecimal number -> statement.setBigDecimal(parameter, number);
                default -> throw new IllegalArgumentException(
                        "Unsupported SQL parameter: " + value.getClass().getName());
                }
            }
        }

        /**
         * Each statement gets the budget left at the moment it starts; with no budget the driver's
         * default applies.
         */
        private static void applyTimeout(Statement statement, OperationContext context) {
            Optional<java.time.Duration> remaining = context.budget().remaining();
            if (remaining.isEmpty()) {
                return;
            }
            // Whole seconds clamped to at least 1 and at most Integer.MAX_VALUE: 2.7 s becomes 2,
            // and 300 ms becomes 1 instead of 0, which in JDBC means no limit.
            long seconds = Math.max(1, Math.min(Integer.MAX_VALUE, remaining.orElseThrow().toSeconds()));
            try {
                statement.setQueryTimeout((int) seconds);
            } catch (SQLException ignored) {
                // Drivers without query-timeout support run the statement without one.
            }
        }

        /**
         * Absent, non-text and blank values are all rejected with SQL_CONFIG, naming the key.
         */
        private static String requiredText(Map<String, Object> config, String key, OperationContext context) {
            Object value = config.get(key);
            if (value instanceof CharSequence text && !text.toString().isBlank()) {
                return text.toString();
            }
            throw new SqlTaskException("SQL_CONFIG", msg(context, "task.sql.fieldMissing", key), "?",
                    null, 0, "configuration", null, 0, null);
        }

        /**
         * An absent key yields null, which is passed to DriverManager as the user; a present
         * non-text value is rejected.
         */
        private static String optionalText(Map<String, Object> config, String key,
                OperationContext context) {
            Object value = config.get(key);
            if (value == null) {
                return null;
            }
            if (value instanceof CharSequence text) {
                return text.toString();
            }
            throw new SqlTaskException("SQL_CONFIG", msg(context, "task.sql.fieldNotText", key), "?",
                    null, 0, "configuration", null, 0, null);
        }

        /**
         * Walks the getNextException chain and takes SQLSTATE and error code from the first link
         * that has either, while the outer exception stays the cause; if the outer one has neither
         * but its next has a state, the next one's values are used.
         */
        private static SqlTaskException sqlError(String code, String message, String alias, String script,
                int index, String phase, SQLException exception) {
            for (SQLException current = exception; current != null; current = current.getNextException()) {
                if (current.getSQLState() != null || current.getErrorCode() != 0) {
                    return new SqlTaskException(code, message, alias, script, index, phase,
                            current.getSQLState(), current.getErrorCode(), exception);
                }
            }
            return new SqlTaskException(code, message, alias, script, index, phase, null, 0, exception);
        }

        /**
         * A rollback failure is attached to the primary exception as suppressed so it cannot hide
         * the original failure.
         */
        private static void rollbackQuietly(Connection connection, SqlTaskException primary) {
            if (connection == null) {
                return;
            }
            try {
                connection.rollback();
            } catch (SQLException exception) {
                primary.addSuppressed(exception);
            }
        }

        /**
         * Returns the digest as lowercase hex, 64 characters; every Java platform must provide
         * SHA-256, so the catch wraps a case that is not expected to occur.
         */
        private static String sha256(String text) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                return HexFormat.of().formatHex(
                        digest.digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
