/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
