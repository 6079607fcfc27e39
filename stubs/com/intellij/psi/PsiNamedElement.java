// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi;

/** An element with a name, null where it has none. */
public interface PsiNamedElement extends PsiElement {
    String getName();
}
