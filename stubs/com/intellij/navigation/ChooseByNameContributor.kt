// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.indexing.IdFilter

/** Gives the names and items of a go-to popup (Go to Class, Go to Symbol). */
interface ChooseByNameContributor {
    companion object {
        @JvmField
        val CLASS_EP_NAME = ExtensionPointName<ChooseByNameContributor>("com.intellij.gotoClassContributor")

        @JvmField
        val SYMBOL_EP_NAME = ExtensionPointName<ChooseByNameContributor>("com.intellij.gotoSymbolContributor")
    }
}

interface ChooseByNameContributorEx : ChooseByNameContributor {
    fun processNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?)
    fun processElementsWithName(name: String, processor: Processor<in NavigationItem>, parameters: FindSymbolParameters)
}

/** Takes the names for the whole parameters of the search. */
interface ChooseByNameContributorEx2 : ChooseByNameContributorEx {
    fun processNames(processor: Processor<in String>, parameters: FindSymbolParameters)
}
