// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInspection.ex

import com.intellij.openapi.project.Project

object EditInspectionToolsSettingsAction {
    /** The settings dialog is not modelled: it prints what it would show. */
    @JvmStatic
    fun editToolSettings(project: Project, profile: InspectionProfileImpl, selectedToolShortName: String): Boolean {
        println("[settings] Inspections of profile $profile" + if (selectedToolShortName.isEmpty()) "" else ": $selectedToolShortName")
        // Always true here, where the platform returns whether the user accepted the settings
        // dialog.
        return true
    }
}
