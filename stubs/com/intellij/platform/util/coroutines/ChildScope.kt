// Stand-in for the IDE platform's child coroutine scope.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.*

fun CoroutineScope.childScope(name: String): CoroutineScope =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + CoroutineName(name))
