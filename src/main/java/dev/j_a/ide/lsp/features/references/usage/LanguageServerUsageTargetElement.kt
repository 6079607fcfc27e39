package dev.j_a.ide.lsp.features.references.usage

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import javax.swing.Icon

/**
 * A definition that the server of [configurationId] reports at [textRange] of [file], named [name]: what Find Usages
 * searches the references of.
 */
class LanguageServerUsageTargetElement(
    val configurationId: LanguageServerConfigurationId,
    file: PsiFile,
    textRange: TextRange,
    name: String,
    icon: Icon?,
) : NamedLanguageServerFakePsiElement(file, textRange, name, icon) {
    /** The server, while it runs. */
    val configuration: LanguageServerConfiguration<*>?
        get() = configurationId.find(project)
}
