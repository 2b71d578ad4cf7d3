// Stand-in for the Mono for Android runtime (a host that is not rebuilt here): binds the n_* methods of a
// Java callable wrapper, through JNI RegisterNatives, to calls on the instance's managed peer.
package mono.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Runtime {

    static {
        System.loadLibrary("monostub");
    }

    /**
     * Binds each method of the list (lines of name:signature:connector) to the managed peer's method of
     * the same name without its n_ prefix.
     */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        for (String line : methods.split("\n")) {
            if (!line.isEmpty()) {
                String[] parts = line.split(":");
                bind(javaClass, parts[0], parts[1]);
            }
        }
    }

    private static native void bind(Class<?> javaClass, String name, String signature);

    /** Called by the bound native methods: hands the call to the managed peer of the instance. */
    static Object invoke(Object instance, String name, Object[] args) throws Throwable {
        Object peer = TypeManager.peerOf(instance);
        String managedName = name.substring("n_".length());
        for (Method method : peer.getClass().getMethods()) {
            if (method.getName().equals(managedName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(peer, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new AbstractMethodError(peer.getClass().getName() + "." + managedName);
    }

    private Runtime() {
    }
}
