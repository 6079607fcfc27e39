// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.pom;

/** Something the user can go to; by default nothing. */
public interface Navigatable {
    default void navigate(boolean requestFocus) {
    }

    default boolean canNavigate() {
        return false;
    }

    default boolean canNavigateToSource() {
        return false;
    }
}
