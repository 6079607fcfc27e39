// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.awt.Color;

/**
 * A node of a tree as the IDE shows it: its icon, colour and place among its siblings ({@link #getIndex()}), under
 * its parent's node. Java, as in the IDE, so that subclasses assign its fields.
 */
public abstract class NodeDescriptor<E> {
    private final Project myProject;
    private final NodeDescriptor<?> myParentDescriptor;
    protected Color myColor;
    private Icon myIcon;
    private int myIndex = -1;

    public NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
        myProject = project;
        myParentDescriptor = parentDescriptor;
    }

    public final Project getProject() {
        return myProject;
    }

    public final NodeDescriptor<?> getParentDescriptor() {
        return myParentDescriptor;
    }

    /** Computes what the node shows; true where that changed. */
    public abstract boolean update();

    public abstract E getElement();

    public final Icon getIcon() {
        return myIcon;
    }

    public final void setIcon(Icon icon) {
        myIcon = icon;
    }

    public final Color getColor() {
        return myColor;
    }

    public int getIndex() {
        return myIndex;
    }

    public void setIndex(int index) {
        myIndex = index;
    }

    /** Whether the node never has children, so that it shows no expand arrow. */
    public boolean isWasDeclaredAlwaysLeaf() {
        return false;
    }
}
