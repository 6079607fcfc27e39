// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/** An element of a file's PSI. Java, so that the project's own elements override its getters as functions. */
public interface PsiElement extends UserDataHolder {
    Project getProject();

    String getText();

    TextRange getTextRange();

    boolean isValid();

    /** The element holding this one, null for a file. */
    default PsiElement getParent() {
        return null;
    }

    /** The file of this element, null for one outside any file. */
    default PsiFile getContainingFile() {
        return null;
    }

    default int getTextOffset() {
        return getTextRange().getStartOffset();
    }

    default int getTextLength() {
        return getTextRange().getLength();
    }

    /** The first element this one holds, null for a leaf. */
    default PsiElement getFirstChild() {
        return null;
    }

    default PsiElement getLastChild() {
        // Assumes at most one child; in the platform this is the last of several.
        return getFirstChild();
    }

    /** The stand-in's PSI has no syntax tree: an element is its own node. */
    default ASTNode getNode() {
        PsiElement element = this;
        return () -> element;
    }
}
