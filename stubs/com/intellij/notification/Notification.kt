// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

/** Notifications are printed. */
class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * Prints the notification to standard output and ignores the project, whereas the platform
     * shows it in the IDE.
     */
    fun notify(project: Project?) = println("[notification $type] $title: $content")
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
    fun getNotificationGroup(groupId: String): NotificationGroup = NotificationGroup(groupId)

    companion object {
        private val INSTANCE = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = INSTANCE
    }
}
