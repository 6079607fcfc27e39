// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.execution.process

/** Controls a running process. */
abstract class ProcessHandler {
    abstract val isProcessTerminated: Boolean
    abstract fun destroyProcess()
}

/** The handler of an operating-system process. */
open class OSProcessHandler(val process: Process, val commandLine: String) : ProcessHandler() {
    override val isProcessTerminated: Boolean get() = !process.isAlive
    override fun destroyProcess() {
        process.destroy()
    }

    override fun toString(): String = "OSProcessHandler[$commandLine]"
}
