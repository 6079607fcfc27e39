// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.fileTypes

/** A kind of file, by its unique [name]. */
interface FileType {
    val name: String
}

/** The file type of every file of the stand-in. */
class PlainTextFileType private constructor() : FileType {
    override val name: String = "PLAIN_TEXT"

    companion object {
        @JvmField
        val INSTANCE = PlainTextFileType()
    }
}

object FileTypes {
    @JvmField
    val PLAIN_TEXT: FileType = PlainTextFileType.INSTANCE
}
