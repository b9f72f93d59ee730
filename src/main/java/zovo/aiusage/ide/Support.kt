/*
 * Holds fixed link targets for support pages and for related tools, which are listed as
 * name-to-address pairs.
 */
package zovo.aiusage.ide

/** Support links and other tools; "More Tools" entries point at specific product pages. */
object Support {
    /**
     * The repository, sponsor and profile links all point at the same account.
     */
    const val REPO = "https://github.com/sample-dev/ai-usage-meter-jetbrains"
    const val SPONSORS = "https://github.com/sponsors/sample-dev"
    const val PROFILE = "https://github.com/sample-dev"
    /**
     * UPGRADE adds a src query parameter to its address; in MORE below, each pair puts the display
     * name first and the address second, in display order.
     */
    const val UPGRADE = "https://jetbrains.vendor.example/upgrade/?src=jb-35877"
    // Each plugin's specific marketplace product page.
    val MORE = listOf(
        "Context Drift for JetBrains" to "https://plugins.jetbrains.com/plugin/35875",
        "AI Usage Meter for VS Code" to "https://marketplace.visualstudio.com/items?itemName=zovo.ai-usage-meter",
        "Claude Code & Codex History Viewer for VS Code" to "https://marketplace.visualstudio.com/items?itemName=zovo.agent-session-viewer",
        "JSONL Viewer for VS Code" to "https://marketplace.visualstudio.com/items?itemName=zovo.zovo-jsonl-viewer",
    )
}
