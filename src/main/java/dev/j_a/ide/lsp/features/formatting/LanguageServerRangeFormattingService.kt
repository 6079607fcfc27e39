/*
 * Range formatting service whose behavior comes entirely from its base class, given true.
 */
package dev.j_a.ide.lsp.features.formatting

class LanguageServerRangeFormattingService : AbstractLanguageServerFormattingService(true)
