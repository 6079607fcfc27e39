package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.Location

/**
 * Orders locations by URI, then by range start and range end (line before character).
 */
object LocationComparator : Comparator<Location> by compareBy(
    { it.uri },
    { it.range.start.line },
    { it.range.start.character },
    { it.range.end.line },
    { it.range.end.character },
)
