package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger

/** The logger of the library's code that belongs to no single server. */
val lspClientLogger: Logger = Logger.getInstance("#dev.j_a.lsp")
