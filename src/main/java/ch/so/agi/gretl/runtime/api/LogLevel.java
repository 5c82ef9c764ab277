/*
 * Levels a handler passes to the log, printed by name.
 */
package ch.so.agi.gretl.runtime.api;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN
}
