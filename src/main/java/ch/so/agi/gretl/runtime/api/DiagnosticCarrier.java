package ch.so.agi.gretl.runtime.api;

/** An exception that carries a diagnostic for the runtime. */
public interface DiagnosticCarrier {
    DiagnosticInfo diagnostic();
}
