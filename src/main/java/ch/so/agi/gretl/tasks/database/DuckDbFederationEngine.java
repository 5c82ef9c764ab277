/*
 * Runs one DuckDB job from loose configuration maps and returns counts and written files. Source,
 * target and export maps are first checked and turned into records. A DuckDB connection is then
 * opened with auto-commit off, the needed extensions are loaded, and each source is exposed as
 * views or tables in a schema named by its alias. PostgreSQL targets are attached, and every
 * statement of every SQL file runs once per parameter set. After that, file exports are written to
 * hidden temporary files, PostgreSQL exports are written, and the source schemas and attachments
 * are removed, with a commit after each phase. Only once the connection is closed are temporary
 * files moved onto their final paths. On failure, the open phase is rolled back, temporary files
 * are deleted and the error is logged at WARN as a DuckDbTaskException.
 */
package ch.so.agi.gretl.tasks.database;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.Diagnostic;
import ch.so.agi.gretl.runtime.api.DiagnosticSeverity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

final class DuckDbFederationEngine {

    /**
     * An ASCII letter or underscore, then letters, digits or underscores; e.g. "roads_2" matches,
     * while "2roads", "a-b" and "public.roads" do not. Used both to check configured names and
     * before quoting names into SQL text.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    DuckDbSqlExecutorOperation.DuckDbResult execute(DuckDbSqlExecutorOperation.DuckDbRequest request,
            OperationContext context) {
        // Validation runs before the try block below, so its exceptions reach the caller exactly
        // as thrown, without the WARN log or the DUCKDB_EXECUTION wrapping applied later.
        List<Source> sources = sources(request.sources(), context);
        List<Target> targets = targets(request.targets(), context);
        List<Export> exports = exports(request.exports(), context);
        List<String> attached = new ArrayList<>();
        List<DuckDbSqlExecutorOperation.DuckDbExecution> executions = new ArrayList<>();
        List<Path> outputs = new ArrayList<>();
        List<PendingExport> pending = new ArrayList<>();
        // Counts statements across all parameter sets and files; e.g. 2 parameter sets × 2 files ×
        // 3 statements gives indexes 0..11 and a final count of 12.
        int statementIndex = 0;
        try {
            // Creates the database file's parent directory so DuckDB can create the file there.
            if (request.database() != null) {
                Files.createDirectories(request.database().getParent());
            }
            // A bare "jdbc:duckdb:" URL opens an in-memory DuckDB database; otherwise the path
            // names a database file that persists between runs.
            String jdbcUrl = request.inMemory()
                    ? "jdbc:duckdb:"
                    : "jdbc:duckdb:" + request.database();
            // The connection is closed by this try-with-resources before any export file is moved.
            try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
                // With auto-commit off, each phase below ends in an explicit commit, and the catch
                // can roll back only the phase still open; earlier committed phases stay in the
                // database.
                connection.setAutoCommit(false);
                try {
                    loadExtensions(connection, request.installExtensions(),
                            sources, targets, exports, context);
                    bootstrapSources(connection, sources, attached, context);
                    bootstrapTargets(connection, targets, attached, context);
                    // Each map is substituted into every SQL file, so every file is re-read and
                    // re-split once per parameter set.
                    List<Map<String, String>> parameterSets = parameterSets(request);
                    for (Map<String, String> parameters : parameterSets) {
                        for (Path sqlFile : request.sqlFiles()) {
                            List<String> statements = statements(
                                    sqlFile, parameters, context);
                            for (String statement : statements) {
                                // Cancellation is checked between statements only; a statement
                                // already running is not interrupted here.
                                context.cancellation().throwIfCancellationRequested();
                                executions.add(
                                        execute(connection, statement, statementIndex++));
                                // Reports the running statement count with no known total.
                                context.progress(new Progress("duckdb", statementIndex,
                                        OptionalLong.empty(), "statements"));
                            }
                        }
                    }
                    // User SQL is committed on its own, so a later export failure rolls back only
                    // export work, not the statements' changes.
                    connection.commit();
                    // File exports only write temporary files, which are recorded in pending;
                    // final paths are untouched until moveExports.
                    prepareFileExports(connection, exports, pending, context);
                    connection.commit();
                    // PostgreSQL exports run after file exports, in a phase of their own with its
                    // own commit.
                    preparePostgresExports(connection, exports, context);
                    connection.commit();
                    // Must follow both export phases, because export queries may read the source
                    // schemas and attached databases that this drops.
                    cleanupSources(connection, sources, attached);
                    connection.commit();
                } catch (Exception e) {
                    // Rollback failures are swallowed inside rollback, so the exception rethrown
                    // here is the original one.
                    rollback(connection);
                    // Final export targets are never touched before moveExports, so a failed run
                    // leaves existing files as they were.
                    cleanup(pending);
                    throw e;
                }
            }
            // Moves run only after all database phases have committed and the connection is
            // closed. A failure during a move cannot roll back database changes, and files moved
            // before it stay in place; the temp files not yet moved are deleted.
            try {
                // An IOException stops at the first failed move; earlier exports are already at
                // their targets.
                moveExports(pending);
            } catch (IOException e) {
                cleanup(pending);
                throw e;
            }
            // Outputs are the final target paths in export order; PostgreSQL exports add none.
            outputs.addAll(pending.stream().map(PendingExport::target).toList());
            context.log()
                    .log(LogLevel.INFO, "gretl.duckdb.finished",
                            msg(context, "task.duckdb.finished"),
                            Map.of("duckdb.statements", Integer.toString(statementIndex),
                                    "duckdb.exports",
                                    Integer.toString(outputs.size())),
                            null);
            return new DuckDbSqlExecutorOperation.DuckDbResult(
                    statementIndex, executions, outputs);
        } catch (DuckDbTaskException e) {
            logFailure(context, e);
            throw e;
        } catch (Exception e) {
            DuckDbTaskException taskFailure = new DuckDbTaskException("DUCKDB_EXECUTION",
                    msg(context, "task.duckdb.failed"), "execute", e);
            logFailure(context, taskFailure);
            throw taskFailure;
        }
    }

    /**
     * Chooses which parameter maps drive the scripts: the list of sets wins over the single map,
     * and with neither given one empty map is used so every file still runs exactly once. E.g.
     * sets [{a=1},{a=2}] run each file twice.
     */
    private static List<Map<String, String>> parameterSets(
            DuckDbSqlExecutorOperation.DuckDbRequest request) {
        if (!request.sqlParameterSets().isEmpty()) {
            return request.sqlParameterSets();
        }
        if (!request.sqlParameters().isEmpty()) {
            return List.of(request.sqlParameters());
        }
        return List.of(Map.of());
    }

