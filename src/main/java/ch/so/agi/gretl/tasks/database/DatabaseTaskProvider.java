/*
 * Registers the Db2Db, SQL executor and DuckDB SQL executor operation types as one provider,
 * returned together in a fixed order.
 */
package ch.so.agi.gretl.tasks.database;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.util.Collection;
import java.util.List;

public final class DatabaseTaskProvider implements OperationProvider {
    @Override
    public Collection<OperationType<?, ?>> operations() {
        return List.of(
                SqlExecutorOperation.type(),
                Db2DbOperation.type(),
                DuckDbSqlExecutorOperation.type());
    }
}
