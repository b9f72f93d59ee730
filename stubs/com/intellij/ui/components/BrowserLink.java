/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ui.components;

import com.intellij.ide.BrowserUtil;

/** A link that opens its address. */
public class BrowserLink extends ActionLink {
    public BrowserLink(String text, String url) {
        super(text, e -> BrowserUtil.browse(url));
    }
}
