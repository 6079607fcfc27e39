// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;

/** A file as plain text: the text of its document. Java, so that its virtual file is a platform type as in the IDE. */
public interface PsiFile extends PsiNamedElement, Iconable {
    /** Null for a file that lives in memory only. */
    VirtualFile getVirtualFile();

    Language getLanguage();

    FileViewProvider getViewProvider();

    default FileType getFileType() {
        VirtualFile file = getVirtualFile();
        // Plain text for an in-memory file; in the IDE such a file has the type of its language.
        return file != null ? file.getFileType() : PlainTextFileType.INSTANCE;
    }

    default boolean isWritable() {
        VirtualFile file = getVirtualFile();
        return file != null && file.isWritable();
    }

    @Override
    default PsiFile getContainingFile() {
        return this;
    }

    /** The leaf that holds {@code offset}, null outside the text. */
    PsiElement findElementAt(int offset);

    /** The file the user edits; the stand-in completes in that file, not in a copy. */
    default PsiFile getOriginalFile() {
        return this;
    }

    /** The document of the file; fails where there is none. */
    default Document getFileDocument() {
        Document document = PsiDocumentManager.getInstance(getProject()).getDocument(this);
        if (document == null) throw new IllegalStateException(this + " has no document");
        return document;
    }
}
