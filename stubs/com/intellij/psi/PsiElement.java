// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi;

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

    default int getTextOffset() {
        return getTextRange().getStartOffset();
    }
}
