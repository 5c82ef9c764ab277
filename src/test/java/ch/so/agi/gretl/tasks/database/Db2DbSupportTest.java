/*
 * Unit tests of the Db2DbSupport helpers: statement splitting, parameter substitution, geometry
 * column definitions and config entry checks. Each failure case asserts the diagnostic code that
 * Tasks.code reads from the Db2DbTaskException.
 */
package ch.so.agi.gretl.tasks.database;

import static ch.so.agi.gretl.tasks.database.Tasks.code;
import static ch.so.agi.gretl.tasks.database.Tasks.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.TaskContext;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Db2DbSupportTest {
    private final TaskContext context = context(Map.of());

    @Test
    void splitKeepsSemicolonsInQuotesCommentsAndDollarBodies() {
        // Semicolons inside a quoted string, a quoted identifier, a line comment, a dollar-quoted
        // body and a block comment do not split; blanks around statements are dropped and the
        // empty one before the last semicolon is left out.
        String sql = "SELECT 'a;''b' AS \"c;d\" -- e;f\nFROM t; SELECT $x$ g;h $x$ /* i;j */; ;";
        assertEquals(List.of("SELECT 'a;''b' AS \"c;d\" -- e;f\nFROM t", "SELECT $x$ g;h $x$ /* i;j */"),
                Db2DbSupport.split(sql));
    }

    @Test
    void substituteKeepsValuesLiteralAndFailsOnMissingParameter() {
        // The value's $1 and backslash come out exactly as written rather than as group references
        // or escapes.
        assertEquals("SELECT 'a$1\\b'", Db2DbSupport.substitute("SELECT '${v}'", Map.of("v", "a$1\\b"), context));
        Db2DbTaskException error = assertThrows(Db2DbTaskException.class,
                () -> Db2DbSupport.substitute("SELECT ${missing}", Map.of(), context));
        assertEquals("DB_PARAMETER", code(error));
    }

    @Test
    void geometryRejectsBadFormatTypeAndSrid() {
        // Each definition breaks the name:format:srid form: only two parts, format gml, or a
        // non-numeric SRID.
        for (String definition : List.of("geom:wkt", "geom:gml:2056", "geom:wkt:lv95")) {
            Db2DbTaskException error = assertThrows(Db2DbTaskException.class,
                    () -> Db2DbSupport.geometry(definition, context));
            assertEquals("DB_GEOMETRY", code(error), definition);
        }
    }

    @Test
    void configRejectsUnknownKey() {
        // An extra key schema in the context built by Tasks.context makes reading alias pg fail
        // with DB_CONFIG.
        Db2DbTaskException error = assertThrows(Db2DbTaskException.class,
                () -> Db2DbSupport.config(context(Map.of("schema", "x")), "pg"));
        assertEquals("DB_CONFIG", code(error));
    }
}
