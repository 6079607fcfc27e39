// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation;

import javax.swing.Icon;

/** How an element is shown in a list or tree: its text and icon. */
public interface ItemPresentation {
    String getPresentableText();

    Icon getIcon(boolean unused);
}
