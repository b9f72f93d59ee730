/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.diagnostic;

/** Writes to standard error. */
public final class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getInstance(Class<?> type) {
        return new Logger(type.getName());
    }

    public void info(String message, Throwable t) {
        System.err.println("INFO " + name + ": " + message + ": " + t);
    }
}
