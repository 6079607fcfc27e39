// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

/** Something the IDE shows documentation for. */
interface DocumentationTarget {
    fun createPointer(): Pointer<out DocumentationTarget>

    /** Called in a read action. */
    fun computePresentation(): TargetPresentation

    /** The short hint shown on mouse hover, null for none. */
    fun computeDocumentationHint(): String? = null

    /** Called in a read action; null where there is no documentation. */
    fun computeDocumentation(): DocumentationResult? = null
}
