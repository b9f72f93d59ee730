/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.application;

import java.util.HashMap;
import java.util.Map;
import javax.swing.SwingUtilities;

/** The running application: one instance per service class, made on first use. */
public final class Application {
    private final Map<Class<?>, Object> services = new HashMap<>();

    Application() {}

    public synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            try {
                var constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                service = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + type.getName(), e);
            }
            services.put(type, service);
        }
        return type.cast(service);
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /** True when run by the tests (system property idea.is.unit.test). */
    public boolean isUnitTestMode() {
        return Boolean.getBoolean("idea.is.unit.test");
    }

    /** True when run without a window (system property java.awt.headless). */
    public boolean isHeadlessEnvironment() {
        return Boolean.getBoolean("java.awt.headless");
    }
}
