package dev.j_a.ide.lsp.api.statusBar

/** The state of a server as the IDE shows it. */
enum class LanguageServerStatus { Starting, Started, Stopping, Failed }
