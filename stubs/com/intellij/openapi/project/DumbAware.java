/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.project;

/** Marks a part that may run while the IDE indexes. */
public interface DumbAware {
}
