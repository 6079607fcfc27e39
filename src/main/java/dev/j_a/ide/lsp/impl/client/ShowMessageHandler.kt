/*
 * Presents a server message in one of two ways chosen by the display type. One is a notification
 * in the ShowMessage group, whose severity follows the message type. The other is a dialog that
 * uses an icon matching the message type. The title comes from the caller; the project comes from
 * the client.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages

import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/**
 * Shows a message from the language server either as a notification
 * or as a dialog, depending on the requested display type.
 */
internal class ShowMessageHandler(
    private val messageParams: MessageParams,
    private val displayType: ClientWindowUserInterfaceSupport.MessageDisplayType,
    private val userInterfaceSupport: ClientWindowUserInterfaceSupport,
    private val title: String,
    private val client: DefaultIdeLanguageClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val icon = DefaultIdeLanguageClient.getMessageIcon(messageParams.type)
        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
            // Error, Warning and Info map directly; Log and any other message type fall back to
            // INFORMATION.
            val notificationType = when (messageParams.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                MessageType.Info -> NotificationType.INFORMATION
                else -> NotificationType.INFORMATION
            }

            // Passing client.project to notify attaches the notification to that project.
            userInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage)
                .createNotification(title, messageParams.message, notificationType).notify(client.project)
        } else {
            // Every display type other than Notification ends up here and shows a dialog.
            Messages.showMessageDialog(
                client.project,
                messageParams.message,
                title,
                icon,
            )
        }
    }
}
