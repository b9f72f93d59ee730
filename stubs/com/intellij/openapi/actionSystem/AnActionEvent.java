/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.actionSystem;

/** The event an action runs on; this plugin reads nothing from it. */
public class AnActionEvent {
}
