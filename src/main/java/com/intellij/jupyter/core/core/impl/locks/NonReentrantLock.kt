/*
 * Delegates every `Lock` method to a private `ReentrantLock`. Only `lock()` checks the current
 * thread first; `tryLock` and `lockInterruptibly` go straight through.
 */
package com.intellij.jupyter.core.core.impl.locks

import java.util.concurrent.locks.*

/** A lock that fails instead of being taken again by the thread that holds it. */
class NonReentrantLock private constructor(private val lock: ReentrantLock) : Lock by lock {
  constructor() : this(ReentrantLock())

  override fun lock() {
    check(!lock.isHeldByCurrentThread) { "NonReentrantLock is already held by this thread" }
    lock.lock()
  }
}
