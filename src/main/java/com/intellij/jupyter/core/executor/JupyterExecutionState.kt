/*
 * Tracks the live progress of each cell for one editor. The notebook's cell-execution dispatcher
 * feeds the tracker, and the editor's user data holds it. Events move a cell pointer from QUEUED
 * to RUNNING to a stopped status, and clearing outputs forgets it. `install` must run before any
 * code reads the state through `getJupyterExecutionState`.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

class JupyterExecutionState private constructor() : CellExecutionListener {
  /**
   * A concurrent map, so listener writes and `getProgressStatus` reads from different threads need
   * no extra lock.
   */
  private val statuses = ConcurrentHashMap<NotebookIntervalPointer, ProgressStatus>()

  /**
   * Null for a cell never submitted or whose outputs were cleared.
   */
  fun getProgressStatus(pointer: NotebookIntervalPointer): ProgressStatus? = statuses[pointer]

  override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
    statuses[cellPointer] = ProgressStatus.QUEUED
  }

  override fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime) {
    statuses[cellPointer] = ProgressStatus.RUNNING
  }

  override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    // Both ERROR and ABORTED end as STOPPED_ERROR.
    statuses[cellPointer] = if (jupyterStatus == JupyterExecutionStatus.OK) ProgressStatus.STOPPED_OK else ProgressStatus.STOPPED_ERROR
  }

  override fun executionOutputCleared(cellPointer: NotebookIntervalPointer) {
    statuses.remove(cellPointer)
  }

  companion object {
    private val KEY = Key.create<JupyterExecutionState>("JupyterExecutionState")

    fun getJupyterExecutionState(editor: Editor): JupyterExecutionState? = editor.getUserData(KEY)

    fun install(editor: EditorImpl) {
      val state = JupyterExecutionState()
      // If the editor shows no notebook, this returns before storing the state, so lookups stay
      // null; the listener is removed when the editor's disposable is disposed.
      editor.getNotebookOrNull()?.listeners?.cellExecutionListeners?.addListener(state, editor.disposable) ?: return
      editor.putUserData(KEY, state)
    }
  }
}
