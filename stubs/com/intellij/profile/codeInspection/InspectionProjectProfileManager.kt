// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.ex.InspectionProfileImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** The inspection profile of a project: one default profile. */
@Service(Service.Level.PROJECT)
class InspectionProjectProfileManager(private val project: Project) {
    /**
     * Fixed here; in the IDE the project's current profile can be switched.
     */
    val currentProfile: InspectionProfileImpl = InspectionProfileImpl("Default")

    companion object {
        @JvmStatic
        fun getInstance(project: Project): InspectionProjectProfileManager = project.getService(InspectionProjectProfileManager::class.java)
    }
}
