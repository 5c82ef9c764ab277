package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** One value that the runtime reads from an operation's result. */
public record OutputField<S, T>(String name, String type, String description, boolean optional,
        Function<S, T> getter) {
}
