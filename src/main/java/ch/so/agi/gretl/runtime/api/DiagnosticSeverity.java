/*
 * Severity of a reported diagnostic; ERROR is its only level.
 */
package ch.so.agi.gretl.runtime.api;

public enum DiagnosticSeverity {
    ERROR
}
