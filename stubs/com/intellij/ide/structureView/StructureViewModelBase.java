// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

/** A structure view model of a file with a fixed root, following [editor] when there is one. */
public class StructureViewModelBase implements StructureViewModel {
    private final Editor editor;
    private final StructureViewTreeElement root;

    public StructureViewModelBase(PsiFile file, Editor editor, StructureViewTreeElement root) {
        this.editor = editor;
        this.root = root;
    }

    public Editor getEditor() {
        return editor;
    }

    @Override
    public StructureViewTreeElement getRoot() {
        return root;
    }

    @Override
    public Object getCurrentEditorElement() {
        // Null here; the IDE finds the caret's element.
        return null;
    }
}
