// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.template

import com.intellij.codeInsight.template.impl.Variable
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Creates and runs live templates. */
@Service(Service.Level.PROJECT)
class TemplateManager(private val project: Project) {
    fun createTemplate(key: String, group: String): Template = Template()

    /**
     * Inserts [template] at the caret and finishes it at once, as a user who accepts every variable as it starts:
     * a variable gets its expression's text (else its default's, else nothing; of a choice, the first offered, which is
     * printed as the popup shows it), its later segments the same text. Lines after the first take the indentation
     * of the caret's line. The caret ends at the end segment, else after the text. Runs in a write action.
     */
    fun startTemplate(editor: Editor, template: Template) {
        val document = editor.document
        val start = editor.caretModel.offset
        val lineStart = document.getLineStartOffset(document.getLineNumber(start))
        val indent = document.charsSequence.subSequence(lineStart, start).takeWhile { it == ' ' || it == '\t' }
        val values = HashMap<String, String>()
        val text = StringBuilder()
        var end = -1
        for (segment in template.segments) when (segment) {
            is Template.Text -> text.append(segment.text.replace("$$", "$"))
            is Template.VariableSegment -> text.append(values.getOrPut(segment.name) { valueOf(template.variables.find { it.name == segment.name }) })
            Template.End -> end = text.length
        }
        val inserted = text.toString().replace("\n", "\n$indent")
        val endOffset = if (end < 0) inserted.length else text.substring(0, end).replace("\n", "\n$indent").length
        document.insertString(start, inserted)
        editor.caretModel.moveToOffset(start + endOffset)
    }

    private fun valueOf(variable: Variable?): String {
        val expression = variable?.expression ?: return variable?.defaultValueExpression?.calculateResult()?.toString().orEmpty()
        val choices = expression.lookupStrings
        if (choices.isNotEmpty()) {
            println("Choose ${variable.name}: ${choices.joinToString(" | ")} -> ${choices.first()}")
            return choices.first()
        }
        return (expression.calculateResult() ?: variable.defaultValueExpression?.calculateResult())?.toString().orEmpty()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): TemplateManager = project.getService(TemplateManager::class.java)
    }
}
