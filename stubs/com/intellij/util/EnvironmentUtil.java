/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.util;

import java.util.Map;

public final class EnvironmentUtil {
    private EnvironmentUtil() {}

    /** The stand-in runs from a shell, so the process environment is the shell's. */
    public static Map<String, String> getEnvironmentMap() {
        return System.getenv();
    }
}
