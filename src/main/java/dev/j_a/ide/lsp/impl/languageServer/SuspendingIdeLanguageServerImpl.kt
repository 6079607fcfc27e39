/*
 * Logger shared by this package, using a single fixed category name.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance("#dev.j_a.lsp.server")
