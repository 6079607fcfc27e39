package dev.j_a.ide.lsp.api.json

import com.google.gson.Gson
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/** JSON as the LSP connection writes it, so that protocol types convert to and from JSON. */
object LanguageServerGson {
    /**
     * The Gson of lsp4j's message handler, with its adapters for protocol types; built on first
     * use.
     */
    private val gson: Gson by lazy { MessageJsonHandler(emptyMap()).gson }

    @JvmStatic
    fun getDefaultGson(): Gson = gson
}
