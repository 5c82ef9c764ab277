/*
 * Copies rows from a source database into target tables for the Db2Db task. type() describes the
 * task's input fields, each with a parser that turns raw values into typed ones and a setter on
 * Db2DbBuilder; build() checks the combined values and yields an immutable Db2DbRequest.
 * Db2DbHandler.execute runs every transfer once per parameter map, and the target is committed
 * only after all executions succeed. For each transfer, process reads and substitutes the SQL
 * file, optionally empties the target table, maps the selected columns to target columns and hands
 * the result set to copyRows, which inserts rows in JDBC batches.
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
import ch.so.agi.gretl.runtime.api.TaskCancelledException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

public final class Db2DbOperation {
    public static final String ID = "gretl.db2db";
    public static final String SYMBOL = "Db2Db";

    private Db2DbOperation() {
    }

    /**
     * Builds the operation descriptor; each input setter casts its builder to Db2DbBuilder, which
     * holds because the descriptor's builder factory is Db2DbBuilder::new.
     */
    public static OperationType<Db2DbRequest, Db2DbResult> type() {
        var source = new InputField<Db2DbRequest, String>(
                "sourceDatabase", "text", "Alias of the source database connection", true,
                Optional.empty(), List.of(), "sourceDatabase = 'source'", Db2DbOperation::text,
                (builder, value) -> ((Db2DbBuilder) builder).setSourceDatabase(value));
        var target = new InputField<Db2DbRequest, String>(
                "targetDatabase", "text", "Alias of the target database connection", true,
                Optional.empty(), List.of(), "targetDatabase = 'target'", Db2DbOperation::text,
                (builder, value) -> ((Db2DbBuilder) builder).setTargetDatabase(value));
        // Raw transfer lists go through transfers(), which checks keys, field types and the target
        // table text before any database is touched.
        var transfers = new InputField<Db2DbRequest, List<Db2DbTransfer>>(
                "transfers", "list", "Ordered transfers with sqlFile, targetTable, deleteAllRows and geometryColumns", true,
                Optional.empty(), List.of(), "transfers = [[sqlFile: file('select.sql'), targetTable: 'colors', deleteAllRows: true]]",
                Db2DbOperation::transfers, (builder, value) -> ((Db2DbBuilder) builder).setTransfers(value));
        // Optional, with an empty map as default; build() rejects it when sqlParameterSets is also
        // non-empty.
        var parameters = new InputField<Db2DbRequest, Map<String, String>>(
                "sqlParameters", "map", "SQL parameters for one execution of all transfers", false,
                Optional.of(Map.of()), List.of(), "sqlParameters = [year: '2024']",
                Db2DbOperation::stringMap, (builder, value) -> ((Db2DbBuilder) builder).setSqlParameters(value));
        var parameterSets = new InputField<Db2DbRequest, List<Map<String, String>>>(
                "sqlParameterSets", "list", "SQL parameter maps; all transfers run for each map", false,
                Optional.of(List.of()), List.of(), "sqlParameterSets = [[year: '2024'], [year: '2025']]",
                Db2DbOperation::stringMapList, (builder, value) -> ((Db2DbBuilder) builder).setSqlParameterSets(value));
        // batchSize is parsed with positiveInteger, so zero is rejected here as well as in
        // build().
        var batchSize = new InputField<Db2DbRequest, Integer>(
                "batchSize", "integer", "JDBC batch size for target inserts", false, Optional.of(5000),
                List.of(), "batchSize = 1000", Db2DbOperation::positiveInteger,
                (builder, value) -> ((Db2DbBuilder) builder).setBatchSize(value));
        // fetchSize allows zero, which process treats as "leave the driver's fetch size
        // unchanged".
        var fetchSize = new InputField<Db2DbRequest, Integer>(
                "fetchSize", "integer", "JDBC fetch size for source reads", false, Optional.of(5000),
                List.of(), "fetchSize = 1000", Db2DbOperation::nonNegativeInteger,
                (builder, value) -> ((Db2DbBuilder) builder).setFetchSize(value));
        OutputField<Db2DbResult, Integer> executionCount = Fields.output(
                "executionCount", "integer", "Number of transfer executions", false,
                Db2DbResult::executionCount);
        OutputField<Db2DbResult, Long> transferredRows = Fields.output("transferredRows", "integer", "Total transferred rows", false,
                Db2DbResult::transferredRows);
        OutputField<Db2DbResult, List<Db2DbExecution>> executions = Fields.output("executions", "list",
                "Transfer results in execution order", false,
                Db2DbResult::executions);
        return new OperationType<>(
                ID,
                SYMBOL,
                "Copy rows from a source database into target tables",
                Db2DbRequest.class,
                Db2DbResult.class,
                Db2DbBuilder::new,
                Db2DbHandler::new,
                List.of(source, target, transfers, parameters, parameterSets, batchSize, fetchSize),
                List.of(executionCount, transferredRows, executions),
                """
                        task('copy', Db2Db) {
                            sourceDatabase = 'source'
                            targetDatabase = 'target'
                            transfers = [[
                                sqlFile: file('sql/select-colors.sql'),
                                targetTable: 'colors',
                                deleteAllRows: true
                            ]]
                        }
                        """);
    }

    /**
     * One step of the task: the SQL file to run against the source, the table to fill, whether to
     * empty it first, and geometry definitions in the form column:format:srid.
     */
    public record Db2DbTransfer(Path sqlFile, String targetTable, boolean deleteAllRows,
                                List<String> geometryColumns) {
        /**
         * List.copyOf makes the geometry list immutable and fails on a null element.
         */
        public Db2DbTransfer {
            geometryColumns = List.copyOf(geometryColumns);
        }
    }

    /**
     * index counts across all parameter sets, so with 2 transfers and 2 parameter sets the indices
     * run from 0 to 3.
     */
    public record Db2DbExecution(int index, String targetTable, long rows) {
    }

    public record Db2DbResult(int executionCount, long transferredRows, List<Db2DbExecution> executions) {
        public Db2DbResult {
            executions = List.copyOf(executions);
        }
    }

    /**
     * Mutable collector for the input fields; the defaults below match the defaults declared in
     * type().
     */
    public static final class Db2DbBuilder implements ConfigBuilder<Db2DbRequest> {
        private String sourceDatabase;
        private String targetDatabase;
        /**
         * Empty by default so build() can report a missing transfers field as an empty list.
         */
        private List<Db2DbTransfer> transfers = List.of();
        private Map<String, String> sqlParameters = Map.of();
        private List<Map<String, String>> sqlParameterSets = List.of();
        private int batchSize = 5000;
        private int fetchSize = 5000;

        public Db2DbBuilder setSourceDatabase(String value) {
            sourceDatabase = value;
            return this;
        }

        public Db2DbBuilder setTargetDatabase(String value) {
            targetDatabase = value;
            return this;
        }

        public Db2DbBuilder setTransfers(List<Db2DbTransfer> value) {
            transfers = value == null ? List.of() : value;
            return this;
        }

        public Db2DbBuilder setSqlParameters(Map<String, String> value) {
            sqlParameters = value == null ? Map.of() : value;
            return this;
        }

        public Db2DbBuilder setSqlParameterSets(List<Map<String, String>> value) {
            sqlParameterSets = value == null ? List.of() : value;
            return this;
        }

        /**
         * A null value falls back to the default of 5000 instead of leaving the field unset.
         */
        public Db2DbBuilder setBatchSize(Integer value) {
            batchSize = value == null ? 5000 : value;
            return this;
        }

        public Db2DbBuilder setFetchSize(Integer value) {
            fetchSize = value == null ? 5000 : value;
            return this;
        }

        /**
         * Checks the combined values that no single field parser can check, then freezes them into
         * a request.
         */
        @Override
        public Db2DbRequest build() {
            if (sourceDatabase == null || sourceDatabase.isBlank()) {
                throw new IllegalArgumentException("sourceDatabase is missing");
            }
            if (targetDatabase == null || targetDatabase.isBlank()) {
                throw new IllegalArgumentException("targetDatabase is missing");
            }
            if (transfers.isEmpty()) {
                throw new IllegalArgumentException("transfers must not be empty");
            }
            // At most one of the two parameter forms may be used; the handler would otherwise let
            // sqlParameters replace the sets.
            if (!sqlParameters.isEmpty() && !sqlParameterSets.isEmpty()) {
                throw new IllegalArgumentException("Use either sqlParameters or sqlParameterSets, not both");
            }
            if (batchSize <= 0) {
                throw new IllegalArgumentException("batchSize must be greater than zero");
            }
            if (fetchSize < 0) {
                throw new IllegalArgumentException("fetchSize must be greater than or equal to zero");
            }
            return new Db2DbRequest(sourceDatabase, targetDatabase, transfers, sqlParameters, sqlParameterSets,
                    batchSize, fetchSize);
        }
    }

    /**
     * Immutable form of the configuration that the handler receives.
     */
    public record Db2DbRequest(String sourceDatabase, String targetDatabase, List<Db2DbTransfer> transfers,
                               Map<String, String> sqlParameters,
                               List<Map<String, String>> sqlParameterSets, int batchSize, int fetchSize) {
        /**
         * Copies every collection, including each parameter map, so later changes to the builder's
         * lists cannot reach a running handler.
         */
        public Db2DbRequest {
            transfers = List.copyOf(transfers);
            sqlParameters = Map.copyOf(sqlParameters);
            sqlParameterSets = sqlParameterSets.stream().map(Map::copyOf).toList();
        }
    }

    static final class Db2DbHandler implements OperationHandler<Db2DbRequest, Db2DbResult> {

        @Override
        public Db2DbResult execute(Db2DbRequest request, OperationContext context) {
            // Without parameter sets, one empty map stands in so every transfer still runs exactly
            // once; a non-empty sqlParameters map then replaces that list with a single entry.
            var parameterSets = request.sqlParameterSets().isEmpty() ? List.of(Map.<String, String>of())
                    : request.sqlParameterSets();
            if (!request.sqlParameters().isEmpty()) {
                parameterSets = List.of(request.sqlParameters());
            }
            var executions = new ArrayList<Db2DbExecution>();
            long totalRows = 0;
            int executionIndex = 0;
            try {
                var source = Db2DbSupport.config(context, request.sourceDatabase());
                var target = Db2DbSupport.config(context, request.targetDatabase());
                // When both aliases name the same connection, one connection serves as source and
                // target, so reads see the rows written by earlier transfers in the same
                // transaction.
                if (source.alias().equals(target.alias())) {
                    try (var connection = Db2DbSupport.open(source)) {
                        // committed is set only after commit() returns, so the finally block rolls
                        // back on any exception, including cancellation.
                        boolean committed = false;
                        try {
                            for (var parameters : parameterSets) {
                                for (var transfer : request.transfers()) {
                                    // Transfers run in request order inside each parameter map;
                                    // with sets [[year: '2024'], [year: '2025']] and transfers A
                                    // and B the order is A, B, A, B.
                                    long rows = process(connection, connection, transfer, parameters, request, context);
                                    executions.add(new Db2DbExecution(executionIndex++, transfer.targetTable(), rows));
                                    totalRows += rows;
                                    // Read after the post-increment, so progress reports
                                    // finished executions starting at 1. For example, 3
                                    // transfers × 2 parameter sets give a total of 6.
                                    context.progress(new Progress("db2db", executionIndex,
                                            OptionalLong.of(request.transfers().size() * parameterSets.size()),
                                            "transfers"));
                                }
                            }
                            connection.commit();
                            committed = true;
                        } finally {
                            if (!committed) rollback(connection);
                        }
                    }
                } else {
                    // Separate connections; the try-with-resources closes both whether or not the
                    // copy succeeds.
                    try (var sourceConnection = Db2DbSupport.open(source);
                         var targetConnection = Db2DbSupport.open(target)) {
                        boolean committed = false;
                        try {
                            for (var parameters : parameterSets) {
                                for (var transfer : request.transfers()) {
                                    long rows = process(sourceConnection, targetConnection, transfer, parameters, request,
                                            context);
                                    executions.add(new Db2DbExecution(executionIndex++, transfer.targetTable(), rows));
                                    totalRows += rows;
                                    context.progress(new Progress("db2db", executionIndex,
                                            OptionalLong.of(request.transfers().size() * parameterSets.size()),
                                            "transfers"));
                                }
                            }
                            targetConnection.commit();
                            committed = true;
                        } finally {
                            // Only the target holds written rows, so only it is committed; the
                            // source is rolled back in every case because it is only read from.
                            if (!committed) rollback(targetConnection);
                            rollback(sourceConnection);
                        }
                    }
                }
                context.log().log(LogLevel.INFO, "gretl.db2db.finished", msg(context, "task.db2db.finished"),
                        Map.of("db.source", request.sourceDatabase(), "db.target", request.targetDatabase(),
                                "db.executions", Integer.toString(executionIndex), "db.rows", Long.toString(totalRows)),
                        null);
                // executionIndex equals the number of finished executions, so it doubles as the
                // executionCount output.
                return new Db2DbResult(executionIndex, totalRows, executions);
            } catch (TaskCancelledException exception) {
                throw exception;
            } catch (Db2DbTaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (SQLException | IOException exception) {
                var wrapped = new Db2DbTaskException("DB2DB_EXECUTION", msg(context, "task.db2db.failed"), "execute",
                        exception);
                logFailure(context, wrapped);
                throw wrapped;
            } catch (RuntimeException exception) {
                var wrapped = new Db2DbTaskException("DB2DB_EXECUTION", msg(context, "task.db2db.failed"), "execute",
                        exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }

        /**
         * Executes one transfer for one parameter map and returns the number of rows inserted into
         * the target table.
         */
        private static long process(Connection source, Connection target, Db2DbTransfer transfer,
                                    Map<String, String> parameters, Db2DbRequest request, OperationContext context)
                throws IOException, SQLException {
            // Checked before any file read or SQL, so a cancelled task starts no further transfer.
            context.cancellation().throwIfCancellationRequested();
            Db2DbSupport.validateTargetTable(transfer.targetTable(), context);
            // A missing or unreadable SQL file is reported with phase "prepare" before anything is
            // deleted from the target.
            if (!Files.isReadable(transfer.sqlFile())) {
                throw new Db2DbTaskException("DB_FILE",
                        msg(context, "task.db2db.file", transfer.sqlFile()), "prepare", null);
            }
            // The file is read as UTF-8, and the parameters of the current map are substituted
            // into the text before it is split into statements.
            var sql = Db2DbSupport.substitute(Files.readString(transfer.sqlFile(), StandardCharsets.UTF_8),
                    parameters, context);
            var statements = Db2DbSupport.split(sql);
            // A file may hold one SELECT, or a search-path statement followed by the SELECT; zero
            // or more than two statements are rejected.
            if (statements.isEmpty() || statements.size() > 2) {
                throw new Db2DbTaskException("DB_SQL", msg(context, "task.db2db.statements"), "prepare", null);
            }
            if (statements.size() == 2) {
                if (!Db2DbSupport.isSetSearchPath(statements.get(0))) {
                    throw new Db2DbTaskException("DB_SQL", msg(context, "task.db2db.searchPath"), "prepare", null);
                }
                // The search-path statement runs on the source, where the SELECT will run.
                try (var statement = source.createStatement()) {
                    statement.execute(statements.get(0));
                }
            }
            // The delete runs on the target inside the open transaction, so a later failure rolls
            // it back together with the inserts.
            if (transfer.deleteAllRows()) {
                try (var statement = target.createStatement()) {
                    statement.executeUpdate("DELETE FROM " + transfer.targetTable());
                }
            }
            // The last statement is always the query, whether or not a search-path statement came
            // first.
            var select = statements.get(statements.size() - 1);
            // Keyed by each definition's column, so the loop below can find the transform for a
            // selected column.
            var geometries = new LinkedHashMap<String, Db2DbSupport.GeometryTransform>();
            for (var definition : transfer.geometryColumns()) {
                var geometry = Db2DbSupport.geometry(definition, context);
                geometries.put(geometry.column(), geometry);
            }
            try (var statement = source.createStatement()) {
                // A fetchSize of 0 leaves the driver default in place.
                if (request.fetchSize() > 0) statement.setFetchSize(request.fetchSize());
                applyTimeout(statement, context);
                try (var rows = statement.executeQuery(select)) {
                    var metadata = rows.getMetaData();
                    // Target column names are looked up by lowercase key, so a selected column id
                    // matches a target column ID.
                    var targetColumns = Db2DbSupport.targetColumns(target, transfer.targetTable());
                    var insertColumns = new ArrayList<String>();
                    var values = new ArrayList<String>();
                    var geometryValues = new ArrayList<Db2DbSupport.GeometryTransform>();
                    // Builds one insert column, one value expression and one geometry slot per
                    // selected column, all in select order; copyRows relies on that order for
                    // parameter positions.
                    for (int column = 1; column <= metadata.getColumnCount(); column++) {
                        var sourceName = metadata.getColumnLabel(column);
                        // The column label (an alias from AS) is preferred; the plain column name
                        // is used only when the label is null or blank.
                        if (sourceName == null || sourceName.isBlank()) {
                            sourceName = metadata.getColumnName(column);
                        }
                        var targetName = targetColumns.get(sourceName.toLowerCase(Locale.ROOT));
                        // Every selected column must exist in the target table; an unmatched
                        // column fails the transfer instead of being dropped.
                        if (targetName == null) {
                            throw new Db2DbTaskException("DB_COLUMN", msg(context, "task.db2db.column", sourceName,
                                    transfer.targetTable()), "execute", null);
                        }
                        insertColumns.add(Db2DbSupport.quoteIdentifier(target, targetName));
                        // A geometry column gets the transform's value expression in place of a
                        // plain "?"; other columns stay null in geometryValues.
                        var geometry = geometries.get(sourceName.toUpperCase(Locale.ROOT));
                        values.add(geometry == null ? "?" : geometry.valueExpression());
                        geometryValues.add(geometry);
                    }
                    // For a query selecting id and name into colors this yields INSERT INTO colors
                    // (id, name) VALUES (?, ?), with the column names as returned by
                    // quoteIdentifier.
                    var insertSql = "INSERT INTO " + transfer.targetTable() + " ("
                            + String.join(", ", insertColumns) + ") VALUES (" + String.join(", ", values) + ")";
                    try (var insert = target.prepareStatement(insertSql)) {
                        applyTimeout(insert, context);
                        long count = copyRows(rows, insert, geometryValues, request.batchSize(), context);
                        context.log().log(LogLevel.INFO, "gretl.db2db.transfer", msg(context, "task.db2db.transfer"),
                                Map.of("db.target", transfer.targetTable(), "db.rows", Long.toString(count)), null);
                        return count;
                    }
                }
            }
        }

        /**
         * Streams the result set into the prepared insert and returns the number of rows added;
         * geometryValues has one entry per selected column, so its size is the column count.
         */
        private static long copyRows(ResultSet rows, PreparedStatement insert,
                                     List<Db2DbSupport.GeometryTransform> geometryValues, int batchSize,
                                     OperationContext context) throws SQLException {
            long count = 0;
            int pending = 0;
            while (rows.next()) {
                // Checked once per row, so cancellation also stops a long copy between batches.
                context.cancellation().throwIfCancellationRequested();
                // Parameters are bound by position: column n of the result goes to parameter n of
                // the insert.
                for (int column = 1; column <= geometryValues.size(); column++) {
                    insert.setObject(column, rows.getObject(column));
                }
                insert.addBatch();
                count++;
                // With batchSize 5000 and 12000 rows, batches run after rows 5000 and 10000, and
                // the remaining 2000 are sent after the loop.
                if (++pending >= batchSize) {
                    insert.executeBatch();
                    insert.clearBatch();
                    pending = 0;
                }
            }
            // Sends the last partial batch; when the row count is a multiple of batchSize, pending
            // is 0 and nothing more is sent.
            if (pending > 0) insert.executeBatch();
            return count;
        }

        /**
         * Sets the JDBC query timeout from the remaining task budget; without a budget no timeout
         * is set.
         */
        private static void applyTimeout(Statement statement, OperationContext context) {
            var remaining = context.budget().remaining();
            if (remaining.isEmpty()) return;
            // Clamped to at least one second, because 0 would mean no timeout; 500 ms remaining
            // gives 0 from toSeconds and becomes 1.
            long seconds = Math.max(1, Math.min(Integer.MAX_VALUE, remaining.orElseThrow().toSeconds()));
            try {
                // A driver that refuses the timeout throws SQLException, which is ignored so the
                // transfer still runs without a limit.
                statement.setQueryTimeout((int) seconds);
            } catch (SQLException ignored) {
            }
        }

        /**
         * Rollback errors are swallowed so a failure in a finally block does not replace the
         * exception that caused the rollback.
         */
        private static void rollback(Connection connection) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }
        }

        /**
         * Logs at WARN with the phase ("prepare" or "execute") of the failure and the exception
         * itself attached.
         */
        private static void logFailure(OperationContext context, Db2DbTaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.db2db.failed", msg(context, "task.db2db.failed"),
                    Map.of("db.phase", exception.phase()), exception);
        }

        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }

    /**
     * Accepts any non-blank CharSequence and returns it as a String; everything else, including
     * null, is rejected.
     */
    private static String text(Object value) {
        if (value instanceof CharSequence text && !text.toString().isBlank()) return text.toString();
        throw new IllegalArgumentException("Text value must not be blank");
    }

    /**
     * Reuses the non-negative check and additionally rejects 0.
     */
    private static Integer positiveInteger(Object value) {
        var result = nonNegativeInteger(value);
        if (result == 0) throw new IllegalArgumentException("Value must be greater than zero");
        return result;
    }

    /**
     * Numbers are read through longValue, so 2.7 becomes 2, and values outside 0 to
     * Integer.MAX_VALUE are rejected. Text must be only digits, so "-5" fails the pattern, "007"
     * gives 7, and a digit string too large for int makes parseInt throw NumberFormatException,
     * which is an IllegalArgumentException.
     */
    private static Integer nonNegativeInteger(Object value) {
        if (value instanceof Number number) {
            long result = number.longValue();
            if (result < 0 || result > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Value is out of range");
            }
            return (int) result;
        }
        if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            return Integer.parseInt(text.toString());
        }
        throw new IllegalArgumentException("Non-negative integer expected");
    }

    /**
     * Normalizes the path, so "sql/../select.sql" becomes "select.sql".
     */
    private static Path path(Object value) {
        if (value instanceof Path path) return path.normalize();
        if (value instanceof CharSequence text) return Path.of(text.toString()).normalize();
        throw new IllegalArgumentException("Path expected");
    }

    /**
     * Parses the raw transfer list into Db2DbTransfer records, failing on the first invalid
     * element.
     */
    private static List<Db2DbTransfer> transfers(Object value) {
        var raw = list(value);
        var transfers = new ArrayList<Db2DbTransfer>();
        for (var element : raw) {
            if (!(element instanceof Map<?, ?> map)) {
                throw new IllegalArgumentException("transfers contains no map");
            }
            // Keys are compared as strings, so a misspelled field such as targettable fails
            // instead of being ignored.
            var allowed = Set.of("sqlFile", "targetTable", "deleteAllRows", "geometryColumns");
            for (var key : map.keySet()) {
                if (!allowed.contains(String.valueOf(key))) {
                    throw new IllegalArgumentException("Unknown transfer field: " + key);
                }
            }
            var sqlFile = map.get("sqlFile");
            var targetTable = map.get("targetTable");
            if (sqlFile == null || targetTable == null) {
                throw new IllegalArgumentException("transfer requires sqlFile and targetTable");
            }
            var table = text(targetTable);
            // the table name is concatenated into SQL, so statement separators and comments are rejected
            if (table.contains(";") || table.contains("--") || table.contains("/*") || table.contains("*/")
                    || table.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Invalid targetTable");
            }
            // Missing or null deleteAllRows means false; any non-Boolean, including the string
            // "true", is rejected.
            boolean deleteAllRows = false;
            if (map.get("deleteAllRows") != null) {
                if (!(map.get("deleteAllRows") instanceof Boolean flag)) {
                    throw new IllegalArgumentException("deleteAllRows must be boolean");
                }
                deleteAllRows = flag;
            }
            var geometryColumns = new ArrayList<String>();
            if (map.get("geometryColumns") != null) {
                for (var geometry : list(map.get("geometryColumns"))) {
                    var definition = text(geometry);
                    validateGeometry(definition);
                    geometryColumns.add(definition);
                }
            }
            transfers.add(new Db2DbTransfer(path(sqlFile), table, deleteAllRows, geometryColumns));
        }
        return List.copyOf(transfers);
    }

    /**
     * Requires exactly three colon-separated parts: a non-blank column, a format of WKT, WKB or
     * GEOJSON in any case, and an integer SRID; "geom:wkb:4326" passes, "geom:wkb" does not.
     */
    private static void validateGeometry(String definition) {
        var parts = definition.split(":");
        if (parts.length != 3 || parts[0].isBlank()
                || !Set.of("WKT", "WKB", "GEOJSON").contains(parts[1].toUpperCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Invalid geometry column: " + definition);
        }
        try {
            Integer.parseInt(parts[2]);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid geometry SRID: " + definition);
        }
    }

    /**
     * Converts a map into string keys and string values; values must be text, numbers or booleans,
     * so 2024 becomes "2024" and true becomes "true", while null or nested values are rejected.
     */
    private static Map<String, String> stringMap(Object value) {
        if (!(value instanceof Map<?, ?> map)) throw new IllegalArgumentException("Map expected");
        var result = new LinkedHashMap<String, String>();
        for (var entry : map.entrySet()) {
            var key = text(entry.getKey());
            var raw = entry.getValue();
            if (raw == null) throw new IllegalArgumentException("SQL parameter value must not be null");
            if (!(raw instanceof CharSequence || raw instanceof Number || raw instanceof Boolean)) {
                throw new IllegalArgumentException("SQL parameter value must be scalar");
            }
            result.put(key, raw.toString());
        }
        return Map.copyOf(result);
    }

    /**
     * Each element must itself be a map, parsed with the same rules as sqlParameters.
     */
    private static List<Map<String, String>> stringMapList(Object value) {
        var result = new ArrayList<Map<String, String>>();
        for (var element : list(value)) {
            result.add(stringMap(element));
        }
        return List.copyOf(result);
    }

    /**
     * Accepts any Iterable or Object array and copies its elements into a new list; any other
     * value, including null, is rejected.
     */
    private static List<Object> list(Object value) {
        var result = new ArrayList<>();
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(result::add);
        } else if (value instanceof Object[] array) {
            Collections.addAll(result, array);
        } else {
            throw new IllegalArgumentException("List expected");
        }
        return result;
    }
}
