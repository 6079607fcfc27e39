// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

/** A node of a tree view: how it is shown, and its children. */
public interface TreeElement {
    ItemPresentation getPresentation();

    TreeElement[] getChildren();
}
