/*
 * Keeps one detector per notebook editor. install stores the detector in the editor's user data
 * for getFor and ties its lifetime to the inlay manager. On construction it subscribes to the
 * notebook's cell-execution and output listeners. Each event resolves the cell pointer to an
 * EditorCell and rebuilds that cell's ExecutionStatus from the Jupyter cell fields and the
 * editor's progress state. Setting that status notifies observers such as the execution panel
 * controller.
 */
package com.intellij.jupyter.core.jupyter.editor.providers.execution

import com.intellij.jupyter.core.editor.utils.getJupyterCell
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime

/**
 * Keeps each editor cell's execution status in sync with the notebook's
 * cell execution and output events.
 */
internal class NotebookEditorCellExecutionDetector(private val manager: NotebookCellInlayManager) : Disposable.Default {
  /**
   * Captured once; all status lookups go through this editor.
   */
  private val editor: EditorImpl = manager.editor

  companion object {
    /**
     * A later install on the same editor replaces the stored reference.
     */
    private val KEY = Key.create<NotebookEditorCellExecutionDetector>(NotebookEditorCellExecutionDetector::class.java.name)

    fun install(manager: NotebookCellInlayManager) {
      val detector = NotebookEditorCellExecutionDetector(manager)
      // The detector is disposed together with the manager, which also removes the listeners it
      // registered.
      Disposer.register(manager, detector)
      manager.editor.putUserData(KEY, detector)
    }

    fun getFor(editor: Editor): NotebookEditorCellExecutionDetector? {
      // Returns null if install was never called for this editor.
      return editor.getUserData(KEY)
    }
  }

  init {
    // The notebook must already be present; otherwise construction throws a NullPointerException.
    editor.getNotebookOrNull()!!.listeners.run {
      // Every event is handled the same way: the status is recomputed from current state, so the
      // times and status passed as arguments are not used.
      cellExecutionListeners.addListener(object : CellExecutionListener {
        override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
          updateStatus(cellPointer)
        }

        override fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime) {
          updateStatus(cellPointer)
        }

        override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
          updateStatus(cellPointer)
        }

        override fun executionOutputCleared(cellPointer: NotebookIntervalPointer) {
          updateStatus(cellPointer)
        }
      }, this@NotebookEditorCellExecutionDetector)

      outputListeners.addListener(object : JupyterOutputListener {
        override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
          updateStatus(pointer)
        }
      }, this@NotebookEditorCellExecutionDetector)
    }
  }

  fun recalculateStatus(cell: EditorCell) {
    // Cells without a backing Jupyter cell keep their current status.
    val jupyterCell = cell.getJupyterCell() ?: return

    // The value is null when the editor has no execution state.
    val progressStatus = JupyterExecutionState.getJupyterExecutionState(editor)?.getProgressStatus(cell.intervalPointer)

    val startTime = jupyterCell.executionStartTime
    val endTime = jupyterCell.executionEndTime
    val executionCount = jupyterCell.executionCount

    // For example, execution count 3 with start and end times set and no progress state gives
    // ExecutionStatus(null, 3, start, end).
    val status = EditorCell.ExecutionStatus(progressStatus, executionCount, startTime, endTime)
    cell.executionStatus.set(status)
  }

  private fun updateStatus(cellPointer: NotebookIntervalPointer) {
    // A pointer whose interval no longer resolves, such as for a removed cell, is ignored.
    val cellInterval = cellPointer.get() ?: return
    val editorCell = manager.getCell(cellInterval)

    recalculateStatus(editorCell)
  }
}
