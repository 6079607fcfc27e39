/*
 * Whole-document formatting only: false disables range requests.
 */
package dev.j_a.ide.lsp.features.formatting

@Suppress("UnstableApiUsage")
class LanguageServerFileFormattingService : AbstractLanguageServerFormattingService(false)
