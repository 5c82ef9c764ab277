package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;

/** What a failure tells the runtime beside its message: its code and where it arose. */
public record DiagnosticInfo(String code, Optional<String> file, Optional<Integer> line, List<String> hints,
        Optional<String> documentation) {
}
