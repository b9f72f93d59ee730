/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static final Application APPLICATION = new Application();

    private ApplicationManager() {}

    public static Application getApplication() {
        return APPLICATION;
    }
}
