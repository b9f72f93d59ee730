/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.actionSystem;

/** A menu action that plugin.xml registers. */
public abstract class AnAction {
    private final String text;

    protected AnAction(String text) {
        this.text = text;
    }

    public String getTemplateText() {
        return text;
    }

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
