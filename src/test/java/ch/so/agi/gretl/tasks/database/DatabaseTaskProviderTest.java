/*
 * Checks that ServiceLoader discovery of OperationProvider plug-ins yields exactly the three
 * database operations by symbol, and that each supplies a builder and a handler.
 */
package ch.so.agi.gretl.tasks.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DatabaseTaskProviderTest {
    @Test
    void serviceLoaderFindsTheThreeOperationsWithBuilderAndHandler() {
        // Types are keyed by symbol, so a repeated symbol would replace an earlier type; the key
        // set must then equal the three names exactly.
        Map<String, OperationType<?, ?>> types = new HashMap<>();
        ServiceLoader.load(OperationProvider.class)
                .forEach(provider -> provider.operations().forEach(type -> types.put(type.symbol(), type)));
        assertEquals(Set.of("SqlExecutor", "Db2Db", "DuckDbSqlExecutor"), types.keySet());
        for (OperationType<?, ?> type : types.values()) {
            assertNotNull(type.builderFactory().get());
            assertNotNull(type.handlerFactory().get());
        }
    }
}
