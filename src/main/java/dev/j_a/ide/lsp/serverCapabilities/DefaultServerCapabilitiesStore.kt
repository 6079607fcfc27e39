/*
 * Holds a server's capabilities in two layers: the static ServerCapabilities that init sets, and a
 * list of dynamic registrations that is added to and removed from at runtime. For a request, get
 * merges both layers. It puts the request's staticOptions taken from the static capabilities
 * first, then one entry for each registration with the request's method. register and unregister
 * synchronously notify the listeners added for that method.
 */
package dev.j_a.ide.lsp.serverCapabilities

import com.google.gson.JsonElement
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRegistrations
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the static capabilities and the dynamic registrations of one server; safe for concurrent use.
 * Registration options stay JSON until a request asks for them in its options type.
 */
class DefaultServerCapabilitiesStore : ServerCapabilitiesStore {
    /**
     * Volatile so that a value set by init is visible to readers on other threads; it stays null
     * until init.
     */
    @Volatile
    private var capabilities: ServerCapabilities? = null
    /**
     * Copy-on-write, so get can filter the list while register or unregister change it.
     * Registering the same registration twice keeps two entries.
     */
    private val registrations = CopyOnWriteArrayList<Registration>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<ServerCapabilitiesListener>>()

    /**
     * Throws IllegalStateException before init. get, by contrast, just leaves out the static
     * layer.
     */
    override val staticCapabilities: ServerCapabilities
        get() = checkNotNull(capabilities) { "The server capabilities are not initialized" }

    override fun init(capabilities: ServerCapabilities) {
        this.capabilities = capabilities
    }

    override fun register(registration: Registration) {
        registrations.add(registration)
        changed(registration.method)
    }

    override fun unregister(unregistration: Unregistration) {
        // Removes every registration whose id and method both match. The listeners are told even
        // when nothing matched.
        registrations.removeIf { it.id == unregistration.id && it.method == unregistration.method }
        changed(unregistration.method)
    }

    override fun addListener(request: ServerRequest<*>, listener: ServerCapabilitiesListener) {
        listeners.computeIfAbsent(request.method) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun contains(feature: ServerFeature<*>): Boolean = feature.isSupported(this)

    @Suppress("UNCHECKED_CAST")
    override fun <O> get(request: ServerRequest<O>): ServerRegistrations<O> =
        ServerRegistrations(listOfNotNull(capabilities?.let(request.staticOptions)) + registrations.filter { it.method == request.method }.map { registration ->
            val options = registration.registerOptions
            when {
                // A registration without options, or a request without an options type, yields a
                // null entry that still counts in the list.
                options == null || request.optionsType == null -> null
                // JSON options are parsed into optionsType with the shared Gson. Options of any
                // other class are cast unchecked to O.
                options is JsonElement -> LanguageServerGson.getDefaultGson().fromJson(options, request.optionsType)
                else -> options
            } as O?
        })

    private fun changed(method: String) {
        // Runs after the list has changed, so listeners that call get see the new state.
        listeners[method]?.forEach { it.serverCapabilitiesChanged(this, method) }
    }
}
