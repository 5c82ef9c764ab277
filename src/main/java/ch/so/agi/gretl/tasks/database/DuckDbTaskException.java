/*
 * Unchecked exception for DuckDbSqlExecutor failures that keeps a diagnostic code for the runtime
 * and the phase the failure arose in.
 */
package ch.so.agi.gretl.tasks.database;

import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.DiagnosticInfo;

import java.util.List;
import java.util.Optional;

/** DuckDbSqlExecutor failure carrying its code and the phase it arose in. */
public final class DuckDbTaskException extends RuntimeException implements DiagnosticCarrier {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String phase;

    public DuckDbTaskException(String code, String message, String phase, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.phase = phase;
    }

    @Override
    public DiagnosticInfo diagnostic() {
        // Only the code reaches the diagnostic, with file, line, hints and documentation left
        // empty; Main prints this code ahead of the message.
        return new DiagnosticInfo(code, Optional.empty(), Optional.empty(), List.of(), Optional.empty());
    }

    public String phase() {
        return phase;
    }
}
