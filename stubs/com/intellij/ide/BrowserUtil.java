/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ide;

/** Prints the address instead of opening a browser. */
public final class BrowserUtil {
    private BrowserUtil() {}

    public static void browse(String url) {
        System.out.println("Browse: " + url);
    }
}
