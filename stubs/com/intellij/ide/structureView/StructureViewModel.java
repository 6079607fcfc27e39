// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.structureView;

/** The tree of the structure view of a file, and the value of its node at the editor's caret. */
public interface StructureViewModel {
    StructureViewTreeElement getRoot();

    Object getCurrentEditorElement();

    /** Tells the view which nodes are leaves without asking for their children. */
    interface ElementInfoProvider {
        boolean isAlwaysShowsPlus(StructureViewTreeElement element);

        boolean isAlwaysLeaf(StructureViewTreeElement element);
    }
}
