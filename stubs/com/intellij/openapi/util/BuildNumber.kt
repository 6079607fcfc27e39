// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

/** The build of the IDE; only its baseline version. */
class BuildNumber(val baselineVersion: Int) {
    override fun toString(): String = "$baselineVersion"
}
