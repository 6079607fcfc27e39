// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus

/** The application or a project: a message bus and services. */
interface ComponentManager : Disposable {
    val messageBus: MessageBus

    /** The one instance of a service, created on first request. */
    fun <T : Any> getService(serviceClass: Class<T>): T
}

/** Marks a service that needs no registration; no level means application level. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

/** The application service [T]. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** The service [T] of this application or project. */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
