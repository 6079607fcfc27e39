/*
 * Checks Globs.isGlobMatching against pairs of glob and path, asserting the expected result for
 * each pair with the pair in the failure message. The pairs cover the syntax elements and how
 * absolute globs differ from relative ones.
 */
package dev.j_a.ide.lsp.glob

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GlobsTest {
    private fun assertMatches(expected: Boolean, vararg cases: Pair<String, String>) {
        for ((glob, path) in cases) assertEquals(expected, Globs.isGlobMatching(glob, path), "$glob ~ $path")
    }

    @Test
    fun `matches each syntax element`() {
        // ** matches zero segments as well as several, braces give alternatives, and [!...]
        // negates a class.
        assertMatches(
            true,
            "/p/*.ts" to "/p/a.ts",
            "/p/?.ts" to "/p/a.ts",
            "/p/**/a.ts" to "/p/a.ts",
            "/p/**/a.ts" to "/p/x/y/a.ts",
            "/p/**" to "/p/x/y.js",
            "/p/*.{ts,js}" to "/p/a.js",
            "/p/a[0-9].ts" to "/p/a7.ts",
            "/p/a[!0-9].ts" to "/p/ab.ts",
        )
        // * stops at '/', '.' is literal, ? takes exactly one character, and a class takes one
        // character of its set.
        assertMatches(
            false,
            "/p/*.ts" to "/p/s/a.ts",
            "/p/*.ts" to "/p/a_ts",
            "/p/?.ts" to "/p/ab.ts",
            "/p/*.{ts,js}" to "/p/a.css",
            "/p/a[0-9].ts" to "/p/ab.ts",
            "/p/a[!0-9].ts" to "/p/a7.ts",
        )
    }

    @Test
    fun `anchors absolute globs and matches others at any depth`() {
        // Globs not starting with '/' match at the end of the path at any depth.
        assertMatches(
            true,
            "**/*.ts" to "/home/u/p/a.ts",
            "**/node_modules/**" to "/home/u/p/node_modules/x/y.js",
            // a glob of several segments, at the path's end
            "src/*.ts" to "/home/u/p/src/a.ts",
        )
        // An absolute glob must match from the root; a relative one must match whole segments and
        // reach the path's end.
        assertMatches(
            false,
            "/p/a.ts" to "/q/p/a.ts",
            "src/*.ts" to "/home/u/p/xsrc/a.ts",
            "src/*.ts" to "/home/u/p/src/x/a.ts",
        )
    }
}
