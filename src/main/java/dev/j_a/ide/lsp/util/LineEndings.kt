package dev.j_a.ide.lsp.util

/**
 * Turns `\r\n` and lone `\r` line ends into `\n`, the only line end a document holds.
 */
fun normalizeLineEndings(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

/**
 * This text with `\n` line ends only; see [normalizeLineEndings].
 */
@JvmName("normalizedLineEndings")
fun String.normalizeLineEndings(): String = normalizeLineEndings(this)
