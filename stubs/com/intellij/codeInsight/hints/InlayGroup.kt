// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints

/** The group of the inlay settings a provider is listed under. */
enum class InlayGroup { TYPES_GROUP, PARAMETERS_GROUP, OTHER_GROUP }
