/*
 * Builds output field descriptors; output passes its arguments unchanged into a new OutputField,
 * whose getter reads one value from a result.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** Factories for field descriptors. */
public final class Fields {
    private Fields() {
    }

    public static <S, T> OutputField<S, T> output(String name, String type, String description,
            boolean optional, Function<S, T> getter) {
        return new OutputField<>(name, type, description, optional, getter);
    }
}
