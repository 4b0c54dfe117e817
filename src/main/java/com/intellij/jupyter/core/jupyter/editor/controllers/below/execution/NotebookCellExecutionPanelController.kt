/*
 * Shows a cell's execution status as a small info-coloured label inside a horizontal box. Every
 * change to the initial cell's status launches a coroutine that re-reads the status and then
 * applies it to the label on the EDT. While the status is RUNNING, one background loop repeats
 * that update every 100 ms so the elapsed time keeps refreshing. Disposal clears the cell
 * reference, detaches the box from its parent, stops the loop and cancels the coroutine scope.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.components.JBBox
import com.intellij.util.ui.UIUtil
import com.intellij.util.asDisposable
import javax.swing.BoxLayout
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotebookCellExecutionPanelController(initialEditorCell: EditorCell) : Disposable {
  /**
   * Read from coroutine threads and cleared in dispose; once it is null, pending updates and
   * isUnderDebugger return early.
   */
  @Volatile
  var editorCell: EditorCell? = initialEditorCell

  /**
   * Cancelled when this controller is disposed, through the registration in init.
   */
  private val scope = JupyterCoroutine.Utils.scope.childScope("Jupyter.BelowCellInlayController")

  val component = JBBox(BoxLayout.X_AXIS)
  internal val executionLabel = JLabel().apply {
    // The font is 90% of the editor font size, so a 14pt editor font gives 12.6pt.
    font = EditorUtil.getEditorFont().deriveFont(EditorUtil.getEditorFont().size2D * 0.9f)
    foreground = UIUtil.getLabelInfoForeground()
  }.also {
    it.accessibleContext.accessibleName = "ExecutionLabel"
  }

  /**
   * Handle of the repeating refresh loop; null or inactive means no loop is running.
   */
  private var elapsedTimeJob: Job? = null

  companion object {
    private const val UPDATE_ELAPSED_TIME_DELAY = 100L
  }

  init {
    Disposer.register(this, scope.asDisposable())

    component.add(executionLabel)

    // The listener is bound to this disposable. Only the initial cell is subscribed, even if
    // editorCell is reassigned later.
    initialEditorCell.executionStatus.afterChange(this) { updateExecutionStatusAsync() }
    // Renders the current status right away instead of waiting for the first change.
    updateExecutionStatusAsync()
  }

  private fun updateExecutionStatusAsync() {
    scope.launch {
      updateExecutionStatus()
    }
  }

  private suspend fun updateExecutionStatus() {
    val editorCell = editorCell ?: return
    val executionStatus = editorCell.executionStatus.get()

    // Any status other than RUNNING cancels the loop, including when the loop's own call sees that
    // the cell has finished.
    if (executionStatus.status == ProgressStatus.RUNNING) {
      startElapsedTimeUpdateIfNotStarted()
    } else {
      stopElapsedTimeUpdate()
    }

    val newIcon = ExecutionStatusTextProvider.calculateIcon(executionStatus)

    // The label is only touched on the EDT; the icon is computed before switching threads.
    withContext(Dispatchers.EDT) {
      executionLabel.applyExecutionStatus(newIcon, this@NotebookCellExecutionPanelController, executionStatus)
    }
  }

  private fun stopElapsedTimeUpdate() {
    elapsedTimeJob?.cancel()
    elapsedTimeJob = null
  }

  private fun startElapsedTimeUpdateIfNotStarted() {
    // Keeps repeated RUNNING updates from starting a second loop.
    if (elapsedTimeJob?.isActive == true) return

    elapsedTimeJob = scope.launch {
      // Runs until it is cancelled by stopElapsedTimeUpdate or by cancellation of the scope.
      while (true) {
        updateExecutionStatus()
        delay(UPDATE_ELAPSED_TIME_DELAY)
      }
    }
  }

  internal fun isUnderDebugger(): Boolean {
    // Returns false if the controller is disposed, the editor has no project, or no notebook file
    // is found.
    val editorCell = editorCell ?: return false
    val editor = editorCell.editor
    val project = editor.project ?: return false
    val file = editor.getNotebookFileOrNull() ?: return false
    return JupyterDebugger.isUnderDebugger(project, file)
  }

  override fun dispose() {
    // Cleared first so that any update still in flight sees null and stops.
    editorCell = null

    component.parent?.remove(component)
    stopElapsedTimeUpdate()
  }
}
