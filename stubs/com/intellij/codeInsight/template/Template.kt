// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.template

import com.intellij.codeInsight.template.impl.Variable

/**
 * A live template: text segments, variable segments (a name may repeat: its later segments mirror the first)
 * and the end segment where the caret goes once the template is finished. `$$` in a text segment is a `$`.
 */
class Template internal constructor() {
    internal sealed interface Segment
    internal class Text(val text: String) : Segment
    internal class VariableSegment(val name: String) : Segment
    internal object End : Segment

    internal val segments = ArrayList<Segment>()
    private val variableList = ArrayList<Variable>()

    var isToReformat: Boolean = false

    /** The variables, in the order they were added. */
    val variables: List<Variable> get() = variableList

    fun addTextSegment(text: String) {
        segments += Text(text)
    }

    fun addVariableSegment(name: String) {
        segments += VariableSegment(name)
    }

    fun addEndVariable() {
        segments += End
    }

    fun addVariable(variable: Variable) {
        variableList += variable
    }
}
