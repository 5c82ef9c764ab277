package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Map;

/** A finding that a handler reports to the runtime beside its log. */
public record Diagnostic(DiagnosticSeverity severity, String code, String message,
        Map<String, String> attributes, List<String> hints) {
}
