/*
 * Tests the SqlExecutor operation end to end: each test writes its SQL scripts and a task.json
 * into a temporary directory, runs them through Main with Tasks.run, and checks the exit code, the
 * captured stdout or stderr, and the table rows that result on the test database. Tests that use a
 * table first reset it with Tasks.sql so that a rerun starts from a known state. The builder test
 * checks validation directly and needs no database.
 */
package ch.so.agi.gretl.tasks.database;

import static ch.so.agi.gretl.tasks.database.Tasks.config;
import static ch.so.agi.gretl.tasks.database.Tasks.file;
import static ch.so.agi.gretl.tasks.database.Tasks.rows;
import static ch.so.agi.gretl.tasks.database.Tasks.run;
import static ch.so.agi.gretl.tasks.database.Tasks.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tasks.database.SqlExecutorOperation.SqlBuilder;
import ch.so.agi.gretl.tasks.database.Tasks.Run;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlExecutorTest {
    /**
     * JUnit injects a fresh directory for each test; the scripts and task.json written there are
     * removed afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void runsScriptsInOrder() throws Exception {
        // Without this drop, the CREATE TABLE in first.sql would fail on a second run.
        sql("DROP TABLE IF EXISTS sql_order");
        Path first = file(dir, "first.sql", "CREATE TABLE sql_order (id integer); INSERT INTO sql_order VALUES (1);");
        // This script relies on the first one's table and row: max(id) + 1 gives 2 only if
        // first.sql ran before it.
        Path second = file(dir, "second.sql",
                "INSERT INTO sql_order SELECT max(id) + 1 FROM sql_order; SELECT * FROM sql_order;");
        Run run = run(dir, "SqlExecutor", config("edit"),
                "{\"database\": \"edit\", \"scripts\": [\"%s\", \"%s\"]}".formatted(first, second));
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("executionCount: 2"), run.out());
        // The index is zero-based, so 1 is second.sql: its INSERT yields update count 1 and its
        // SELECT yields one result set.
        assertTrue(run.out().contains("SqlExecutionResult[index=1, updateCounts=[1], resultSetCount=1]"), run.out());
        // Ids 1 and 2 together show that both scripts were committed, in the given order.
        assertEquals(List.of("1", "2"), rows("SELECT id FROM sql_order ORDER BY id"));
    }

    @Test
    void bindsTextNumberBooleanAndNullParameters() throws Exception {
        sql("DROP TABLE IF EXISTS sql_parameters",
                "CREATE TABLE sql_parameters (name text, amount numeric, active boolean, note text)");
        Run run = run(dir, "SqlExecutor", config("edit"), """
                {"database": "edit", "statements": [{"sql": "INSERT INTO sql_parameters VALUES (?, ?, ?, ?)",
                 "parameters": ["it's", 12.50, true, null]}]}""");
        assertEquals(0, run.exitCode(), run.err());
        // Rows are joined by "|": numeric keeps its scale (12.50), PostgreSQL's getString gives
        // "t" for true, and a SQL null becomes the text "null" in String.join.
        assertEquals(List.of("it's|12.50|t|null"), rows("SELECT * FROM sql_parameters"));
    }

    @Test
    void failingSecondScriptRollsBackTheFirstAndNamesItself() throws Exception {
        // sql_rollback exists but sql_missing is never created, so only the second script fails.
        sql("DROP TABLE IF EXISTS sql_rollback", "CREATE TABLE sql_rollback (id integer)");
        Path first = file(dir, "first.sql", "INSERT INTO sql_rollback VALUES (1)");
        Path second = file(dir, "second.sql", "INSERT INTO sql_missing VALUES (1)");
        Run run = run(dir, "SqlExecutor", config("edit"),
                "{\"database\": \"edit\", \"scripts\": [\"%s\", \"%s\"]}".formatted(first, second));
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("SQL_SCRIPT: "), run.err());
        // 42P01 is PostgreSQL's SQL state for an undefined table.
        for (String field : List.of("sql.script=second.sql", "sql.entry=1", "sql.state=42P01")) {
            assertTrue(run.err().contains(field), run.err());
        }
        // The empty result shows the first script's insert was rolled back with the failure, so
        // both scripts ran in one transaction.
        assertEquals(List.of(), rows("SELECT id FROM sql_rollback"));
    }

    @Test
    void failingStatementGivesSqlStatement() throws Exception {
        // The failure from a statements entry is reported with the SQL_STATEMENT prefix, not with
        // SQL_SCRIPT as a script failure is.
        Run run = run(dir, "SqlExecutor", config("edit"),
                "{\"database\": \"edit\", \"statements\": [{\"sql\": \"SELECT * FROM sql_missing\", \"parameters\": []}]}");
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("SQL_STATEMENT: "), run.err());
    }

    @Test
    void builderRequiresExactlyOneOfScriptsAndStatements() {
        // Setting both scripts and statements must be rejected at build time, and so must setting
        // neither.
        SqlBuilder both = new SqlBuilder();
        both.setDatabase("edit");
        both.setScripts(List.of(Path.of("update.sql")));
        both.setStatements(List.of(new PreparedStatementSpec("SELECT 1", List.of())));
        assertThrows(IllegalArgumentException.class, both::build);
        SqlBuilder neither = new SqlBuilder();
        neither.setDatabase("edit");
        assertThrows(IllegalArgumentException.class, neither::build);
    }

    @Test
    void unknownConfigKeyFailsBeforeConnecting() throws Exception {
        // Nothing listens on port 1, so a connection attempt would fail with SQL_EXECUTION instead.
        Run run = run(dir, "SqlExecutor", "{\"edit\": {\"jdbcUrl\": \"jdbc:postgresql://localhost:1/none\", \"schema\": \"x\"}}",
                "{\"database\": \"edit\", \"statements\": [{\"sql\": \"SELECT 1\", \"parameters\": []}]}");
        assertEquals(1, run.exitCode());
        // The key "schema" is not accepted in a database entry, and the message names the
        // offending key.
        assertTrue(run.err().contains("SQL_CONFIG: Unknown database configuration key schema"), run.err());
    }
}
