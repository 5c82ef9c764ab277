/*
 * Helpers for the database task tests: they build config JSON, write task files, run Main while
 * capturing its output, and read or change the test database directly over JDBC. run always writes
 * task.json into the given directory, so each call replaces the previous task there. The password
 * is never written down: the task config carries only the environment variable's name as
 * passwordSecret, and connect reads the same variable for direct access.
 */
package ch.so.agi.gretl.tasks.database;

import static java.nio.charset.StandardCharsets.UTF_8;

import ch.so.agi.gretl.runtime.Main;
import ch.so.agi.gretl.runtime.TaskContext;
import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs task files through the start, against the database tasks_test on this machine that .ci/run
 * creates; the build sets the password variable.
 */
final class Tasks {
    private static final String JDBC_URL = "jdbc:postgresql://localhost:5432/tasks_test";
    /**
     * This is the name of the environment variable, not the password itself.
     */
    private static final String PASSWORD_SECRET = "TASKS_TEST_PASSWORD";

    private Tasks() {
    }

    record Run(int exitCode, String out, String err) {
    }

    /** A config entry for each alias, all on the test database. */
    static String config(String... aliases) {
        // config("edit") yields {"edit": {"jdbcUrl": "...", "user": "tasks_test",
        // "passwordSecret": "TASKS_TEST_PASSWORD"}}; with no aliases the result is "{}".
        return Arrays.stream(aliases)
                .map(alias -> "\"%s\": {\"jdbcUrl\": \"%s\", \"user\": \"tasks_test\", \"passwordSecret\": \"%s\"}"
                        .formatted(alias, JDBC_URL, PASSWORD_SECRET))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    static Run run(Path dir, String operation, String config, String fields) throws IOException {
        // config and fields are inserted verbatim, so each must already be valid JSON.
        Path task = file(dir, "task.json",
                "{\"operation\": \"%s\", \"config\": %s, \"fields\": %s}".formatted(operation, config, fields));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams flush automatically and use UTF-8, and the bytes are decoded with the same
        // charset below.
        int exitCode = Main.run(task, new PrintStream(out, true, UTF_8), new PrintStream(err, true, UTF_8));
        return new Run(exitCode, out.toString(UTF_8), err.toString(UTF_8));
    }

    /** The start's context, with the alias pg on the test database. */
    static TaskContext context(Map<String, Object> extraConfig) {
        // The map is copied into a HashMap because Map.of is immutable; putAll then lets
        // extraConfig add keys or override the defaults.
        Map<String, Object> pg = new HashMap<>(
                Map.of("jdbcUrl", JDBC_URL, "user", "tasks_test", "passwordSecret", PASSWORD_SECRET));
        pg.putAll(extraConfig);
        return new TaskContext(Map.of("pg", pg), System.err);
    }

    static String code(Throwable error) {
        // This throws ClassCastException if the error does not implement DiagnosticCarrier.
        return ((DiagnosticCarrier) error).diagnostic().code();
    }

    static Path file(Path dir, String name, String content) throws IOException {
        // Files.writeString creates or truncates the file and returns its path.
        return Files.writeString(dir.resolve(name), content);
    }

    static void sql(String... statements) throws SQLException {
        // A JDBC connection autocommits by default, so each statement takes effect at once; an
        // exception skips the remaining ones.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    static List<String> rows(String query) throws SQLException {
        try (Connection connection = connect()) {
            return rows(connection, query);
        }
    }

    /** Each row as its columns' text joined by "|". */
    static List<String> rows(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
            List<String> result = new ArrayList<>();
            while (rows.next()) {
                List<String> columns = new ArrayList<>();
                // Column indexes are 1-based; a SQL null arrives here as null and is joined as
                // "null".
                for (int column = 1; column <= rows.getMetaData().getColumnCount(); column++) {
                    columns.add(rows.getString(column));
                }
                result.add(String.join("|", columns));
            }
            return result;
        }
    }

    private static Connection connect() throws SQLException {
        // The password is read from the environment at each call, under the same name the task
        // config refers to.
        return DriverManager.getConnection(JDBC_URL, "tasks_test", System.getenv(PASSWORD_SECRET));
    }
}
