package dev.j_a.ide.lsp.glob

import java.util.concurrent.ConcurrentHashMap

/**
 * Matches LSP glob patterns against absolute paths with forward slashes.
 */
object Globs {
    /**
     * Each distinct glob is compiled once and kept for the life of the process. Under a race,
     * getOrPut may compile the same glob twice, which gives equal regexes.
     */
    private val regexes = ConcurrentHashMap<String, Regex>()

    /**
     * Whether [path] matches [glob]: `*` (chars of one segment), `?` (one char of a segment),
     * `**` (any number of segments), `{a,b}`, `[0-9]` and `[!0-9]`. A glob starting with `/`
     * must match the whole path. Any other glob must match the path's end from a segment start,
     * as if it began with `**` and a slash: a plain glob for all TypeScript files matches them at
     * any depth, and `src/a.ts` matches `/project/src/a.ts`.
     */
    fun isGlobMatching(glob: String, path: String): Boolean =
        regexes.getOrPut(glob) { toRegex(glob) }.matches(path)

    private fun toRegex(glob: String): Regex {
        val regex = StringBuilder(if (glob.startsWith('/')) "" else "(?:.*/)?")
        var braces = 0
        var i = 0
        while (i < glob.length) {
            // From here on i points past c, so glob[i] is the character after c.
            val c = glob[i++]
            val negated = c == '[' && glob.getOrNull(i) == '!'
            // The search for ']' skips the first member, so in "[]a]" or "[!]a]" a leading ']' is
            // a member. Without a closing ']', classEnd is -1 and '[' is escaped as a literal.
            val classEnd = if (c == '[') glob.indexOf(']', if (negated) i + 2 else i + 1) else -1
            when {
                c == '*' && glob.getOrNull(i) == '*' -> {
                    i++
                    if (glob.getOrNull(i) == '/') {
                        i++
                        regex.append("(?:.*/)?")
                    } else {
                        regex.append(".*")
                    }
                }
                c == '*' -> regex.append("[^/]*")
                c == '?' -> regex.append("[^/]")
                c == '{' -> {
                    braces++
                    regex.append("(?:")
                }
                // A '}' or ',' outside braces falls through to the literal branch and is escaped.
                c == '}' && braces > 0 -> {
                    braces--
                    regex.append(')')
                }
                c == ',' && braces > 0 -> regex.append('|')
                classEnd > 0 -> {
                    regex.append(if (negated) "[^" else "[")
                    // Members are copied as written apart from escaping, so ranges such as 0-9
                    // keep their '-'. '&' and '^' are escaped because Java regex gives "&&" and a
                    // leading '^' special meaning inside a class.
                    for (member in glob.substring(if (negated) i + 1 else i, classEnd)) {
                        if (member in "\\[]&^") regex.append('\\')
                        regex.append(member)
                    }
                    regex.append(']')
                    i = classEnd + 1
                }
                else -> {
                    if (c in "\\^$.|?*+()[]{}") regex.append('\\')
                    regex.append(c)
                }
            }
        }
        // An unclosed brace from the server closes at the end
        repeat(braces) { regex.append(')') }
        // matches() needs the whole path to match. A class Java cannot compile, such as [z-a],
        // throws PatternSyntaxException out of isGlobMatching, and nothing is cached for that
        // glob.
        return Regex(regex.toString())
    }
}
