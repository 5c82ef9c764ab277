/*
 * Integration tests of the Db2Db operation against a PostgreSQL database with PostGIS, reached
 * through the Tasks helpers. Most tests write SQL files into the temp directory, run the operation
 * by symbol with a JSON task and check the exit code, output lines, error text and the rows left
 * in the tables. Two tests call Db2DbHandler directly with a ControlledContext to drive the budget
 * and the cancellation check.
 */
package ch.so.agi.gretl.tasks.database;

import static ch.so.agi.gretl.tasks.database.Tasks.code;
import static ch.so.agi.gretl.tasks.database.Tasks.config;
import static ch.so.agi.gretl.tasks.database.Tasks.file;
import static ch.so.agi.gretl.tasks.database.Tasks.rows;
import static ch.so.agi.gretl.tasks.database.Tasks.run;
import static ch.so.agi.gretl.tasks.database.Tasks.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.TaskContext;
import ch.so.agi.gretl.runtime.api.Diagnostic;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.tasks.database.Db2DbOperation.Db2DbBuilder;
import ch.so.agi.gretl.tasks.database.Db2DbOperation.Db2DbRequest;
import ch.so.agi.gretl.tasks.database.Db2DbOperation.Db2DbTransfer;
import ch.so.agi.gretl.tasks.database.Tasks.Run;

