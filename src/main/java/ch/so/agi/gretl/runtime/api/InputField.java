package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * One field of an operation's request. The converter turns a raw task value into T, and the setter
 * hands T to the builder; an absent field gets defaultValue through the same setter.
 */
public record InputField<R, T>(String name, String type, String description, boolean required,
        Optional<T> defaultValue, List<String> allowedValues, String example,
        Function<Object, T> converter, BiConsumer<ConfigBuilder<R>, T> setter) {
}
