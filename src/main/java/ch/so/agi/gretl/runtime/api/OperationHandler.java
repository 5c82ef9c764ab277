package ch.so.agi.gretl.runtime.api;

/** Runs one request; the runtime creates a new handler for each run. */
public interface OperationHandler<R, S> {
    S execute(R request, OperationContext context);
}
