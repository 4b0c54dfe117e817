// Stand-in for the IDE platform's Disposer, Key and user data holders.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.*
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  fun newDisposable(): Disposable = Disposable {}

  fun register(parent: Disposable, child: Disposable) {
    // A parent that is already disposed is not checked here, while the platform throws in that
    // case.
    synchronized(this) { children.getOrPut(parent) { mutableListOf() } += child }
  }

  /** Disposes the children, last registered first, then [disposable] itself; once only. */
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable)
    }
    kids?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

class Key<T>(val name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

open class UserDataHolderBase {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}
