// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.Expression

/** A variable of a template: its [name], and the expressions that fill it. */
class Variable(
    val name: String,
    val expression: Expression?,
    val defaultValueExpression: Expression?,
    val isAlwaysStopAt: Boolean,
    val skipOnStart: Boolean,
) {
    constructor(name: String, expression: Expression?, defaultValueExpression: Expression?, alwaysStopAt: Boolean) :
        this(name, expression, defaultValueExpression, alwaysStopAt, false)
}
