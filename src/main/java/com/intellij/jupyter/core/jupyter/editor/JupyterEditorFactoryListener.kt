/*
 * Sets up each new notebook editor. Only `EditorImpl` instances showing a backed notebook file
 * take part. The inlay manager is installed first, with an execution panel below every cell. Then
 * come the execution state, the pointer change listener and the execution detector, in that order.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.editor.controllers.below.execution.NotebookCellExecutionPanelController
import com.intellij.jupyter.core.jupyter.editor.providers.execution.NotebookEditorCellExecutionDetector
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

/** The start: sets up each notebook editor. */
class JupyterEditorFactoryListener : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor as? EditorImpl ?: return
    if (!editor.isJupyter) return
    // Called for each cell the manager creates; the panel's controller is disposed together with
    // its cell.
    val manager = NotebookCellInlayManager.install(editor) { cell ->
      val controller = NotebookCellExecutionPanelController(cell)
      Disposer.register(cell, controller)
      cell.belowPanel.add(controller.component)
    }
    // Before the detector, which reads the state of the same event
    JupyterExecutionState.install(editor)
    JupyterIntervalPointerChangeListener.install(editor)
    NotebookEditorCellExecutionDetector.install(manager)
  }
}
