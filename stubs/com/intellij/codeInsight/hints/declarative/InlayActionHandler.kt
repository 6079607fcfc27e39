// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/** Handles a click on a part of a declarative hint whose action data names it (`codeInsight.inlayActionHandler`, by `handlerId`). */
interface InlayActionHandler {
    fun handleClick(editor: Editor, payload: InlayActionPayload)

    companion object {
        private const val EP = "com.intellij.codeInsight.inlayActionHandler"

        /** The handler registered under [handlerId]. */
        fun getActionHandler(handlerId: String): InlayActionHandler? =
            ComponentManagerImpl.descriptor.extensions[EP].orEmpty().indexOfFirst { it["handlerId"] == handlerId }
                .let { ExtensionPointName<InlayActionHandler>(EP).extensionList.getOrNull(it) }
    }
}

/** What a click on a part of a hint hands to its handler. */
interface InlayActionPayload

class StringInlayActionPayload(val text: String) : InlayActionPayload

/** The click action of a part of a hint: [payload] for the handler registered under [handlerId]. */
class InlayActionData(val payload: InlayActionPayload, val handlerId: String)
