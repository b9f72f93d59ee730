/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.util;

public interface Consumer<T> {
    void consume(T t);
}
