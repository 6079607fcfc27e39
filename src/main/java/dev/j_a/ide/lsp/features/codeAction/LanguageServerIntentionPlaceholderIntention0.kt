/*
 * Binds LanguageServerPlaceholderIntention to index 0 as its own concrete class.
 */
package dev.j_a.ide.lsp.features.codeAction

class LanguageServerIntentionPlaceholderIntention0 : LanguageServerPlaceholderIntention(0)
