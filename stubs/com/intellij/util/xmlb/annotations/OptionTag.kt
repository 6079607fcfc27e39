// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.xmlb.annotations

/** The name a field of a stored state is written under. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class OptionTag(val value: String = "")
