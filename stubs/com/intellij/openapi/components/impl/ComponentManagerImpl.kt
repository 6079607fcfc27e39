// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.components.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import com.intellij.util.messages.newInstance
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.w3c.dom.Element

/**
 * Services, listeners and scope of the application ([parent] null) or of a project, as the plugin
 * descriptors register them. A service gets the first of `(Project, CoroutineScope)`, `(Project)`,
 * `(CoroutineScope)`, `()` it declares; a Disposable service is disposed with its container.
 */
abstract class ComponentManagerImpl(parent: ComponentManagerImpl?) : ComponentManager {
    private val level = if (parent == null) Service.Level.APP else Service.Level.PROJECT
    private val services = HashMap<Class<*>, Any>()
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob(parent?.scope?.coroutineContext?.get(Job)) + Dispatchers.Default)
    private val bus: MessageBusImpl = MessageBusImpl(parent?.bus, descriptor.listeners[level].orEmpty(), listOf(this))
    override val messageBus: MessageBus get() = bus

    /** True once disposal has begun. */
    @Volatile
    var isDisposed = false
        private set

    /** Marks the start of disposal: [isDisposed] is true from here on. */
    internal fun startDisposal() {
        isDisposed = true
    }

    /**
     * Asking for an unregistered class fails here, while the IntelliJ Platform's getService
     * returns null for it.
     */
    override fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services[serviceClass] ?: run {
            check(!isDisposed) { "$this is disposed, $serviceClass cannot be created" }
            val implementation = descriptor.services[level]?.get(serviceClass.name)?.let { Class.forName(it) }
                ?: serviceClass.takeIf { cls -> cls.getAnnotation(Service::class.java)?.let { isAt(it) } == true }
                ?: error("$serviceClass is not a service of $this")
            newInstance(implementation, listOf(this, scope.childScope(implementation.name))).also {
                services[serviceClass] = it
                if (it is Disposable) Disposer.register(this, it)
            }
        })
    }

    private fun isAt(service: Service) = level in service.value || service.value.isEmpty() && level == Service.Level.APP

    override fun dispose() {
        isDisposed = true
        bus.dispose()
        scope.cancel()
    }

    companion object {
        /** Instances of the classes registered for extension point [name], created once. */
        private val extensions = HashMap<String, List<Any>>()

        internal fun extensions(name: String): List<Any> = synchronized(extensions) {
            extensions.getOrPut(name) {
                descriptor.extensions[name].orEmpty().mapNotNull { it["implementation"] ?: it["implementationClass"] ?: it["instance"] ?: it["factoryClass"] ?: it["className"] }
                    .map { newInstance(Class.forName(it), emptyList()) }
            }
        }

        /** The extensions of [name] whose [attribute] is one of [values]; each extension of such a point names its class. */
        internal fun extensions(name: String, attribute: String, values: Set<String>): List<Any> =
            extensions(name).filterIndexed { i, _ -> descriptor.extensions.getValue(name)[i][attribute] in values }

        internal val descriptor by lazy { PluginDescriptor() }
    }
}

/** The registrations of every `META-INF/plugin.xml` on the class path. */
internal class PluginDescriptor {
    /** Per level: service interface (or implementation) name to implementation name. */
    val services = HashMap<Service.Level, HashMap<String, String>>()

    /** Per level: topic (listener interface) name to listener class names. */
    val listeners = HashMap<Service.Level, HashMap<String, MutableList<String>>>()

    /** Extension point name to the attributes (and child elements, as `<className>`) of each extension. */
    val extensions = HashMap<String, MutableList<Map<String, String>>>()

    /** Action id to the attributes of its `<action>` (`class`, `use-shortcut-of`), in descriptor order. */
    val actions = LinkedHashMap<String, Map<String, String>>()

    init {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        for (url in PluginDescriptor::class.java.classLoader.getResources("META-INF/plugin.xml")) {
            val root = url.openStream().use { builder.parse(it) }.documentElement
            // Only the top-level sections of each plugin.xml count: unlike the IntelliJ Platform,
            // this stub follows no `xi:include` and no `<depends>` config file.
            for (section in root.elements()) {
                when (section.tagName) {
                    "applicationListeners", "projectListeners" -> section.elements().forEach {
                        val level = if (section.tagName == "projectListeners") Service.Level.PROJECT else Service.Level.APP
                        listeners.getOrPut(level) { HashMap() }.getOrPut(it.getAttribute("topic")) { ArrayList() }.add(it.getAttribute("class"))
                    }
                    "actions" -> section.elements().forEach { action ->
                        actions[action.getAttribute("id")] = (0 until action.attributes.length).map { action.attributes.item(it) }.associate { it.nodeName to it.nodeValue }
                    }
                    "extensions" -> section.elements().forEach { extension ->
                        val ns = section.getAttribute("defaultExtensionNs")
                        val name = if (ns.isEmpty()) extension.tagName else "$ns.${extension.tagName}"
                        val attributes = (0 until extension.attributes.length).map { extension.attributes.item(it) }.associate { it.nodeName to it.nodeValue } +
                            extension.elements().associate { it.tagName to it.textContent.trim() }
                        val level = mapOf("com.intellij.applicationService" to Service.Level.APP, "com.intellij.projectService" to Service.Level.PROJECT)[name]
                        val implementation = attributes["serviceImplementation"]
                        if (level != null && implementation != null) {
                            services.getOrPut(level) { HashMap() }[attributes["serviceInterface"] ?: implementation] = implementation
                        } else {
                            extensions.getOrPut(name) { ArrayList() }.add(attributes)
                        }
                    }
                }
            }
        }
    }

    private fun Element.elements(): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
