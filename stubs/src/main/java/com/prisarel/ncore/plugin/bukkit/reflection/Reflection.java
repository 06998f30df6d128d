/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Server internals by reflection. The stand-in server has no internals: these stay null. */
public final class Reflection {
    public static Class<?> entityPlayerClass;
    public static Invoker getHandleMethod;

    private Reflection() {
    }

    public static Class<?> getOBC(String name) throws ClassNotFoundException {
        return Class.forName("org.bukkit.craftbukkit." + name);
    }

    /** A looked-up method whose own failures come back unchecked. */
    public static final class Invoker {
        private final Method method;

        public Invoker(Method method) {
            this.method = method;
        }

        public Object invoke(Object target, Object... args) throws IllegalAccessException {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
