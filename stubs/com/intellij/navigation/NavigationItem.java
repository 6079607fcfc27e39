// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

/** An entry of a go-to popup (Java, so that Kotlin reads its name both as `getName()` and as `name`). */
public interface NavigationItem extends Navigatable {
    String getName();

    ItemPresentation getPresentation();
}
