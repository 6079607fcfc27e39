// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInspection.ex

/** A named set of inspection settings. */
class InspectionProfileImpl(val name: String) {
    override fun toString(): String = name
}
