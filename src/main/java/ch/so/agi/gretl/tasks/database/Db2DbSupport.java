/*
 * Static helpers for a database-to-database copy: reading an alias's connection config, opening
 * JDBC connections, substituting ${name} parameters into SQL, splitting scripts into statements
 * and checking table and geometry settings. Config, parameter, target and geometry checks throw a
 * Db2DbTaskException that carries an error code, a message localized through msg and a phase
 * label. Connections from open have auto-commit off and belong to the caller.
 */
package ch.so.agi.gretl.tasks.database;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Db2DbSupport {
  /**
   * Group 1 is the name: a letter or underscore, then letters, digits, underscores, dots or
   * hyphens, so ${a.b-c} yields a.b-c.
   */
  private static final Pattern PARAMETER =
      Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.-]*)}");

  private Db2DbSupport() {}

  /**
   * Fails on any key other than jdbcUrl, user and passwordSecret. jdbcUrl must be non-blank text
   * and user is optional text. passwordSecret, if present, must be text naming a secret; its
   * revealed value goes through context.sensitive before it becomes the password, and without it
   * the password stays null.
   */
  static DatabaseConfig config(OperationContext context, String alias) {
    Map<String, Object> config = context.config(alias);
    Set<String> allowed = Set.of("jdbcUrl", "user", "passwordSecret");
    for (String key : config.keySet()) {
      if (!allowed.contains(key)) {
        throw new Db2DbTaskException(
            "DB_CONFIG", msg(context, "task.db2db.unknownField", key), "configuration", null);
      }
    }
    String jdbcUrl = requiredText(config, "jdbcUrl", context);
    String user = optionalText(config, "user", context);
    String password = null;
    Object passwordSecret = config.get("passwordSecret");
    if (passwordSecret != null) {
      if (!(passwordSecret instanceof CharSequence secretAlias)) {
        throw new Db2DbTaskException(
            "DB_CONFIG", msg(context, "task.db2db.passwordSecret"), "configuration", null);
      }
      password = context.sensitive(context.secret(secretAlias.toString()).reveal());
    }
    return new DatabaseConfig(alias, jdbcUrl, user, password);
  }

  /**
   * With auto-commit off, nothing run on this connection is kept until the caller commits, and the
   * caller also has to close it.
   */
  static Connection open(DatabaseConfig config) throws SQLException {
    Connection connection =
        DriverManager.getConnection(config.jdbcUrl(), config.user(), config.password());
    connection.setAutoCommit(false);
    return connection;
  }

  /**
   * Replaces each ${name} with its value, so 'y = ${year}' with year=2024 gives 'y = 2024'.
   * Matching runs over the raw text, so placeholders inside quotes or comments are replaced too.
   * The first name without a value fails with DB_PARAMETER.
   */
  static String substitute(String sql, Map<String, String> parameters, OperationContext context) {
    Matcher matcher = PARAMETER.matcher(sql);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String name = matcher.group(1);
      String value = parameters.get(name);
      if (value == null) {
        throw new Db2DbTaskException(
            "DB_PARAMETER", msg(context, "task.db2db.parameterMissing", name), "prepare", null);
      }
      // quoteReplacement keeps $ and backslash in a value literal instead of treating them as
      // group references.
      matcher.appendReplacement(result, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Cuts at semicolons that lie outside quoted text, line comments, block comments and
   * dollar-quoted bodies; those pieces are copied whole, and an unclosed one runs to the end of
   * the script. For example "a; 'x;y'; b" gives a, 'x;y' and b. Pieces are stripped and empty ones
   * are dropped, so ';;' yields nothing.
   */
  static List<String> split(String sql) {
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    int index = 0;
    while (index < sql.length()) {
      char character = sql.charAt(index);
      if (character == '\'') {
        index = copyQuoted(sql, index, '\'', current);
        continue;
      }
      if (character == '"') {
        index = copyQuoted(sql, index, '"', current);
        continue;
      }
      if (character == '-' && index + 1 < sql.length() && sql.charAt(index + 1) == '-') {
        int end = sql.indexOf('\n', index + 2);
        if (end < 0) {
          current.append(sql, index, sql.length());
          index = sql.length();
          continue;
        }
        current.append(sql, index, end + 1);
        index = end + 1;
        continue;
      }
      if (character == '/' && index + 1 < sql.length() && sql.charAt(index + 1) == '*') {
        int end = sql.indexOf("*/", index + 2);
        if (end < 0) {
          current.append(sql, index, sql.length());
          index = sql.length();
          continue;
        }
        current.append(sql, index, end + 2);
        index = end + 2;
        continue;
      }
      // When '$' opens no valid tag, as in '$1 ', dollarQuoteEnd returns -1 and the '$' is copied
      // as a plain character.
      if (character == '$') {
        int end = dollarQuoteEnd(sql, index);
        if (end > index) {
          current.append(sql, index, end);
          index = end;
          continue;
        }
      }
      if (character == ';') {
        addStatement(statements, current);
        current.setLength(0);
        index++;
        continue;
      }
      current.append(character);
      index++;
    }
    addStatement(statements, current);
    return List.copyOf(statements);
  }

  /**
   * Ignores leading whitespace and case, so '  SET Search_Path TO a' matches, but a tab or two
   * spaces between the words do not.
   */
  static boolean isSetSearchPath(String statement) {
    return statement
        .stripLeading()
        .toLowerCase(Locale.ROOT)
        .startsWith("set search_path");
  }

  /**
   * WHERE 0=1 returns no rows but still yields column metadata. Keys are lower-cased names and
   * values are the names as reported, in column order. targetTable goes into the SQL text
   * verbatim.
   */
  static Map<String, String> targetColumns(Connection target, String targetTable) throws SQLException {
    Map<String, String> columns = new LinkedHashMap<>();
    try (Statement statement = target.createStatement();
        ResultSet resultSet = statement.executeQuery("SELECT * FROM " + targetTable + " WHERE 0=1")) {
      ResultSetMetaData metadata = resultSet.getMetaData();
      for (int index = 1; index <= metadata.getColumnCount(); index++) {
        String name = metadata.getColumnName(index);
        columns.put(name.toLowerCase(Locale.ROOT), name);
      }
    }
    return columns;
  }

  /**
   * Doubles any quote inside the name, so with '"' the name a"b becomes "a""b". A null or blank
   * quote string, which JDBC reports when quoting is unsupported, leaves the name unchanged.
   */
  static String quoteIdentifier(Connection connection, String identifier) throws SQLException {
    DatabaseMetaData metadata = connection.getMetaData();
    String quote = metadata.getIdentifierQuoteString();
    if (quote == null || quote.isBlank()) {
      return identifier;
    }
    return quote + identifier.replace(quote, quote + quote) + quote;
  }

  static void validateTargetTable(String targetTable, OperationContext context) {
    if (targetTable == null
        || targetTable.isBlank()
        || targetTable.contains(";")
        || targetTable.contains("--")
        || targetTable.contains("/*")
        || targetTable.contains("*/")
        || targetTable.indexOf('\0') >= 0) {
      throw new Db2DbTaskException("DB_TARGET", msg(context, "task.db2db.targetTable"), "configuration", null);
    }
  }

  /**
   * 'geom:wkb:2056' gives column GEOM, type WKB and SRID 2056. String.split drops trailing empty
   * parts, so 'geom:wkt:' has two parts and fails. An unknown type or a non-integer SRID also
   * fails, the latter keeping its NumberFormatException as cause.
   */
  static GeometryTransform geometry(String definition, OperationContext context) {
    String[] parts = definition.split(":");
    if (parts.length != 3 || parts[0].isBlank()) {
      throw new Db2DbTaskException(
          "DB_GEOMETRY", msg(context, "task.db2db.geometry", definition), "configuration", null);
    }
    String column = parts[0].toUpperCase(Locale.ROOT);
    String type = parts[1].toUpperCase(Locale.ROOT);
    if (!Set.of("WKT", "WKB", "GEOJSON").contains(type)) {
      throw new Db2DbTaskException(
          "DB_GEOMETRY", msg(context, "task.db2db.geometry", definition), "configuration", null);
    }
    try {
      return new GeometryTransform(column, type, Integer.parseInt(parts[2]));
    } catch (NumberFormatException exception) {
      throw new Db2DbTaskException(
          "DB_GEOMETRY", msg(context, "task.db2db.geometry", definition), "configuration", exception);
    }
  }

  static String msg(OperationContext context, String key, Object... args) {
    return Messages.format(context.locale(), key, args);
  }

  /**
   * Returns the index just past the closing quote. A doubled quote, as in 'it''s', counts as
   * escaped and copying goes on; an unclosed quote copies to the end.
   */
  private static int copyQuoted(String sql, int start, char quote, StringBuilder output) {
    int index = start;
    output.append(sql.charAt(index++));
    while (index < sql.length()) {
      char character = sql.charAt(index);
      output.append(character);
      index++;
      if (character == quote) {
        if (index < sql.length() && sql.charAt(index) == quote) {
          output.append(sql.charAt(index++));
          continue;
        }
        break;
      }
    }
    return index;
  }

  /**
   * Reads a tag such as $$ or $body$ made of letters, digits and underscores. Returns the index
   * just past its closing copy, the script length if none follows, or -1 if no tag is there.
   */
  private static int dollarQuoteEnd(String sql, int start) {
    int tagEnd = start + 1;
    while (tagEnd < sql.length() && sql.charAt(tagEnd) != '$') {
      char character = sql.charAt(tagEnd);
      if (!Character.isLetterOrDigit(character) && character != '_') {
        return -1;
      }
      tagEnd++;
    }
    if (tagEnd >= sql.length() || sql.charAt(tagEnd) != '$') {
      return -1;
    }
    String tag = sql.substring(start, tagEnd + 1);
    int close = sql.indexOf(tag, tagEnd + 1);
    return close < 0 ? sql.length() : close + tag.length();
  }

  private static void addStatement(List<String> statements, StringBuilder current) {
    String statement = current.toString().strip();
    if (!statement.isEmpty()) {
      statements.add(statement);
    }
  }

  private static String requiredText(Map<String, Object> config, String key, OperationContext context) {
    Object value = config.get(key);
    if (value instanceof CharSequence text && !text.toString().isBlank()) {
      return text.toString();
    }
    throw new Db2DbTaskException(
        "DB_CONFIG", msg(context, "task.db2db.fieldMissing", key), "configuration", null);
  }

  private static String optionalText(Map<String, Object> config, String key, OperationContext context) {
    Object value = config.get(key);
    if (value == null) {
      return null;
    }
    if (!(value instanceof CharSequence text)) {
      throw new Db2DbTaskException(
          "DB_CONFIG", msg(context, "task.db2db.fieldNotText", key), "configuration", null);
    }
    return text.toString();
  }

  record DatabaseConfig(String alias, String jdbcUrl, String user, String password) {}

  /**
   * valueExpression yields a fragment with one ? for the geometry value, so WKT with SRID 2056
   * gives ST_GeomFromText(?, 2056), while GeoJSON is wrapped in ST_SetSRID to attach the SRID.
   * geometry only builds WKT, WKB or GEOJSON, so the default branch needs a record made directly.
   */
  record GeometryTransform(String column, String type, int srid) {
    String valueExpression() {
      return switch (type) {
        case "WKT" -> "ST_GeomFromText(?, " + srid + ")";
        case "WKB" -> "ST_GeomFromWKB(?, " + srid + ")";
        case "GEOJSON" -> "ST_SetSRID(ST_GeomFromGeoJSON(?), " + srid + ")";
        default -> throw new IllegalArgumentException("Unsupported geometry standard: " + type);
      };
    }
  }
}
