// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A channel of the message bus; subscribers implement [listenerClass]. */
class Topic<L : Any>(
    val displayName: String,
    val listenerClass: Class<L>,
    val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
    /** Whether messages published on the application bus also reach the project buses. */
    enum class BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE }

    /** Marks a topic published on the application bus. */
    annotation class AppLevel

    override fun toString(): String = displayName

    companion object {
        @JvmStatic
        fun <L : Any> create(
            displayName: String,
            listenerClass: Class<L>,
            direction: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
        ): Topic<L> = Topic(displayName, listenerClass, direction)
    }
}

/** Delivers the calls of a topic's publisher to its subscribers. */
interface MessageBus {
    /** A listener whose calls reach every subscriber of [topic] synchronously, in subscription order. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L
    fun connect(): MessageBusConnection
    fun connect(parentDisposable: Disposable): MessageBusConnection
    fun connect(coroutineScope: CoroutineScope): MessageBusConnection
}

/** Subscriptions that last until the connection is disposed. */
interface MessageBusConnection : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L)
    fun disconnect() = Disposer.dispose(this)
}

/**
 * A bus of the application ([parent] null) or of a project. Subscriptions are keyed by the topic's listener
 * class; [declared] maps a listener class name to the classes of the registered listeners, created with
 * [listenerArgs] on the first message of their topic. Application messages also reach the child buses.
 */
internal class MessageBusImpl(
    private val parent: MessageBusImpl?,
    private val declared: Map<String, List<String>>,
    private val listenerArgs: List<Any>,
) : MessageBus {
    private val children = CopyOnWriteArrayList<MessageBusImpl>()
    private val subscribers = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Pair<Any, Any>>>()
    private val declaredListeners = HashMap<String, List<Any>>()
    @Volatile
    private var disposed = false

    init {
        parent?.children?.add(this)
    }

    override fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "Publisher of $topic"
                else -> deliver(topic, method, args ?: emptyArray()).let { null }
            }
        }
    )

    private fun deliver(topic: Topic<*>, method: Method, args: Array<Any?>) {
        if (disposed) return
        for (handler in declaredListeners(topic.listenerClass) + subscribers[topic.listenerClass].orEmpty().map { it.second }) {
            try {
                method.invoke(handler, *args)
            } catch (e: InvocationTargetException) {
                LOG.error("Listener $handler of $topic failed", e.cause)
            }
        }
        // TO_DIRECT_CHILDREN is treated like TO_CHILDREN here: each child passes the message on to
        // its own children, whereas the platform stops at the direct children.
        if (topic.broadcastDirection != Topic.BroadcastDirection.NONE) children.forEach { it.deliver(topic, method, args) }
    }

    private fun declaredListeners(listenerClass: Class<*>): List<Any> = synchronized(declaredListeners) {
        declaredListeners.getOrPut(listenerClass.name) {
            declared[listenerClass.name].orEmpty().mapNotNull { className ->
                runCatching { newInstance(Class.forName(className), listenerArgs) }
                    .onFailure { LOG.error("Cannot create listener $className", it) }.getOrNull()
            }
        }
    }

    override fun connect(): MessageBusConnection = Connection()

    override fun connect(parentDisposable: Disposable): MessageBusConnection =
        Connection().also { Disposer.register(parentDisposable, it) }

    override fun connect(coroutineScope: CoroutineScope): MessageBusConnection = Connection().also { connection ->
        coroutineScope.coroutineContext[Job]?.invokeOnCompletion { Disposer.dispose(connection) }
    }

    fun dispose() {
        disposed = true
        subscribers.clear()
        parent?.children?.remove(this)
    }

    private inner class Connection : MessageBusConnection {
        override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            if (!disposed) subscribers.computeIfAbsent(topic.listenerClass) { CopyOnWriteArrayList() }.add(this to handler)
        }

        override fun dispose() {
            subscribers.values.forEach { list -> list.removeIf { it.first === this } }
        }
    }

    private companion object {
        val LOG = Logger.getInstance(MessageBus::class.java)
    }
}

/** Creates [cls] through its longest constructor whose parameters can all be taken from [args]. */
internal fun newInstance(cls: Class<*>, args: List<Any>): Any {
    val constructor = cls.declaredConstructors.sortedByDescending { it.parameterCount }
        .firstOrNull { c -> c.parameterTypes.all { type -> args.any { type.isInstance(it) } } }
        ?: error("$cls has no constructor taking some of $args")
    constructor.isAccessible = true
    return constructor.newInstance(*constructor.parameterTypes.map { type -> args.first { type.isInstance(it) } }.toTypedArray())
}
