package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/**
 * Describes one operation: the runtime fills a builder from the input fields, builds the request
 * and hands it to a new handler, then reads the result through the output fields.
 */
public record OperationType<R, S>(String id, String symbol, String description, Class<R> requestType,
        Class<S> resultType, Supplier<ConfigBuilder<R>> builderFactory,
        Supplier<OperationHandler<R, S>> handlerFactory, List<InputField<R, ?>> inputFields,
        List<OutputField<S, ?>> outputFields, String sampleScript) {
}
