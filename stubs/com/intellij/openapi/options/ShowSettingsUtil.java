/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Opens the settings page that plugin.xml registers for a Configurable class. */
public final class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    private final Map<Class<?>, Configurable> pages = new ConcurrentHashMap<>();
    /** Shows a page: the host window opens a dialog; without one the page name is printed. */
    public volatile Consumer<Configurable> dialog = c -> System.out.println("Settings: " + c.getDisplayName());

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    /** Called by the host for each applicationConfigurable of plugin.xml. */
    public void register(Configurable configurable) {
        pages.put(configurable.getClass(), configurable);
    }

    public void showSettingsDialog(Project project, Class<? extends Configurable> type) {
        Configurable page = pages.get(type);
        if (page != null) dialog.accept(page);
    }
}
