// Stand-in for the IDE platform's event dispatcher and coroutine-scope disposable.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.*
import java.lang.reflect.*
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : Any> private constructor(listenerClass: Class<T>) {
  val listeners = CopyOnWriteArrayList<T>()

  val multicaster: T = listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
    listeners.forEach {
      try {
        method.invoke(it, *args.orEmpty())
      }
      catch (e: InvocationTargetException) {
        // A throwing listener stops the dispatch here, while the platform logs the error and goes
        // on to the other listeners.
        throw e.targetException
      }
    }
  })

  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  companion object {
    fun <T : Any> create(listenerClass: Class<T>) = EventDispatcher(listenerClass)
  }
}

fun CoroutineScope.asDisposable(): Disposable = Disposable { cancel() }
