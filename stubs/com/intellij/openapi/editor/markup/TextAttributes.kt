// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.markup

import java.awt.Color

/** Colours and font of a range of text. */
class TextAttributes(
    val foregroundColor: Color?,
    val backgroundColor: Color?,
    val effectColor: Color?,
    val effectType: EffectType?,
    val fontType: Int,
)