    /**
     * Gathers extension names from all sources, targets and exports into a set that keeps
     * first-seen order and drops duplicates; e.g. a GPKG source, an XLSX export and a PostgreSQL
     * target give spatial, excel, postgres. Names come only from the records' fixed lists.
     */
    private static void loadExtensions(Connection connection, boolean install,
            List<Source> sources,
            List<Target> targets, List<Export> exports, OperationContext context)
            throws SQLException {
        LinkedHashSet<String> extensions = new LinkedHashSet<>();
        for (Source source : sources) {
            extensions.addAll(source.extensions());
        }
        for (Target target : targets) {
            extensions.addAll(target.extensions());
        }
        for (Export export : exports) {
            extensions.addAll(export.extensions());
        }
        // The system property takes precedence over the environment variable; a blank value is
        // ignored and DuckDB's default directory applies.
        String directory = System.getProperty("duckdb.extensionDirectory",
                System.getenv("DUCKDB_EXTENSION_DIRECTORY"));
        if (directory != null && !directory.isBlank()) {
            // Set before any INSTALL or LOAD so that both use this directory.
            try (Statement statement = connection.createStatement()) {
                statement.execute("SET extension_directory = "
                        + literal(directory));
            }
        }
        for (String extension : extensions) {
            try (Statement statement = connection.createStatement()) {
                // Without the install flag the extension must already be installed, otherwise LOAD
                // fails.
                if (install) {
                    statement.execute("INSTALL " + extension);
                }
                statement.execute("LOAD " + extension);
            } catch (SQLException e) {
                throw new DuckDbTaskException("DUCKDB_EXTENSION",
                        msg(context, "task.duckdb.extension", extension),
                        "extensions", e);
            }
        }
    }

    /**
     * Gives each source a DuckDB schema named by its alias. A file source yields one object
     * alias.table. A PostgreSQL source is attached read-only as __gretl_<alias>_raw and yields one
     * object per listed table; e.g. alias "src" with table "public.roads" and no table alias gives
     * "src"."roads" over "__gretl_src_raw"."public"."roads".
     */
    private static void bootstrapSources(Connection connection, List<Source> sources,
            List<String> attached, OperationContext context) throws Exception {
        for (Source source : sources) {
            execute(connection, "CREATE SCHEMA IF NOT EXISTS "
                    + identifier(source.alias()));
            if ("POSTGRES".equals(source.type())) {
                Db2DbSupport.DatabaseConfig database = Db2DbSupport.config(
                        context, source.database());
                String rawAlias = "__gretl_" + source.alias() + "_raw";
                // Runs before the attach, so a source rejected here is never attached or added to
                // the detach list.
                rejectPostgisGeometry(source, database, context);
                attachPostgres(connection, rawAlias, database, true);
                // Recorded so cleanupSources detaches it at the end of the run.
                attached.add(rawAlias);
                for (Table table : source.tables()) {
                    String target = identifier(source.alias()) + "."
                            + identifier(table.alias());
                    // Drops both kinds because a persistent database file may hold either from an
                    // earlier run; CREATE TABLE fails on an existing name, and a view cannot
                    // replace a table.
                    dropObject(connection, target);
                    String select = "SELECT * FROM " + identifier(rawAlias)
                            + "." + identifier(table.schema()) + "."
                            + identifier(table.table());
                    // A materialized table copies the rows once at bootstrap; a view reads the
                    // source each time a statement queries it.
                    if (table.materialize()) {
                        execute(connection, "CREATE TABLE " + target
                                + " AS " + select);
                    } else {
                        execute(connection, "CREATE OR REPLACE VIEW " + target
                                + " AS " + select);
                    }
                }
                continue;
            }
            String target = identifier(source.alias()) + "."
                    + identifier(source.table());
            dropObject(connection, target);
            // ST_Read comes from the spatial extension and receives the absolute file path plus
            // the layer name.
            String select = switch (source.type()) {
                case "GPKG" -> "SELECT * FROM ST_Read("
                        + literal(source.file().toAbsolutePath().toString())
                        + ", layer = " + literal(source.layer()) + ")";
                case "CSV" -> csvSelect(source);
                default -> throw new IllegalArgumentException(
                        "Unsupported DuckDB source: " + source.type());
            };
            if (source.materialize()) {
                execute(connection, "CREATE TABLE " + target + " AS " + select);
            } else {
                execute(connection, "CREATE OR REPLACE VIEW " + target
                        + " AS " + select);
            }
        }
    }

