// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

/** The default colours of the kinds of text every language has. */
object DefaultLanguageHighlighterColors {
    /**
     * Each key here is created without a fallback key, whereas the platform gives many of them
     * one, such as INTERFACE_NAME falling back to CLASS_NAME.
     */
    @JvmField val HIGHLIGHTED_REFERENCE = createTextAttributesKey("DEFAULT_HIGHLIGHTED_REFERENCE")
    @JvmField val KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD")
    @JvmField val NUMBER = createTextAttributesKey("DEFAULT_NUMBER")
    @JvmField val STRING = createTextAttributesKey("DEFAULT_STRING")
    @JvmField val LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT")
    @JvmField val DOC_COMMENT = createTextAttributesKey("DEFAULT_DOC_COMMENT")
    @JvmField val OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN")
    @JvmField val CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME")
    @JvmField val INTERFACE_NAME = createTextAttributesKey("DEFAULT_INTERFACE_NAME")
    @JvmField val METADATA = createTextAttributesKey("DEFAULT_METADATA")
    @JvmField val CONSTANT = createTextAttributesKey("DEFAULT_CONSTANT")
    @JvmField val LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE")
    @JvmField val PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER")
    @JvmField val INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD")
    @JvmField val STATIC_FIELD = createTextAttributesKey("DEFAULT_STATIC_FIELD")
    @JvmField val INSTANCE_METHOD = createTextAttributesKey("DEFAULT_INSTANCE_METHOD")
    @JvmField val STATIC_METHOD = createTextAttributesKey("DEFAULT_STATIC_METHOD")
    @JvmField val FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION")
    @JvmField val FUNCTION_CALL = createTextAttributesKey("DEFAULT_FUNCTION_CALL")
}
