// Stand-in for the IDE platform's editor cell: its interval pointer, an observable execution status
// and the panel below the cell.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBBox
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BoxLayout

enum class ProgressStatus { QUEUED, RUNNING, STOPPED_OK, STOPPED_ERROR }

class EditorCell(val editor: EditorImpl, val intervalPointer: NotebookIntervalPointer) : Disposable {
  data class ExecutionStatus(
    val status: ProgressStatus? = null,
    val count: Int? = null,
    val startTime: ZonedDateTime? = null,
    val endTime: ZonedDateTime? = null,
  )

  val executionStatus = ObservableProperty(ExecutionStatus())
  val belowPanel = JBBox(BoxLayout.Y_AXIS)

  override fun dispose() {}
}

class ObservableProperty<T>(@Volatile private var value: T) {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  fun get(): T = value

  fun set(newValue: T) {
    value = newValue
    listeners.forEach { it(newValue) }
  }

  fun afterChange(parentDisposable: Disposable, listener: (T) -> Unit) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }
}
