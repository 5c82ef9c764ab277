package ch.so.agi.gretl.runtime.api;

import java.util.Collection;

/** A plug-in that the runtime finds through java.util.ServiceLoader. */
public interface OperationProvider {
    Collection<OperationType<?, ?>> operations();
}
