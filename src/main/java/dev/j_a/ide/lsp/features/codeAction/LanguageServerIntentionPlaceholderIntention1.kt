/*
 * Binds LanguageServerPlaceholderIntention to index 1 as its own concrete class.
 */
package dev.j_a.ide.lsp.features.codeAction

class LanguageServerIntentionPlaceholderIntention1 : LanguageServerPlaceholderIntention(1)
