/*
 * Records one executed statement's index, update counts and result set count, rejecting a negative
 * index or count and copying the counts into an immutable list.
 */
package ch.so.agi.gretl.tasks.database;

import java.util.List;

public record SqlExecutionResult(int index, List<Long> updateCounts, int resultSetCount) {
  public SqlExecutionResult {
    if (index < 0) {
      throw new IllegalArgumentException("index must not be negative");
    }
    updateCounts = List.copyOf(updateCounts);
    if (resultSetCount < 0) {
      throw new IllegalArgumentException("resultSetCount must not be negative");
    }
  }
}
