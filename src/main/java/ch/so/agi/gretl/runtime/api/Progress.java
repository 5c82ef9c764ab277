package ch.so.agi.gretl.runtime.api;

import java.util.OptionalLong;

/** completed units of a phase; total is empty where it is not known in advance. */
public record Progress(String phase, long completed, OptionalLong total, String unit) {
}
