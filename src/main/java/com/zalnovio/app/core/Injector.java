/*
 * Callers register an interface with an implementation class, a singleton flag and constructor
 * arguments, then ask for the interface and get an instance cast to it. Both calls lock the same
 * registry object, so a singleton is built at most once per registration even when several threads
 * ask. Building happens lazily in inject, so a constructor that fails shows up there as an
 * IllegalStateException, not at registration.
 */
package com.zalnovio.app.core;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Process-wide registry that maps an interface to the class implementing it. The implementation
 * is built by reflection from the constructor arguments given at registration (its constructor may
 * be private), once for a singleton registration and on every inject otherwise.
 */
public class Injector {

    private static Injector sInstance;

    /**
     * One registration per interface; the key is the interface asked for in inject, not the
     * implementation class.
     */
    private final HashMap<Class<?>, Registration> mRegistrations = new HashMap<Class<?>, Registration>();

    public static synchronized Injector getInstance() {
        if (sInstance == null) {
            sInstance = new Injector();
        }
        return sInstance;
    }

    /**
     * A new registration for an interface replaces the old one and its singleton.
     */
    public synchronized <T> void registerInjection(Class<T> iface, Class<? extends T> impl, boolean singleton,
            Object... ctorArgs) {
        mRegistrations.put(iface, new Registration(impl, singleton, ctorArgs));
    }

    /**
     * Returns null when nothing is registered for the interface.
     */
    public synchronized <T> T inject(Class<T> iface) {
        Registration registration = mRegistrations.get(iface);
        if (registration == null) {
            return null;
        }
        if (!registration.mSingleton) {
            return iface.cast(registration.create());
        }
        // The first inject of a singleton builds it. Later calls return that object until the
        // interface is registered again.
        if (registration.mInstance == null) {
            registration.mInstance = registration.create();
        }
        return iface.cast(registration.mInstance);
    }

    private static class Registration {
        private final Class<?> mImpl;
        private final boolean mSingleton;
        private final Object[] mArgs;
        private Object mInstance;

        private Registration(Class<?> impl, boolean singleton, Object[] args) {
            mImpl = impl;
            mSingleton = singleton;
            // A null varargs array counts as no arguments, so accepts then looks for a constructor
            // with no parameters.
            mArgs = args == null ? new Object[0] : args;
        }

        private Object create() {
            // Uses the first declared constructor whose parameter count and types fit. When
            // several fit, the order in which reflection lists them decides.
            for (Constructor<?> ctor : mImpl.getDeclaredConstructors()) {
                if (accepts(ctor.getParameterTypes())) {
                    try {
                        ctor.setAccessible(true);
                        return ctor.newInstance(mArgs);
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot create " + mImpl.getName(), e);
                    }
                }
            }
            throw new IllegalStateException("No constructor of " + mImpl.getName() + " fits the registered arguments");
        }

        private boolean accepts(Class<?>[] types) {
            // Example: the arguments (context) fit a constructor taking one Context, but not one
            // taking (Context, int).
            if (types.length != mArgs.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                // A null argument fits any parameter. Primitive parameters are compared through
                // their wrapper class, since the arguments arrive as boxed objects.
                if (mArgs[i] != null && !box(types[i]).isInstance(mArgs[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> box(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == int.class) return Integer.class;
            if (type == boolean.class) return Boolean.class;
            if (type == long.class) return Long.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            return Object.class;
        }
    }
}
