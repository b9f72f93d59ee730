/*
 * Builds the side panel when the IDE opens the tool window: a UsagePanel for the project is
 * wrapped in one untitled Content and added to the window. DumbAware lets the panel open while the
 * IDE is indexing.
 */
package zovo.aiusage.ide;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import org.jetbrains.annotations.NotNull;

/** Creates the "AI Usage" side panel. */
public final class UsageToolWindowFactory implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        UsagePanel panel = new UsagePanel(project);
        // The third argument false makes the content not lockable.
        Content content = ContentFactory.getInstance()
                .createContent(panel.getComponent(), "", false);
        content.setDisposer(panel);          // the panel is disposed together with its content
        toolWindow.getContentManager().addContent(content);
    }
}
