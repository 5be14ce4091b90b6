/*
 * Guice scope that caches one instance per key per thread. Each thread lazily gets its own
 * HashMap, so lookups need no locking. Entries stay until the thread ends, because nothing removes
 * them.
 */
package gs.envios.core.inject;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

class ThreadScope implements Scope
{

    static final ThreadScope INSTANCE = new ThreadScope();

    /** Per-thread map of scoped instances by key */
    private final ThreadLocal<Map<Key<?>, ?>> scopedInstances =
            new ThreadLocal<Map<Key<?>, ?>>()
            {
                @Override protected Map<Key<?>, ?> initialValue() { return createMap(); }

                protected Map<Key<?>, ?> createMap()
                {
                    return new HashMap<>();
                }
            };

    private ThreadScope() {}

    @Override
    public <T> Provider<T> scope(final Key<T> key,
                                 final Provider<T> unscopedProvider)
    {
        return new Provider<T>()
        {
            @Override
            public T get()
            {
                Map<Key<?>, Object> scopedInstancesMap = (Map) scopedInstances.get();
                T instance = (T) scopedInstancesMap.get(key);
                // A provider that returns null is not cached and is called again on the next get.
                if (instance == null)
                {
                    instance = unscopedProvider.get();
                    scopedInstancesMap.put(key, instance);
                }
                return instance;
            }
        };
    }
}
