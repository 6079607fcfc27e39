package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** Shows the messages of a server (`window/showMessage`). */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification, Dialog }

    /**
     * By default both types map to one group; an override of getMessageGroup can split them.
     */
    enum class LanguageServerMessageGroupType { ShowMessage, RenameError }

    /** Log messages are suppressed, every other message is a notification. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    /** Shows the message with [title] as [displayType]; called on the EDT. */
    open fun showMessage(project: Project, params: MessageParams, displayType: MessageDisplayType, title: String) {
        // A dialog ignores the message type. Only notifications show error or warning levels.
        if (displayType == MessageDisplayType.Dialog) {
            Messages.showMessageDialog(project, params.message, title, null)
            return
        }
        val type = when (params.type) {
            // Error and Warning map directly. Info, Log and a missing type become information.
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        // The group is always asked for as ShowMessage.
        getMessageGroup(LanguageServerMessageGroupType.ShowMessage).createNotification(title, params.message, type).notify(project)
    }

    /**
     * Every group type returns the same group by default, and that group must be registered under
     * MESSAGES_GROUP_ID.
     */
    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(MESSAGES_GROUP_ID)

    companion object {
        /** The notification group registered in the plugin descriptor. */
        const val MESSAGES_GROUP_ID = "dev.j_a.lsp.messages"
    }
}
