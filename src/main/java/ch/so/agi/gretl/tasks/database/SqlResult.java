/*
 * Holds the handler's outcome; the constructor rejects a negative count, copies the list and
 * requires the count to equal its size.
 */
package ch.so.agi.gretl.tasks.database;

import java.util.List;

/** Complete SQL execution result in request order. */
public record SqlResult(int executionCount, List<SqlExecutionResult> executions) {
    public SqlResult {
        if (executionCount < 0) {
            throw new IllegalArgumentException("executionCount must not be negative");
        }
        executions = List.copyOf(executions);
        if (executionCount != executions.size()) {
            throw new IllegalArgumentException("executionCount does not match executions");
        }
    }
}
