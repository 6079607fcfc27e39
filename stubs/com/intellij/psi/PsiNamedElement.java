// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
    /** Null for an element without a name. */
    String getName();
}
