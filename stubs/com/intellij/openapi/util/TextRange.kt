// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

interface Segment {
    val startOffset: Int
    val endOffset: Int
}

/** An immutable `[startOffset, endOffset)` span of text. */
open class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
    init {
        require(startOffset in 0..endOffset) { "Invalid range [$startOffset, $endOffset)" }
    }

    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset == endOffset

    fun substring(str: String): String = str.substring(startOffset, endOffset)
    fun subSequence(source: CharSequence): CharSequence = source.subSequence(startOffset, endOffset)
    fun shiftLeft(delta: Int): TextRange = TextRange(startOffset - delta, endOffset - delta)
    fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
    fun containsRange(startOffset: Int, endOffset: Int): Boolean = this.startOffset <= startOffset && endOffset <= this.endOffset
    fun contains(offset: Int): Boolean = offset in startOffset until endOffset

    override fun equals(other: Any?): Boolean = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode(): Int = startOffset * 31 + endOffset
    override fun toString(): String = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic
        fun create(segment: Segment): TextRange = TextRange(segment.startOffset, segment.endOffset)

        @JvmStatic
        fun create(startOffset: Int, endOffset: Int): TextRange = TextRange(startOffset, endOffset)
    }
}
