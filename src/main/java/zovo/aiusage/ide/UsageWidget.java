/*
 * Shows a short usage readout in the status bar and opens the "AI Usage" tool window on click.
 * install stores the bar, registers a listener on the shared UsageService that asks the bar to
 * redraw this widget's ID, then starts the service. getText and getTooltipText read the service's
 * current snapshot on every call and show placeholder text while it is null. dispose clears the
 * stored bar, so later notifications do nothing.
 */
package zovo.aiusage.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Status-bar widget showing the compact usage readout. Click opens the side panel.
 * The widget reads the ready-made text off {@link UsageService}.
 */
public final class UsageWidget implements StatusBarWidget, StatusBarWidget.TextPresentation {

    public static final String ID = "zovo.aiusage.widget";
    public static final String TOOL_WINDOW = "AI Usage";

    private final Project project;
    /**
     * Volatile so a listener call sees the bar set in install or cleared in dispose.
     */
    private volatile StatusBar statusBar;

    public UsageWidget(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public @NotNull String ID() {
        return ID;
    }

    @Override
    public void install(@NotNull StatusBar statusBar) {
        this.statusBar = statusBar;
        UsageService service = UsageService.Companion.get();
        service.addListener(this, () -> {
            // Repaint this widget whenever the shared state changes.
            StatusBar bar = this.statusBar;
            // The field was copied to a local once, so a dispose between this check and the call
            // cannot cause a null dereference.
            if (bar != null) {
                bar.updateWidget(ID);
            }
            // The listener type returns Kotlin Unit, so the Java lambda must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        service.ensureStarted();
    }

    @Override
    public @Nullable WidgetPresentation getPresentation() {
        return this;
    }

    @Override
    public @NotNull String getText() {
        UsageService.Snapshot s = UsageService.Companion.get().getSnapshot();
        return s == null ? "AI usage: reading…" : s.getView().getText();
    }

    @Override
    public float getAlignment() {
        return 0.5f;
    }

    @Override
    public @Nullable String getTooltipText() {
        UsageService.Snapshot s = UsageService.Companion.get().getSnapshot();
        return s == null ? "AI Usage Meter is reading your local usage files." : s.getView().tooltipHtml();
    }

    @Override
    public @Nullable Consumer<MouseEvent> getClickConsumer() {
        return e -> {
            if (project.isDisposed()) return;
            ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW);
            // getToolWindow returns null when no tool window is registered under TOOL_WINDOW.
            if (tw != null) tw.show();
        };
    }

    @Override
    public void dispose() {
        this.statusBar = null;
    }
}