    /**
     * Builds a read_csv call that passes only the options actually set, leaving DuckDB's own
     * behaviour for the rest. E.g. header false and delimiter ";" give read_csv('/abs/a.csv',
     * header = false, delim = ';').
     */
    private static String csvSelect(Source source) {
        List<String> options = new ArrayList<>();
        if (source.header() != null) {
            // A Boolean concatenates as the SQL keyword true or false.
            options.add("header = " + source.header());
        }
        if (source.delimiter() != null) {
            options.add("delim = " + literal(source.delimiter()));
        }
        if (source.allVarchar()) {
            options.add("all_varchar = true");
        }
        String select = "SELECT * FROM read_csv("
                + literal(source.file().toAbsolutePath().toString());
        if (!options.isEmpty()) {
            select += ", " + String.join(", ", options);
        }
        return select + ")";
    }

    /**
     * Opens a separate direct JDBC connection with the configured credentials and reuses one
     * prepared query per listed table. The first table that has a geometry or geography column
     * reports an ERROR diagnostic and ends the run in phase "configuration"; schema and table
     * names are compared exactly as configured.
     */
    private static void rejectPostgisGeometry(Source source,
            Db2DbSupport.DatabaseConfig database, OperationContext context)
            throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                database.jdbcUrl(), database.user(), database.password());
                PreparedStatement statement = connection.prepareStatement("""
                        SELECT column_name FROM information_schema.columns
                        WHERE table_schema=? AND table_name=?
                          AND udt_name IN ('geometry','geography')
                        """)) {
            for (Table table : source.tables()) {
                statement.setString(1, table.schema());
                statement.setString(2, table.table());
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        context.report(new Diagnostic(DiagnosticSeverity.ERROR,
                                "DUCKDB_GEOMETRY_UNSUPPORTED",
                                "PostGIS geometry/geography sources are not supported",
                                Map.of(), List.of()));
                        throw new DuckDbTaskException("DUCKDB_GEOMETRY_UNSUPPORTED",
                                "PostGIS geometry/geography sources are not supported by DuckDbSqlExecutor; use an explicit SQL conversion with a separately verified SRID contract",
                                "configuration", null);
                    }
                }
            }
        }
    }

    /**
     * CASCADE removes every view and table built under the source aliases together with the
     * GeoPackage scratch schema; detaching then covers both the raw source attachments and the
     * targets, so a persistent database keeps only what the user SQL created.
     */
    private static void cleanupSources(Connection connection, List<Source> sources,
            List<String> attached)
            throws SQLException {
        for (Source source : sources) {
            execute(connection, "DROP SCHEMA IF EXISTS "
                    + identifier(source.alias()) + " CASCADE");
        }
        execute(connection, "DROP SCHEMA IF EXISTS __gretl_export CASCADE");
        for (String alias : attached) {
            execute(connection, "DETACH " + identifier(alias));
        }
    }

    private static void bootstrapTargets(Connection connection, List<Target> targets,
            List<String> attached, OperationContext context) throws Exception {
        for (Target target : targets) {
            Db2DbSupport.DatabaseConfig database = Db2DbSupport.config(
                    context, target.database());
            attachPostgres(connection, target.alias(), database, false);
            attached.add(target.alias());
        }
    }

    /**
     * Splits the JDBC URL into host, port and database and stores them with the credentials in a
     * DuckDB secret named __gretl_<alias>_secret. It then attaches with an empty connection
     * string, so every connection detail comes from that secret. Null user or password become
     * empty text, and the port is an int, so it is written unquoted.
     */
    private static void attachPostgres(Connection connection, String alias,
            Db2DbSupport.DatabaseConfig database, boolean readOnly)
            throws SQLException {
        PostgresParts parts = PostgresParts.parse(database.jdbcUrl());
        String secretAlias = "__gretl_" + alias + "_secret";
        // CREATE OR REPLACE lets a rerun on the same database file reuse the secret name without
        // failing.
        execute(connection, "CREATE OR REPLACE SECRET "
                + identifier(secretAlias)
                + " (TYPE postgres, HOST " + literal(parts.host())
                + ", PORT " + parts.port() + ", DATABASE "
                + literal(parts.database()) + ", USER "
                + literal(nullToEmpty(database.user())) + ", PASSWORD "
                + literal(nullToEmpty(database.password())) + ")");
        String options = "TYPE postgres, SECRET " + identifier(secretAlias)
                + (readOnly ? ", READ_ONLY" : "");
        execute(connection, "ATTACH '' AS " + identifier(alias)
                + " (" + options + ")");
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Skips PostgreSQL exports, which run in a later phase. For each file export it refuses an
     * existing target unless overwrite is set, then creates the parent directory. The temporary
     * file lives in the same directory as the target, which keeps the later move a rename within
     * one directory.
     */
    private static void prepareFileExports(Connection connection,
            List<Export> exports,
            List<PendingExport> pending, OperationContext context)
            throws SQLException, IOException {
        for (Export export : exports) {
            if ("POSTGRES".equals(export.type())) {
                continue;
            }
            Path target = export.file().toAbsolutePath().normalize();
            if (Files.exists(target) && !export.overwrite()) {
                throw new DuckDbTaskException("DUCKDB_EXPORT",
                        msg(context, "task.duckdb.exportExists", target),
                        "export", null);
            }
            Files.createDirectories(target.getParent());
            Path temporary = temporary(target);
            // Registered before the COPY runs, so a COPY that fails after creating the file still
            // has its temporary file deleted by cleanup.
            pending.add(new PendingExport(temporary, target));
            switch (export.type()) {
                case "PARQUET" -> execute(connection,
                        "COPY (" + query(export.query()) + ") TO "
                                + literal(temporary.toString())
                                + " WITH (FORMAT PARQUET)");
                // Header, sheet name and row limit come from the export record; unset values were
                // filled with defaults during validation.
                case "XLSX" -> execute(connection,
                        "COPY (" + query(export.query()) + ") TO "
                                + literal(temporary.toString())
                                + " WITH (FORMAT XLSX, HEADER "
                                + export.header() + ", SHEET "
                                + literal(export.sheet()) + ", SHEET_ROW_LIMIT "
                                + export.sheetRowLimit() + ")");
                case "GPKG" -> exportGpkg(connection, export, temporary);
                default -> throw new IllegalArgumentException(
                        "Unsupported DuckDB export: " + export.type());
            }
        }
    }

    /**
     * Runs PostgreSQL exports in configuration order after the file exports have been committed.
     */
    private static void preparePostgresExports(Connection connection,
            List<Export> exports, OperationContext context)
            throws SQLException {
        for (Export export : exports) {
            if ("POSTGRES".equals(export.type())) {
                exportPostgres(connection, export);
            }
        }
    }

    /**
     * Writes the query into an attached target as "<target>"."<schema>"."<table>"; e.g. target
     * "pg" with table "public.out" gives "pg"."public"."out". Replace drops and recreates from the
     * query, so the table's columns follow the query on each run. Truncate deletes all rows, then
     * inserts. Append only inserts, and both can first create the table when create is set.
     */
    private static void exportPostgres(Connection connection, Export export)
            throws SQLException {
        // exports() already required exactly two identifier parts, so this check repeats that
        // rule.
        String[] parts = export.table().split("\\.");
        if (parts.length != 2) {
            throw new IllegalArgumentException(
                    "PostgreSQL export table must be schema.table: "
                            + export.table());
        }
        String target = identifier(export.target()) + "."
                + identifier(parts[0]) + "." + identifier(parts[1]);
        String select = query(export.query());
        switch (export.mode()) {
            case "replace" -> {
                execute(connection, "DROP TABLE IF EXISTS " + target);
                execute(connection, "CREATE TABLE " + target +
                        " AS " + select);
            }
            case "truncate" -> {
                if (export.create()) {
                    createEmptyTable(connection, target, select);
                }
                execute(connection, "DELETE FROM " + target);
                // SELECT * inserts by column position, so the query's column order must match the
                // existing table.
                execute(connection,
                        "INSERT INTO " + target + " SELECT * FROM (" + select + ")");
            }
            case "append" -> {
                if (export.create()) {
                    createEmptyTable(connection, target, select);
                }
                execute(connection,
                        "INSERT INTO " + target + " SELECT * FROM (" + select + ")");
            }
            default -> throw new IllegalArgumentException(
                    "Unsupported PostgreSQL export mode: " + export.mode());
        }
    }

    /**
     * WHERE 1=0 copies the query's column names and types with no rows; IF NOT EXISTS leaves an
     * existing table and its rows untouched.
     */
    private static void createEmptyTable(Connection connection,
            String target, String select)
            throws SQLException {
        execute(connection, "CREATE TABLE IF NOT EXISTS " + target
                + " AS SELECT * FROM (" + select + ") WHERE 1=0");
    }

    /**
     * Materializes the query into a scratch table named after the layer in schema __gretl_export.
     * It then copies that table through GDAL's GPKG driver with the layer name and an optional
     * SRS, and drops it. The first drop clears a scratch table left over by an earlier run.
     */
    private static void exportGpkg(Connection connection, Export export, Path temporary)
            throws SQLException {
        execute(connection, "CREATE SCHEMA IF NOT EXISTS __gretl_export");
        String table = identifier("__gretl_export") + "."
                + identifier(export.layer());
        execute(connection, "DROP TABLE IF EXISTS " + table);
        execute(connection, "CREATE TABLE " + table + " AS "
                + query(export.query()));
        String options = "FORMAT GDAL, DRIVER 'GPKG', LAYER_NAME "
                + literal(export.layer());
        if (export.srs() != null && !export.srs().isBlank()) {
            options += ", SRS " + literal(export.srs());
        }
        execute(connection, "COPY " + table + " TO "
                + literal(temporary.toString()) + " WITH (" + options + ")");
        execute(connection, "DROP TABLE IF EXISTS " + table);
    }

    /**
     * Moves each temporary file onto its target in order, replacing existing files. An atomic move
     * is tried first, and a plain replacing move is used when the file system reports that atomic
     * moves are unsupported.
     */
    private static void moveExports(List<PendingExport> pending) throws IOException {
        for (PendingExport export : pending) {
            try {
                Files.move(export.temp(), export.target(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(export.temp(), export.target(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes temporary files; for exports already moved the temporary path no longer exists, so
     * deleteIfExists does nothing for them.
     */
    private static void cleanup(List<PendingExport> pending) {
        for (PendingExport export : pending) {
            try {
                Files.deleteIfExists(export.temp());
            } catch (IOException ignored) {
                // Best-effort cleanup; the execution error is more important.
            }
        }
    }

    /**
     * Walks every result of one statement through the JDBC result protocol and returns only
     * counts; rows are read and discarded. E.g. an INSERT of 3 rows gives updateCounts [3] and 0
     * result sets, and a SELECT gives [] and 1.
     */
    private static DuckDbSqlExecutorOperation.DuckDbExecution execute(
            Connection connection, String sql,
            int index) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            boolean hasResult = statement.execute(sql);
            List<Long> updateCounts = new ArrayList<>();
            int resultSets = 0;
            while (true) {
                if (hasResult) {
                    try (ResultSet result = statement.getResultSet()) {
                        if (result != null) {
                            resultSets++;
                            while (result.next()) {
                                // Drain the result set row by row.
                            }
                        }
                    }
                } else {
                    long updateCount = statement.getUpdateCount();
                    // An update count of -1 together with no result set marks the end of all
                    // results.
                    if (updateCount < 0) {
                        break;
                    }
                    updateCounts.add(updateCount);
                }
                hasResult = statement.getMoreResults();
            }
            return new DuckDbSqlExecutorOperation.DuckDbExecution(index, updateCounts, resultSets);
        }
    }

    /**
     * Accepts only a readable file whose name ends in ".sql" in any letter case and whose UTF-8
     * content is not blank. It substitutes the parameters, then splits the script into statements.
     * Parameter errors from Db2DbSupport are rethrown as DUCKDB_PARAMETER in phase "prepare".
     */
    private static List<String> statements(Path file,
            Map<String, String> parameters,
            OperationContext context)
            throws IOException {
        String fileName = file.getFileName().toString().toLowerCase(
                Locale.ROOT);
        if (!Files.isReadable(file) || !fileName.endsWith(".sql")) {
            throw new DuckDbTaskException("DUCKDB_FILE",
                    msg(context, "task.duckdb.file", file), "prepare", null);
        }
        String script = Files.readString(file, StandardCharsets.UTF_8);
        if (script.isBlank()) {
            throw new DuckDbTaskException("DUCKDB_FILE",
                    msg(context, "task.duckdb.file", file), "prepare", null);
        }
        try {
            return Db2DbSupport.split(Db2DbSupport.substitute(
                    script, parameters, context));
        } catch (Db2DbTaskException e) {
            throw new DuckDbTaskException("DUCKDB_PARAMETER",
                    e.getMessage(), "prepare", e);
        }
    }

    /**
     * Turns source maps into records. Type is case-insensitive, the alias must be an identifier
     * unique among sources, and mode must be "view" or "materialize" in any case, with no mode
     * meaning a view. CSV needs a file; its object name defaults to "data" and its delimiter must
     * be exactly one character. GPKG needs a file and a layer, and its object name defaults to the
     * layer. POSTGRES needs a database and a tables list.
     */
    private static List<Source> sources(List<Map<String, Object>> values,
            OperationContext context) {
        List<Source> result = new ArrayList<>();
        Set<String> aliases = new LinkedHashSet<>();
        for (Map<String, Object> value : values) {
            String type = text(value, "type", context).toUpperCase(
                    Locale.ROOT);
            String alias = identifier(value, "alias", context);
            if (!aliases.add(alias)) {
                throw new DuckDbTaskException("DUCKDB_SOURCE",
                        msg(context, "task.duckdb.duplicateAlias",
                                alias),
                        "configuration", null);
            }
            String mode = optionalText(value, "mode");
            if (mode != null && !mode.equalsIgnoreCase("view")
                    && !mode.equalsIgnoreCase("materialize")) {
                throw new DuckDbTaskException("DUCKDB_SOURCE",
                        msg(context, "task.duckdb.mode", mode),
                        "configuration", null);
            }
            // A missing mode compares false here, so it selects a view.
            boolean materialize = "materialize".equalsIgnoreCase(mode);
            switch (type) {
                case "CSV" -> {
                    Path file = requiredPath(value, "file", context);
                    String objectName = optionalText(value, "table");
                    if (objectName == null || objectName.isBlank()) {
                        objectName = "data";
                    }
                    identifier(objectName, context);
                    Boolean header = optionalBoolean(value, "header", context);
                    String delimiter = optionalText(value, "delimiter");
                    if (delimiter != null && delimiter.length() != 1) {
                        throw new DuckDbTaskException("DUCKDB_SOURCE",
                                msg(context, "task.duckdb.delimiter"),
                                "configuration", null);
                    }
                    // allVarchar is off unless given as Boolean true.
                    boolean allVarchar = Boolean.TRUE.equals(
                            optionalBoolean(value, "allVarchar", context));
                    result.add(new Source(type, alias, file, objectName,
                            objectName, materialize, header, delimiter,
                            allVarchar, null, List.of()));
                }
                case "GPKG" -> {
                    Path file = requiredPath(value, "file", context);
                    String layer = optionalText(value, "layer");
                    if (layer == null || layer.isBlank()) {
                        throw new DuckDbTaskException("DUCKDB_SOURCE",
                                msg(context, "task.duckdb.gpkgLayer"),
                                "configuration", null);
                    }
                    String objectName = optionalText(value, "table");
                    if (objectName == null || objectName.isBlank()) {
                        objectName = layer;
                    }
                    identifier(objectName, context);
                    result.add(new Source(type, alias, file, objectName, layer,
                            materialize, null, null, false, null, List.of()));
                }
                case "POSTGRES" -> {
                    String database = text(value, "database", context);
                    // A missing or non-list "tables" value is rejected inside tables().
                    List<Table> tables = tables(value.get("tables"), context);
                    result.add(new Source(type, alias, null, null, null,
                            materialize, null, null, false, database, tables));
                }
                default -> throw new DuckDbTaskException("DUCKDB_SOURCE",
                        msg(context, "task.duckdb.sourceType",
                                type),
                        "configuration", null);
            }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Checks a PostgreSQL source's tables list. It must be iterable and non-empty, each entry a
     * map with only the keys table, alias and mode. The table must read "schema.table" with two
     * identifier parts; e.g. "public.roads" gives schema public, table roads and, without an
     * alias, alias roads.
     */
    private static List<Table> tables(Object value, OperationContext context) {
        if (!(value instanceof Iterable<?> iterable)) {
            throw new DuckDbTaskException("DUCKDB_SOURCE",
                    msg(context, "task.duckdb.tables"), "configuration", null);
        }
        List<Table> result = new ArrayList<>();
        for (Object rawTable : iterable) {
            if (!(rawTable instanceof Map<?, ?> rawMap)) {
                throw new DuckDbTaskException("DUCKDB_SOURCE",
                        msg(context, "task.duckdb.tables"), "configuration", null);
            }
            Set<String> allowed = Set.of("table", "alias", "mode");
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // Any other key, even a misspelled one, fails the whole configuration rather than
                // being ignored.
                if (!allowed.contains(key)) {
                    throw new DuckDbTaskException("DUCKDB_SOURCE",
                            msg(context, "task.duckdb.tableField", key), "configuration", null);
                }
                map.put(key, entry.getValue());
            }
            String table = text(map, "table", context);
            String[] parts = table.split("\\.");
            if (parts.length != 2
                    || !IDENTIFIER.matcher(parts[0]).matches()
                    || !IDENTIFIER.matcher(parts[1]).matches()) {
                throw new DuckDbTaskException("DUCKDB_SOURCE",
                        msg(context, "task.duckdb.qualifiedTable", table), "configuration", null);
            }
            String alias = optionalText(map, "alias");
            if (alias == null || alias.isBlank()) {
                alias = parts[1];
            }
            identifier(alias, context);
            String mode = optionalText(map, "mode");
            if (mode != null && !mode.equalsIgnoreCase("view")
                    && !mode.equalsIgnoreCase("materialize")) {
                throw new DuckDbTaskException("DUCKDB_SOURCE",
                        msg(context, "task.duckdb.mode", mode),
                        "configuration", null);
            }
            result.add(new Table(parts[0], parts[1], alias,
                    "materialize".equalsIgnoreCase(mode)));
        }
        // An empty list is rejected with the same message as a malformed one.
        if (result.isEmpty()) {
            throw new DuckDbTaskException("DUCKDB_SOURCE",
                    msg(context, "task.duckdb.tables"), "configuration", null);
        }
        return List.copyOf(result);
    }

    /**
     * Only POSTGRES targets are accepted; each needs an identifier alias unique among targets and
     * a database name.
     */
    private static List<Target> targets(List<Map<String, Object>> values, OperationContext context) {
        List<Target> result = new ArrayList<>();
        Set<String> aliases = new LinkedHashSet<>();
        for (Map<String, Object> value : values) {
            String type = text(value, "type", context).toUpperCase(Locale.ROOT);
            if (!"POSTGRES".equals(type)) {
                throw new DuckDbTaskException("DUCKDB_TARGET", msg(context, "task.duckdb.targetType", type), "configuration", null);
            }
            String alias = identifier(value, "alias", context);
            if (!aliases.add(alias)) {
                throw new DuckDbTaskException("DUCKDB_TARGET", msg(context, "task.duckdb.duplicateAlias", alias), "configuration", null);
            }
            result.add(new Target(type, alias, text(value, "database", context)));
        }
        return List.copyOf(result);
    }

    /**
     * Turns export maps into records. The name must be a unique identifier, the query is required,
     * and overwrite is off unless given as Boolean true. Fields a type does not use are filled
     * with fixed values so that one record shape covers all four types.
     */
    private static List<Export> exports(List<Map<String, Object>> values, OperationContext context) {
        List<Export> result = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> value : values) {
            String type = text(value, "type", context).toUpperCase(Locale.ROOT);
            String name = identifier(value, "name", context);
            if (!names.add(name)) {
                throw new DuckDbTaskException("DUCKDB_EXPORT", msg(context, "task.duckdb.duplicateExport", name), "configuration", null);
            }
            String query = text(value, "query", context);
            boolean overwrite = Boolean.TRUE.equals(optionalBoolean(value, "overwrite", context));
            switch (type) {
                case "PARQUET" -> result.add(new Export(type, name, query, requiredPath(value, "file", context), name, null,
                        "Sheet1", true, 1_048_576, overwrite, null, null, null, false));
                case "XLSX" -> {
                    String sheet = optionalText(value, "sheet");
                    if (sheet == null || sheet.isBlank()) {
                        sheet = "Sheet1";
                    }
                    Boolean header = optionalBoolean(value, "header", context);
                    // Must be a positive number when given; 1_048_576 is also Excel's per-sheet
                    // row maximum.
                    int rowLimit = optionalInteger(value, "sheetRowLimit", 1_048_576, context);
                    result.add(new Export(type, name, query, requiredPath(value, "file", context), name, null,
                            sheet, header == null || header, rowLimit, overwrite, null, null, null, false));
                }
                case "GPKG" -> {
                    String layer = optionalText(value, "layer");
                    if (layer == null || layer.isBlank()) {
                        // The layer name falls back to the export name and must be an identifier,
                        // since it is quoted as the scratch table name.
                        layer = name;
                    }
                    identifier(layer, context);
                    String srs = optionalText(value, "srs");
                    result.add(new Export(type, name, query, requiredPath(value, "file", context), layer, srs,
                            "Sheet1", true, 1_048_576, overwrite, null, null, null, false));
                }
                case "POSTGRES" -> {
                    String target = identifier(value, "target", context);
                    String table = text(value, "table", context);
                    String[] parts = table.split("\\.");
                    if (parts.length != 2
                            || !IDENTIFIER.matcher(parts[0]).matches()
                            || !IDENTIFIER.matcher(parts[1]).matches()) {
                        throw new DuckDbTaskException("DUCKDB_EXPORT", msg(context, "task.duckdb.qualifiedTable", table), "configuration", null);
                    }
                    String mode = optionalText(value, "mode");
                    // Mode defaults to append and is lower-cased before the allowed-values check,
                    // so "REPLACE" is accepted.
                    if (mode == null || mode.isBlank()) {
                        mode = "append";
                    }
                    mode = mode.toLowerCase(Locale.ROOT);
                    if (!Set.of("append", "truncate", "replace").contains(mode)) {
                        throw new DuckDbTaskException(
                                "DUCKDB_EXPORT",
                                msg(context, "task.duckdb.writeMode", mode),
                                "configuration", null);
                    }
                    boolean create = Boolean.TRUE.equals(
                            optionalBoolean(value, "create", context));
                    // Replace always drops and recreates the table, so it is allowed only with
                    // create enabled.
                    if ("replace".equals(mode) && !create) {
                        throw new DuckDbTaskException("DUCKDB_EXPORT", msg(context, "task.duckdb.replaceCreate"), "configuration", null);
                    }
                    result.add(new Export(type, name, query, null, null, null,
                            "Sheet1", true, 1_048_576, overwrite,
                            target, table, mode, create));
                }
                default -> throw new DuckDbTaskException("DUCKDB_EXPORT", msg(context, "task.duckdb.exportType", type), "configuration", null);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Trims and strips trailing semicolons repeatedly so the query can be embedded in COPY (...)
     * or a subquery; e.g. " SELECT 1 ; ; " becomes "SELECT 1".
     */
    private static String query(String value) {
        String query = value.trim();
        while (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).trim();
        }
        return query;
    }

    /**
     * Builds a hidden sibling name that keeps the original extension last; e.g. "out.parquet"
     * becomes ".out.parquet.<uuid>.tmp.parquet", and "data" with no dot becomes
     * ".data.<uuid>.tmp".
     */
    private static Path temporary(Path target) throws IOException {
        String name = target.getFileName().toString();
        int separator = name.lastIndexOf('.');
        String extension = separator < 0 ? "" : name.substring(separator);
        return target.getParent().resolve(
                "." + name + "." + UUID.randomUUID() + ".tmp" + extension);
    }

    private static void dropObject(Connection connection, String target)
            throws SQLException {
        execute(connection, "DROP VIEW IF EXISTS " + target);
        execute(connection, "DROP TABLE IF EXISTS " + target);
    }

    /**
     * Runs SQL whose results are not needed; unlike the indexed overload it does not walk the
     * results.
     */
    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // Preserve the original transaction failure.
        }
    }

    /**
     * Validates, then double-quotes a name for SQL. Null or non-matching input throws
     * IllegalArgumentException, which execute wraps as DUCKDB_EXECUTION.
     */
    private static String identifier(String raw) {
        if (raw == null || !IDENTIFIER.matcher(raw).matches()) {
            throw new IllegalArgumentException("Invalid DuckDB identifier: " + raw);
        }
        return '"' + raw.replace("\"", "\"\"") + '"';
    }

    /**
     * Reads a required field that must be an identifier and returns it unquoted; quoting happens
     * later when SQL is built.
     */
    private static String identifier(Map<String, Object> value, String key, OperationContext context) {
        String result = text(value, key, context);
        if (!IDENTIFIER.matcher(result).matches()) {
            throw new DuckDbTaskException("DUCKDB_CONFIG", msg(context, "task.duckdb.identifier", result), "configuration", null);
        }
        return result;
    }

    /**
     * Checks an already read value only; a mismatch is a DUCKDB_CONFIG error.
     */
    private static void identifier(String value, OperationContext context) {
        if (!IDENTIFIER.matcher(value).matches()) {
            throw new DuckDbTaskException("DUCKDB_CONFIG", msg(context, "task.duckdb.identifier", value), "configuration", null);
        }
    }

    /**
     * A required non-blank text field, returned untrimmed. A non-text value such as a number is
     * reported as missing.
     */
    private static String text(Map<String, Object> value, String key, OperationContext context) {
        Object raw = value.get(key);
        if (raw instanceof CharSequence text && !text.toString().isBlank()) {
            return text.toString();
        }
        throw new DuckDbTaskException("DUCKDB_CONFIG", msg(context, "task.duckdb.fieldMissing", key),
                "configuration", null);
    }

    /**
     * An absent key gives null, but a blank or non-text value throws IllegalArgumentException
     * rather than a DuckDbTaskException.
     */
    private static String optionalText(Map<String, Object> value, String key) {
        Object raw = value.get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof CharSequence text && !text.toString().isBlank()) {
            return text.toString();
        }
        throw new IllegalArgumentException(key + " must be non-blank text");
    }

    /**
     * Accepts a Path or text and returns it absolute and normalized, so relative paths resolve
     * against the process working directory.
     */
    private static Path path(Map<String, Object> value, String key) {
        Object raw = value.get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof Path path) {
            return path.toAbsolutePath().normalize();
        }
        if (raw instanceof CharSequence text) {
            return Path.of(text.toString()).toAbsolutePath().normalize();
        }
        throw new IllegalArgumentException(key + " must be a path");
    }

    /**
     * Only real Boolean values count; the text "true" is rejected.
     */
    private static Boolean optionalBoolean(Map<String, Object> value, String key,
            OperationContext context) {
        Object raw = value.get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof Boolean result) {
            return result;
        }
        throw new DuckDbTaskException("DUCKDB_CONFIG", msg(context, "task.duckdb.boolean", key),
                "configuration", null);
    }

    /**
     * Any Number is truncated with intValue and must then be positive; e.g. 2.9 gives 2, while 0
     * or -5 is rejected.
     */
    private static int optionalInteger(Map<String, Object> value, String key, int fallback,
            OperationContext context) {
        Object raw = value.get(key);
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            int result = number.intValue();
            if (result > 0) {
                return result;
            }
        }
        throw new DuckDbTaskException("DUCKDB_CONFIG", msg(context, "task.duckdb.integer", key),
                "configuration", null);
    }

    /**
     * Quotes text as a SQL string literal by doubling single quotes; e.g. it's becomes 'it''s'.
     */
    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Formats a message key for the context's locale.
     */
    private static String msg(OperationContext context, String key, Object... arguments) {
        return Messages.format(context.locale(), key, arguments);
    }

    /**
     * Logs at WARN with the exception's phase as an attribute and the exception attached.
     */
    private static void logFailure(OperationContext context, DuckDbTaskException exception) {
        context.log().log(LogLevel.WARN, "gretl.duckdb.failed",
                msg(context, "task.duckdb.failed"),
                Map.of("duckdb.phase", exception.phase()), exception);
    }

    /**
     * A missing key is a DUCKDB_CONFIG error; a value of the wrong type still throws
     * IllegalArgumentException from path().
     */
    private static Path requiredPath(Map<String, Object> value, String key,
            OperationContext context) {
        Path result = path(value, key);
        if (result == null) {
            throw new DuckDbTaskException("DUCKDB_CONFIG", msg(context, "task.duckdb.fieldMissing", key),
                    "configuration", null);
        }
        return result;
    }

    /**
     * Schema and table name the PostgreSQL table; alias names the DuckDB object built over it.
     */
    private record Table(String schema, String table, String alias,
            boolean materialize) {
    }

    /**
     * One shape for all source types: file, table and layer are used by CSV and GPKG, and database
     * and tables only by POSTGRES.
     */
    private record Source(String type, String alias, Path file,
            String table, String layer, boolean materialize,
            Boolean header, String delimiter, boolean allVarchar,
            String database, List<Table> tables) {
        /**
         * PostgreSQL sources load spatial as well as postgres.
         */
        List<String> extensions() {
            return switch (type) {
                case "CSV" -> List.of();
                case "GPKG" -> List.of("spatial");
                case "POSTGRES" -> List.of("postgres", "spatial");
                default -> List.of();
            };
        }
    }

    private record Target(String type, String alias, String database) {
        List<String> extensions() {
            return List.of("postgres");
        }
    }

    /**
     * Holds validated settings for any export type; type is upper-case, and mode is lower-case and
     * set only for POSTGRES.
     */
    private record Export(String type, String name, String query, Path file,
            String layer, String srs, String sheet, boolean header,
            int sheetRowLimit,
            boolean overwrite, String target, String table, String mode,
            boolean create) {
        List<String> extensions() {
            return switch (type) {
                case "GPKG" -> List.of("spatial");
                case "XLSX" -> List.of("excel");
                case "POSTGRES" -> List.of("postgres");
                default -> List.of();
            };
        }
    }

    /**
     * Pairs a written temporary file with the path it is moved to.
     */
    private record PendingExport(Path temp, Path target) {
    }

    private record PostgresParts(String host, int port, String database) {
        static PostgresParts parse(String jdbcUrl) {
            String prefix = "jdbc:postgresql://";
            if (jdbcUrl == null || !jdbcUrl.startsWith(prefix)) {
                throw new IllegalArgumentException(
                        "Only jdbc:postgresql:// URLs are supported: " + jdbcUrl);
            }
            String value = jdbcUrl.substring(prefix.length());
            // URL parameters are dropped; only host, port and database reach the secret.
            int parameters = value.indexOf('?');
            if (parameters >= 0) {
                value = value.substring(0, parameters);
            }
            int slash = value.indexOf('/');
            // A slash at index 0 means an empty host and a trailing slash an empty database, and
            // both are rejected.
            if (slash <= 0 || slash == value.length() - 1) {
                throw new IllegalArgumentException(
                        "PostgreSQL URL must contain host and database: "
                                + jdbcUrl);
            }
            String authority = value.substring(0, slash);
            String database = value.substring(slash + 1);
            String host = authority;
            int port = 5432;
            // The last colon is used, and a non-numeric port fails in Integer.parseInt.
            int colon = authority.lastIndexOf(':');
            if (colon > 0) {
                host = authority.substring(0, colon);
                port = Integer.parseInt(authority.substring(colon + 1));
            }
            return new PostgresParts(host, port, database);
        }
    }
}
