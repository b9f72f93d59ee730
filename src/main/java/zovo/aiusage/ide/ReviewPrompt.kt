/*
 * Counts uses of the plugin and, once the count reaches a threshold, shows one notification asking
 * for a Marketplace rating. The count and a done flag persist in application-wide properties
 * across restarts, while an atomic flag guards the current session. recordUse does its checks on
 * the calling thread and posts the notification to the UI thread.
 */
package zovo.aiusage.ide

import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Review request: once the use count reaches the threshold the user may get ONE
 * notification linking to the JetBrains Marketplace reviews page. It is shown at most once.
 */
object ReviewPrompt {

    private const val PLUGIN_NAME = "AI Usage Meter"
    const val REVIEWS_URL = "https://plugins.jetbrains.com/plugin/35877/reviews"
    private const val GROUP_ID = "AI Usage Meter"

    /**
     * Both keys live in application-level properties, so the count and the done flag are shared by
     * all projects and survive restarts.
     */
    private const val COUNT_KEY = "zovo.aiusage.review.useCount"
    private const val DONE_KEY = "zovo.aiusage.review.rated_or_dismissed"
    private const val THRESHOLD = 5
    /**
     * Lets only the first caller that crosses the threshold in this session go on, even if two
     * calls race past it before the done flag is saved.
     */
    private val shownInSession = AtomicBoolean(false)

    /** Counts one use. Prompts at most once after the threshold has been reached. */
    @JvmStatic
    fun recordUse(project: Project? = null) {
        val app = ApplicationManager.getApplication() ?: return
        // Tests and headless runs neither count nor prompt.
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return
        try {
            val props = PropertiesComponent.getInstance()
            // Once done is set, counting stops for good.
            if (props.getBoolean(DONE_KEY, false)) return
            // A missing count reads as 0, so the first use stores 1 and the fifth use stores 5,
            // which reaches THRESHOLD.
            val next = props.getInt(COUNT_KEY, 0) + 1
            props.setValue(COUNT_KEY, next, 0)
            if (next < THRESHOLD) return
            if (!shownInSession.compareAndSet(false, true)) return
            // Marked done before showing, so an ignored or closed notification never comes back.
            props.setValue(DONE_KEY, true) // show once, period
            app.invokeLater {
                // This runs later on the UI thread, and by then the project may already be closed.
                if (project != null && project.isDisposed) return@invokeLater
                try {
                    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
                        .createNotification(
                            PLUGIN_NAME,
                            "Enjoying $PLUGIN_NAME? Leave a quick rating on JetBrains Marketplace",
                            NotificationType.INFORMATION
                        )
                        .addAction(NotificationAction.createSimpleExpiring("Rate Plugin") {
                            // Either action sets done and expires the notification.
                            PropertiesComponent.getInstance().setValue(DONE_KEY, true)
                            BrowserUtil.browse(REVIEWS_URL)
                        })
                        .addAction(NotificationAction.createSimpleExpiring("Dismiss") {
                            PropertiesComponent.getInstance().setValue(DONE_KEY, true)
                        })
                        .notify(project)
                } catch (_: Exception) {
                    // A failing notification must never break the caller.
                }
            }
        } catch (_: Exception) {
            // Skip the prompt on any failure, never the caller.
        }
    }
}
