// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;

/**
 * A node of a hierarchy: an element, shown as its highlighted text; the base node is the one the hierarchy was opened
 * on. Its children, once built, are kept ({@link #getCachedChildren()}). Java, as in the IDE, so that subclasses assign
 * its fields.
 */
public abstract class HierarchyNodeDescriptor extends NodeDescriptor<Object> {
    protected CompositeAppearance myHighlightedText = new CompositeAppearance();
    private final PsiElement myElement;
    private final boolean myIsBase;
    private Object[] myCachedChildren;

    protected HierarchyNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor, PsiElement element, boolean isBase) {
        super(project, parentDescriptor);
        myElement = element;
        myIsBase = isBase;
    }

    public final PsiElement getPsiElement() {
        return myElement;
    }

    public final boolean isBase() {
        return myIsBase;
    }

    /** The node itself, as the IDE's tree holds it. */
    @Override
    public final Object getElement() {
        return this;
    }

    public final CompositeAppearance getHighlightedText() {
        return myHighlightedText;
    }

    public final Object[] getCachedChildren() {
        return myCachedChildren;
    }

    public final void setCachedChildren(Object[] cachedChildren) {
        myCachedChildren = cachedChildren;
    }

    protected Icon getIcon(PsiElement element) {
        return element instanceof Iconable iconable ? iconable.getIcon(0) : null;
    }

    /** Shows the element's name and icon. */
    @Override
    public boolean update() {
        CompositeAppearance old = myHighlightedText;
        myHighlightedText = new CompositeAppearance();
        if (myElement instanceof PsiNamedElement named && named.getName() != null) {
            myHighlightedText.getEnding().addText(named.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
        }
        setIcon(getIcon(myElement));
        return !old.equals(myHighlightedText);
    }

    @Override
    public String toString() {
        return myHighlightedText.getText();
    }
}
