// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation;

import javax.swing.Icon;

/** How an element is shown in a list or tree: its text, its location after it and its icon. */
public interface ItemPresentation {
    String getPresentableText();

    default String getLocationString() {
        return null;
    }

    Icon getIcon(boolean unused);
}
