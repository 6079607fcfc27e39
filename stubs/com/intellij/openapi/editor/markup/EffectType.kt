// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.markup

enum class EffectType { BOXED, BOLD_DOTTED_LINE }
