// Stand-in for the IDE platform's EDT dispatcher: Swing's event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.*
import java.util.concurrent.Executor
import javax.swing.SwingUtilities

private val edt = Executor { SwingUtilities.invokeLater(it) }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edt
