package dev.j_a.ide.lsp.api

import com.intellij.DynamicBundle
import java.util.function.Supplier

/** The texts of this library, from `messages/LanguageServerMessageBundle.properties`. */
object LanguageServerMessageBundle : DynamicBundle("messages.LanguageServerMessageBundle") {
    /** The text of [key] with [params] in its `{0}`, `{1}`, ... places. */
    @JvmStatic
    fun i18n(key: String, vararg params: Any): String = getMessage(key, *params)

    /** The text of [key] with [params], looked up when it is shown. */
    @JvmStatic
    fun lazyI18n(key: String, vararg params: Any): Supplier<String> = Supplier { i18n(key, *params) }
}
