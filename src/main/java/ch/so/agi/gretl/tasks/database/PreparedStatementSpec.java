/*
 * Pairs non-blank SQL text with its bind parameters, copied into an unmodifiable list that, unlike
 * List.copyOf, accepts null values.
 */
package ch.so.agi.gretl.tasks.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record PreparedStatementSpec(String sql, List<Object> parameters) {
  public PreparedStatementSpec {
    if (sql == null || sql.isBlank()) {
      throw new IllegalArgumentException("sql must not be blank");
    }
    parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
  }
}
