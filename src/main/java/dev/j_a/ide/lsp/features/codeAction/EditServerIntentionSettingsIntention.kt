/*
 * An intention that is offered in every editor and file and, when invoked, opens the inspection
 * tool settings of the project's current inspection profile.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.impl.BaseIntentionAction
import com.intellij.codeInspection.ex.EditInspectionToolsSettingsAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiFile

class EditServerIntentionSettingsIntention() : BaseIntentionAction() {
    init {
        // The label is set once at construction, so the menu entry shows the same text as the
        // family name.
        setText(getFamilyName())
    }

    override fun getFamilyName(): String = "Edit Server Intention Settings"

    /**
     * Always returns true, even when editor or file is null, so the action is listed everywhere.
     */
    override fun isAvailable(
        project: Project,
        editor: Editor?,
        file: PsiFile?,
    ): Boolean = true

    @Suppress("UnstableApiUsage")
    override fun invoke(
        project: Project,
        editor: Editor?,
        file: PsiFile?,
    ) {
        val projectProfile = InspectionProjectProfileManager.getInstance(project).currentProfile
        EditInspectionToolsSettingsAction.editToolSettings(
            project,
            projectProfile,
            "",
        )
    }
}