import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Db2DbTest {
    @TempDir
    Path dir;

    @Test
    void copiesSelectedRowsBetweenTwoAliases() throws Exception {
        // db_target starts with a stale row 9 that deleteAllRows must remove before the copy.
        sql("DROP TABLE IF EXISTS db_source, db_target",
                "CREATE TABLE db_source (id integer, name text, year integer)",
                "INSERT INTO db_source VALUES (1, 'a', 2024), (2, 'b', 2025), (3, 'c', 2025)",
                "CREATE TABLE db_target (id integer, name text)", "INSERT INTO db_target VALUES (9, 'stale')");
        // ${year} is replaced from sqlParameters, so only the two rows of 2025 are selected.
        Path select = file(dir, "select.sql", "SELECT id, name FROM db_source WHERE year = ${year}");
        Run run = run(dir, "Db2Db", config("source", "target"), """
                {"sourceDatabase": "source", "targetDatabase": "target", "sqlParameters": {"year": 2025},
                 "transfers": [{"sqlFile": "%s", "targetTable": "db_target", "deleteAllRows": true}]}"""
                .formatted(select));
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("transferredRows: 2"), run.out());
        // Rows come back as values joined by |; only 2 and 3 remain, so row 9 was deleted.
        assertEquals(List.of("2|b", "3|c"), rows("SELECT * FROM db_target ORDER BY id"));
    }

    @Test
    void writesWktIntoPostgisColumnWithSrid() throws Exception {
        sql("DROP TABLE IF EXISTS db_wkt, db_geometry", "CREATE TABLE db_wkt (id integer, wkt text)",
                "INSERT INTO db_wkt VALUES (1, 'POINT(2600000 1200000)')",
                "CREATE TABLE db_geometry (id integer, geom geometry(Point, 2056))");
        // A SET search_path statement may precede the one select; the text column is aliased geom
        // to match the target column.
        Path select = file(dir, "select.sql", "SET search_path TO public; SELECT id, wkt AS geom FROM db_wkt");
        // geom:wkt:2056 names the column, its input format and the SRID that the stored geometry
        // ends up with.
        Run run = run(dir, "Db2Db", config("source", "target"), """
                {"sourceDatabase": "source", "targetDatabase": "target",
                 "transfers": [{"sqlFile": "%s", "targetTable": "db_geometry", "geometryColumns": ["geom:wkt:2056"]}]}"""
                .formatted(select));
        assertEquals(0, run.exitCode(), run.err());
        assertEquals(List.of("1|POINT(2600000 1200000)|2056"),
                rows("SELECT id, ST_AsText(geom), ST_SRID(geom) FROM db_geometry"));
    }

    @Test
    void oneAliasSharesOneConnectionThatSeesItsEarlierTransfer() throws Exception {
        // Both aliases are pg and db_second starts empty, so db_third gets 1 and 2 only if the
        // second select sees the rows the first transfer just wrote in the same run.
        sql("DROP TABLE IF EXISTS db_first, db_second, db_third", "CREATE TABLE db_first (id integer)",
                "INSERT INTO db_first VALUES (1), (2)", "CREATE TABLE db_second (id integer)",
                "CREATE TABLE db_third (id integer)");
        Path first = file(dir, "first.sql", "SELECT id FROM db_first");
        Path second = file(dir, "second.sql", "SELECT id FROM db_second");
        Run run = run(dir, "Db2Db", config("pg"), """
                {"sourceDatabase": "pg", "targetDatabase": "pg", "transfers": [
                 {"sqlFile": "%s", "targetTable": "db_second"}, {"sqlFile": "%s", "targetTable": "db_third"}]}"""
                .formatted(first, second));
        assertEquals(0, run.exitCode(), run.err());
        assertEquals(List.of("1", "2"), rows("SELECT id FROM db_third ORDER BY id"));
    }

    @Test
    void missingTargetColumnFailsAndRollsBackTheTarget() throws Exception {
        // db_kept holds 7, and source and target are different aliases here.
        sql("DROP TABLE IF EXISTS db_kept", "CREATE TABLE db_kept (id integer)", "INSERT INTO db_kept VALUES (7)");
        Path first = file(dir, "first.sql", "SELECT 1 AS id");
        Path second = file(dir, "second.sql", "SELECT 2 AS id, 'x' AS extra");
        // The first transfer empties db_kept and inserts 1; the second fails because the target
        // has no column extra.
        Run run = run(dir, "Db2Db", config("source", "target"), """
                {"sourceDatabase": "source", "targetDatabase": "target", "transfers": [
                 {"sqlFile": "%s", "targetTable": "db_kept", "deleteAllRows": true},
                 {"sqlFile": "%s", "targetTable": "db_kept"}]}""".formatted(first, second));
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("DB_COLUMN: Result column extra"), run.err());
        // Only 7 remains, so the first transfer's delete and insert were rolled back along with
        // the failure.
        assertEquals(List.of("7"), rows("SELECT id FROM db_kept"));
    }

    @Test
    void sqlFileNeedsOneSelectAfterAnOptionalSearchPath() throws Exception {
        // File text mapped to the expected message: a leading UPDATE is refused, and so are two
        // selects after the search_path.
        Map<String, String> files = Map.of("UPDATE db_kept SET id = 1; SELECT 1 AS id", "must start with SET search_path",
                "SET search_path TO public; SELECT 1 AS id; SELECT 2 AS id", "must hold one select");
        for (Map.Entry<String, String> file : files.entrySet()) {
            // Each round rewrites select.sql with the next text.
            Path select = file(dir, "select.sql", file.getKey());
            Run run = run(dir, "Db2Db", config("pg"), """
                    {"sourceDatabase": "pg", "targetDatabase": "pg",
                     "transfers": [{"sqlFile": "%s", "targetTable": "db_kept"}]}""".formatted(select));
            assertEquals(1, run.exitCode());
            assertTrue(run.err().contains("DB_SQL: ") && run.err().contains(file.getValue()), run.err());
        }
    }

    @Test
    void parameterSetsRunEveryTransferOncePerSetInOrder() throws Exception {
        // seq serial records insertion order, which the final query sorts by.
        sql("DROP TABLE IF EXISTS db_sets", "CREATE TABLE db_sets (seq serial, year integer, transfer text)");
        Path first = file(dir, "first.sql", "SELECT ${year} AS year, 'first' AS transfer");
        Path second = file(dir, "second.sql", "SELECT ${year} AS year, 'second' AS transfer");
        Run run = run(dir, "Db2Db", config("pg"), """
                {"sourceDatabase": "pg", "targetDatabase": "pg", "sqlParameterSets": [{"year": 2024}, {"year": 2025}],
                 "transfers": [{"sqlFile": "%s", "targetTable": "db_sets"}, {"sqlFile": "%s", "targetTable": "db_sets"}]}"""
                .formatted(first, second));
        assertEquals(0, run.exitCode(), run.err());
        // Two parameter sets times two transfers give four executions.
        assertTrue(run.out().contains("executionCount: 4"), run.out());
        // Each set runs all transfers in order before the next set starts.
        assertEquals(List.of("2024|first", "2024|second", "2025|first", "2025|second"),
                rows("SELECT year, transfer FROM db_sets ORDER BY seq"));
    }

    @Test
    void budgetSetsAQueryTimeout() throws Exception {
        sql("DROP TABLE IF EXISTS db_sleep", "CREATE TABLE db_sleep (id integer)");
        // pg_sleep(5) keeps the select running well past the one-second budget.
        Path select = file(dir, "select.sql", "SELECT 1 AS id FROM pg_sleep(5)");
        // Integer.MAX_VALUE keeps the cancellation check from firing.
        OperationContext context = new ControlledContext(Optional.of(Duration.ofSeconds(1)), Integer.MAX_VALUE);
        Db2DbTaskException error = assertThrows(Db2DbTaskException.class,
                () -> new Db2DbOperation.Db2DbHandler().execute(request(select, "db_sleep"), context));
        // 57014 is PostgreSQL's query_canceled state, so a statement timeout stopped the query.
        assertEquals("57014", ((SQLException) error.getCause()).getSQLState());
    }

    @Test
    void cancellationStopsTheCopyAndRollsBack() throws Exception {
        sql("DROP TABLE IF EXISTS db_cancelled", "CREATE TABLE db_cancelled (id integer)",
                "INSERT INTO db_cancelled VALUES (7)");
        // generate_series yields three rows, 1 to 3.
        Path select = file(dir, "select.sql", "SELECT generate_series(1, 3) AS id");
        // The first check runs before the transfer, the next ones before each row.
        OperationContext context = new ControlledContext(Optional.empty(), 3);
        // With cancelledCheck 3 the counter reaches 1 before the transfer, 2 before the first row
        // and 3 before the second row, where it throws.
        assertThrows(TaskCancelledException.class,
                () -> new Db2DbOperation.Db2DbHandler().execute(request(select, "db_cancelled"), context));
        // The table still holds just 7, so nothing the cancelled copy did is kept.
        assertEquals(List.of("7"), rows("SELECT id FROM db_cancelled"));
    }

    /**
     * One transfer from the given file into the given table, with pg as both source and target
     * database.
     */
    private static Db2DbRequest request(Path select, String targetTable) {
        return new Db2DbBuilder().setSourceDatabase("pg").setTargetDatabase("pg")
                .setTransfers(List.of(new Db2DbTransfer(select, targetTable, true, List.of()))).build();
    }

    /** The start's context, with a budget and with cancellation requested at the given check. */
    private static final class ControlledContext implements OperationContext {
        /**
         * Everything but cancellation and budget is delegated to this TaskContext built by
         * Tasks.context.
         */
        private final TaskContext start = Tasks.context(Map.of());
        private final Optional<Duration> remaining;
        private final int cancelledCheck;
        /**
         * Counts checks across every Cancellation this context returns, since they all share this
         * counter.
         */
        private final AtomicInteger checks = new AtomicInteger();

        ControlledContext(Optional<Duration> remaining, int cancelledCheck) {
            this.remaining = remaining;
            this.cancelledCheck = cancelledCheck;
        }

        @Override
        public Map<String, Object> config(String alias) {
            return start.config(alias);
        }

        @Override
        public Secret secret(String alias) {
            return start.secret(alias);
        }

        @Override
        public String sensitive(String value) {
            return start.sensitive(value);
        }

        @Override
        public Locale locale() {
            return start.locale();
        }

        @Override
        public Log log() {
            return start.log();
        }

        @Override
        public void progress(Progress progress) {
            start.progress(progress);
        }

        @Override
        public void report(Diagnostic diagnostic) {
            start.report(diagnostic);
        }

        @Override
        public Cancellation cancellation() {
            return () -> {
                // Throws on the cancelledCheck-th call and on every later one.
                if (checks.incrementAndGet() >= cancelledCheck) {
                    throw new TaskCancelledException();
                }
            };
        }

        @Override
        public Budget budget() {
            // An empty Optional means no limit; a present one is the time left to the handler.
            return () -> remaining;
        }
    }
}
