/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.project;

/** An open project; the host makes one. */
public interface Project {
    boolean isDisposed();
}
