// Stand-in for the Mono for Android runtime (a host that is not rebuilt here): makes the managed peer of
// a Java callable wrapper through the hook that the host sets in place of the app's managed code.
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

public final class TypeManager {

    /** Set by the host: makes the managed peer of a type from its managed type name and arguments. */
    public static BiFunction<String, Object[], Object> activator;

    private static final Map<Object, Object> peers = Collections.synchronizedMap(new WeakHashMap<>());

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        peers.put(instance, activator.apply(typeName, args));
    }

    static Object peerOf(Object instance) {
        return peers.get(instance);
    }

    private TypeManager() {
    }
}
