/*
 * Binds LanguageServerPlaceholderIntention to index 2 as its own concrete class.
 */
package dev.j_a.ide.lsp.features.codeAction

class LanguageServerIntentionPlaceholderIntention2 : LanguageServerPlaceholderIntention(2)
