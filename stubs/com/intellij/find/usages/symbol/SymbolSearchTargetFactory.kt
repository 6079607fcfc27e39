// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.find.usages.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.model.Symbol
import com.intellij.openapi.project.Project

/** Extension point `com.intellij.lang.symbolSearchTarget` (`forClass` the class of [T]): the search target of a symbol, null for none. */
interface SymbolSearchTargetFactory<T : Symbol> {
    fun searchTarget(project: Project, symbol: T): SearchTarget?
}
