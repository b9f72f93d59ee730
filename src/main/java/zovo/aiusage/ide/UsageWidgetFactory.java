/*
 * Gives the IDE the usage status-bar widget, offered on every project and status bar. Each call to
 * createWidget returns a new UsageWidget for that project.
 */
package zovo.aiusage.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import org.jetbrains.annotations.NotNull;

/** Creates the usage status-bar widget for a project. */
public final class UsageWidgetFactory implements StatusBarWidgetFactory {

    /**
     * Reusing the widget's ID keeps this factory and the widget's updateWidget calls on one entry.
     */
    @Override public @NotNull String getId() { return UsageWidget.ID; }
    @Override public @NotNull String getDisplayName() { return "AI Usage Meter"; }

    @Override public boolean isAvailable(@NotNull Project project) { return true; }
    @Override public boolean canBeEnabledOn(@NotNull StatusBar statusBar) { return true; }

    @Override
    public @NotNull StatusBarWidget createWidget(@NotNull Project project) {
        return new UsageWidget(project);
    }
}
