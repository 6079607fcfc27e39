/*
 * Shows a server's message request as an IDE dialog whose buttons are the request's action titles,
 * then returns the action matching the pressed button.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.openapi.ui.Messages

import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.ShowMessageRequestParams

internal suspend fun DefaultIdeLanguageClient.showMessageRequestDialog(requestParams: ShowMessageRequestParams, title: String): MessageActionItem? {
    val icon = DefaultIdeLanguageClient.getMessageIcon(requestParams.type)
    val choices = requestParams.actions?.let { actions -> actions.map { it.title }.toTypedArray() } ?: emptyArray()
    // Button 0 is the default, and the returned index matches requestParams.actions because the
    // titles were mapped in the same order.
    val choice = Messages.showDialog(project, requestParams.message, title, choices, 0, icon)
    // -1 means the dialog was closed without choosing an action
    return if (choice == -1) null else requestParams.actions[choice]
}
