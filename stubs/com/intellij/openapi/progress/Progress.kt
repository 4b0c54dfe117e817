// Stand-in for the IDE platform's cancellation check.
package com.intellij.openapi.progress

import kotlinx.coroutines.*

suspend fun checkCanceled() = currentCoroutineContext().ensureActive()
