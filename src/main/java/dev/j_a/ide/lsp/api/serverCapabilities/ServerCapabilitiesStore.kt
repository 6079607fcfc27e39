package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.glob.Globs
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.Unregistration

/**
 * What a server offers: the static capabilities of its initialize result and the registrations it made
 * since (`client/registerCapability`).
 */
interface ServerCapabilitiesStore {
    val staticCapabilities: ServerCapabilities

    /**
     * Takes the static capabilities of the initialize result.
     */
    fun init(capabilities: ServerCapabilities)

    /**
     * Adds a registration the server made later.
     */
    fun register(registration: Registration)

    /**
     * Removes the registration that [unregistration] names.
     */
    fun unregister(unregistration: Unregistration)

    /** [listener] hears of every change to the registrations of [request]. */
    fun addListener(request: ServerRequest<*>, listener: ServerCapabilitiesListener)

    fun contains(feature: ServerFeature<*>): Boolean

    /** The current registrations of [request]. */
    fun <O> get(request: ServerRequest<O>): ServerRegistrations<O>
}

/** Hears of changed registrations of one method. */
fun interface ServerCapabilitiesListener {
    fun serverCapabilitiesChanged(capabilitiesStore: ServerCapabilitiesStore, method: String)
}

/** The options of the registrations of one request, in registration order; null for a registration without options. */
class ServerRegistrations<O>(private val options: List<O?>) {
    /** The options of the first registration whose document selector takes [file] with [languageId]; any registration without a file. */
    fun findOptions(file: VirtualFile?, languageId: String?): O? = options.firstOrNull { it.appliesTo(file, languageId) }

    /** The options of the first registration. */
    @Suppress("UNCHECKED_CAST")
    fun <T> findOptions(): T? = findOptions(null, null) as T?

    /** The options of the registrations that take [file] with [languageId]; all of them without a file. */
    fun filter(file: VirtualFile?, languageId: String?): List<O?> = options.filter { it.appliesTo(file, languageId) }

    /** Whether a registration that takes [file] has options that [accepted] accepts. */
    fun any(file: VirtualFile?, languageId: String?, accepted: (O?) -> Boolean): Boolean =
        options.any { it.appliesTo(file, languageId) && accepted(it) }

    /**
     * Options of another type, or without a document selector, apply to every file.
     */
    private fun Any?.appliesTo(file: VirtualFile?, languageId: String?): Boolean {
        val selector = (this as? TextDocumentRegistrationOptions)?.documentSelector ?: return true
        // Without a file every registration applies; else one filter must match, each of its
        // language, scheme and glob pattern being absent or equal. A filter with only the scheme
        // `file` takes any local file.
        return file == null || selector.any { filter ->
            (filter.language == null || filter.language == languageId) &&
                (filter.scheme == null || filter.scheme == file.fileSystem.protocol) &&
                (filter.pattern == null || Globs.isGlobMatching(filter.pattern, file.path))
        }
    }
}
