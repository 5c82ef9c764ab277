/*
 * Unchecked exception that SqlExecutorOperation throws for configuration, read, execution, commit
 * and close failures. It stores a failure code plus where it happened (database alias, script file
 * name, zero-based entry index, phase) and the driver's SQLSTATE and vendor code, and exposes them
 * through accessors that the handler's logFailure turns into log fields. diagnostic() reports only
 * the failure code, leaving every optional part empty.
 */
package ch.so.agi.gretl.tasks.database;

import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.DiagnosticInfo;

import java.util.List;
import java.util.Optional;

/** SQL failure carrying database alias, script, entry, phase, SQLSTATE and vendor code. */
public final class SqlTaskException extends RuntimeException implements DiagnosticCarrier {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String databaseAlias;
    private final String scriptName;
    /**
     * Zero-based entry index; configuration, connect and close failures use 0.
     */
    private final int entryIndex;
    private final String phase;
    private final String sqlState;
    private final int vendorCode;

    public SqlTaskException(String code, String message, String databaseAlias, String scriptName,
            int entryIndex, String phase, String sqlState, int vendorCode, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.databaseAlias = databaseAlias;
        this.scriptName = scriptName;
        this.entryIndex = entryIndex;
        this.phase = phase;
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;
    }

    public String code() {
        return code;
    }

    @Override
    public DiagnosticInfo diagnostic() {
        return new DiagnosticInfo(code, Optional.empty(), Optional.empty(), List.of(), Optional.empty());
    }

    public String databaseAlias() {
        return databaseAlias;
    }

    public String scriptName() {
        return scriptName;
    }

    public int entryIndex() {
        return entryIndex;
    }

    public String phase() {
        return phase;
    }

    public String sqlState() {
        return sqlState;
    }

    public int vendorCode() {
        return vendorCode;
    }
}
