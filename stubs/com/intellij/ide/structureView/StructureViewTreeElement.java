// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.pom.Navigatable;

/** A node of the structure view; its value is what the node stands for (an element, a symbol). */
public interface StructureViewTreeElement extends TreeElement, Navigatable {
    Object getValue();
}
