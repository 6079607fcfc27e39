package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands out integer progress tokens, each one new for this sequence; safe for concurrent use.
 */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    /**
     * The counter starts at 0, so the first token is 1.
     */
    fun nextToken(): Either<String, Int> = Either.forRight(last.incrementAndGet())
}
