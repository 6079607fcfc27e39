package dev.j_a.ide.lsp.features.workspaceSymbol
