/*
 * Integration tests of the DuckDbSqlExecutor operation, run by symbol through Tasks.run with empty
 * config. They cover a CSV source with parameter sets and a Parquet export, rejected
 * configurations, failed exports and what they leave on disk, a spatial extension that cannot
 * load, and a builder that refuses two database choices. Results are read back through a separate
 * DuckDB JDBC connection.
 */
package ch.so.agi.gretl.tasks.database;

import static ch.so.agi.gretl.tasks.database.Tasks.file;
import static ch.so.agi.gretl.tasks.database.Tasks.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tasks.database.DuckDbSqlExecutorOperation.DuckDbBuilder;
import ch.so.agi.gretl.tasks.database.Tasks.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DuckDbSqlExecutorTest {
    @TempDir
    Path dir;

    @Test
    void readsCsvRunsFilesPerParameterSetAndExportsParquet() throws Exception {
        // A header row plus three rows split by ;, matched by the source's delimiter; two of the
        // rows fall in 2025.
        Path csv = file(dir, "colors.csv", "id;name;year\n1;red;2024\n2;green;2025\n3;blue;2025\n");
        // CREATE TABLE IF NOT EXISTS lets the file run again for the second parameter set; the CSV
        // registered under alias input is queried as input.data.
        Path sqlFile = file(dir, "count.sql", """
                CREATE TABLE IF NOT EXISTS counts (year integer, colors bigint);
                INSERT INTO counts SELECT ${year}, count(*) FROM input.data WHERE year = ${year};""");
        // The out directory is never created by the test, yet the run succeeds, so the export
        // creates it.
        Path parquet = dir.resolve("out/counts.parquet");
        Run run = run(dir, "DuckDbSqlExecutor", "{}", """
                {"inMemory": true, "sqlFiles": ["%s"], "sqlParameterSets": [{"year": 2024}, {"year": 2025}],
                 "sources": [{"type": "csv", "alias": "input", "file": "%s", "delimiter": ";"}],
                 "exports": [{"type": "parquet", "name": "counts", "query": "SELECT * FROM counts ORDER BY year",
                  "file": "%s"}]}""".formatted(sqlFile, csv, parquet));
        assertEquals(0, run.exitCode(), run.err());
        // Four executions: the file's two statements for each of the two parameter sets.
        assertTrue(run.out().contains("executionCount: 4"), run.out());
        // One color in 2024 and two in 2025, read from the Parquet file by an in-memory DuckDB.
        assertEquals(List.of("2024|1", "2025|2"), duckDbRows("jdbc:duckdb:", "SELECT * FROM '" + parquet + "'"));
    }

    @Test
    void configurationErrorsFailBeforeRunning() throws Exception {
        Path sqlFile = file(dir, "select.sql", "SELECT 1");
        // Each JSON fragment is spliced into the task and mapped to the expected error: a repeated
        // alias, a name with a hyphen, an unknown source type shown upper-cased, replace mode
        // without create, and an unsupported export type.
        Map<String, String> errors = Map.of(
                "\"sources\": [{\"type\": \"csv\", \"alias\": \"a\", \"file\": \"a.csv\"}, {\"type\": \"csv\", \"alias\": \"a\", \"file\": \"b.csv\"}]",
                "DUCKDB_SOURCE: Alias a is used twice",
                "\"sources\": [{\"type\": \"csv\", \"alias\": \"bad-name\", \"file\": \"a.csv\"}]", "DUCKDB_CONFIG: Name bad-name",
                "\"sources\": [{\"type\": \"json\", \"alias\": \"a\", \"file\": \"a.json\"}]", "DUCKDB_SOURCE: Unknown source type JSON",
                "\"exports\": [{\"type\": \"postgres\", \"name\": \"e\", \"query\": \"SELECT 1\", \"target\": \"pg\", \"table\": \"public.t\", \"mode\": \"replace\"}]",
                "DUCKDB_EXPORT: Mode replace needs create",
                "\"exports\": [{\"type\": \"csv\", \"name\": \"e\", \"query\": \"SELECT 1\", \"file\": \"e.csv\"}]",
                "DUCKDB_EXPORT: Unknown export type CSV");
        for (Map.Entry<String, String> error : errors.entrySet()) {
            // select.sql holds SELECT 1, so only the spliced sources or exports can fail.
            Run run = run(dir, "DuckDbSqlExecutor", "{}",
                    "{\"inMemory\": true, \"sqlFiles\": [\"%s\"], %s}".formatted(sqlFile, error.getKey()));
            assertEquals(1, run.exitCode());
            assertTrue(run.err().contains(error.getValue()), run.err());
        }
    }

    @Test
    void existingExportWithoutOverwriteFailsAndStays() throws Exception {
        Path sqlFile = file(dir, "select.sql", "SELECT 1");
        // old.parquet holds the plain text old and already sits at the export path.
        Path parquet = file(dir, "old.parquet", "old");
        Run run = run(dir, "DuckDbSqlExecutor", "{}", """
                {"inMemory": true, "sqlFiles": ["%s"],
                 "exports": [{"type": "parquet", "name": "old", "query": "SELECT 1", "file": "%s"}]}"""
                .formatted(sqlFile, parquet));
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("DUCKDB_EXPORT: "), run.err());
        // Without overwrite the export fails and the existing file keeps its content.
        assertEquals("old", Files.readString(parquet));
    }

    @Test
    void failedExportLeavesNoFileButKeepsCommittedWork() throws Exception {
        // The SQL file creates table kept in a database file, which outlives the run.
        Path sqlFile = file(dir, "work.sql", "CREATE TABLE kept AS SELECT 42 AS answer");
        Path database = dir.resolve("work.duckdb");
        // The first export's temp file is written before the second export fails.
        Run run = run(dir, "DuckDbSqlExecutor", "{}", """
                {"database": "%s", "sqlFiles": ["%s"], "exports": [
                 {"type": "parquet", "name": "written", "query": "SELECT * FROM kept", "file": "%s"},
                 {"type": "parquet", "name": "broken", "query": "SELECT * FROM missing", "file": "%s"}]}"""
                .formatted(database, sqlFile, dir.resolve("written.parquet"), dir.resolve("broken.parquet")));
        assertEquals(1, run.exitCode());
        // The second export's query reads a missing table and fails with DUCKDB_EXECUTION.
        assertTrue(run.err().contains("DUCKDB_EXECUTION: "), run.err());
        try (Stream<Path> files = Files.list(dir)) {
            // No path containing parquet remains, so the first export's temp and target files are
            // both gone.
            assertTrue(files.noneMatch(path -> path.toString().contains("parquet")));
        }
        // Table kept is still in the database file, so the SQL file's work survived the failed
        // export.
        assertEquals(List.of("42"), duckDbRows("jdbc:duckdb:" + database, "SELECT answer FROM kept"));
    }

    @Test
    void geoPackageSourceFailsWhenTheSpatialExtensionCannotBeLoaded() throws Exception {
        Path sqlFile = file(dir, "select.sql", "SELECT 1");
        Path extensions = Files.createDirectory(dir.resolve("extensions"));
        // An empty directory becomes duckdb.extensionDirectory, and the gpkg source then fails on
        // the spatial extension.
        System.setProperty("duckdb.extensionDirectory", extensions.toString());
        try {
            Run run = run(dir, "DuckDbSqlExecutor", "{}", """
                    {"inMemory": true, "sqlFiles": ["%s"],
                     "sources": [{"type": "gpkg", "alias": "geo", "file": "%s", "layer": "parcels"}]}"""
                    .formatted(sqlFile, dir.resolve("parcels.gpkg")));
            assertEquals(1, run.exitCode());
            assertTrue(run.err().contains("DUCKDB_EXTENSION: DuckDB extension spatial"), run.err());
        } finally {
            // The system property is JVM-wide, so clearing it keeps later tests on the default
            // extension directory.
            System.clearProperty("duckdb.extensionDirectory");
        }
    }

    @Test
    void fileDatabaseAndInMemoryTogetherAreRefused() {
        // build refuses a database file together with inMemory; select.sql never exists, so the
        // refusal comes before any file is read.
        DuckDbBuilder builder = new DuckDbBuilder().setDatabase(dir.resolve("work.duckdb")).setInMemory(true)
                .setSqlFiles(List.of(dir.resolve("select.sql")));
        assertThrows(IllegalArgumentException.class, builder::build);
    }

    private static List<String> duckDbRows(String jdbcUrl, String query) throws SQLException {
        // try-with-resources closes the connection once Tasks.rows has read the result.
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            return Tasks.rows(connection, query);
        }
    }
}
