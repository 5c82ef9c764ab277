package ch.so.agi.gretl.runtime.api;

/** Collects an operation's field values and checks them together when the request is built. */
public interface ConfigBuilder<R> {
    R build();
}
