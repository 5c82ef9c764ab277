package ch.so.agi.gretl.runtime.api;

/** Thrown by the cancellation check once the runtime has requested cancellation. */
public final class TaskCancelledException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
