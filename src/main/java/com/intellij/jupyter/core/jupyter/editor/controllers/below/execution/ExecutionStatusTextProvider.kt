package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.visualization.ui.*
import java.time.*
import java.util.Locale
import javax.swing.*

object ExecutionStatusTextProvider {
  fun calculateIcon(executionStatus: EditorCell.ExecutionStatus): Icon? = when (executionStatus.status) {
    // Only finished cells get an icon, taken from Swing's standard option pane icons.
    ProgressStatus.STOPPED_OK -> UIManager.getIcon("OptionPane.informationIcon")
    ProgressStatus.STOPPED_ERROR -> UIManager.getIcon("OptionPane.errorIcon")
    else -> null
  }

  // Queued and running texts come from the live status; otherwise text appears only once an end
  // time exists, and it is empty before that.
  internal fun calculateText(status: EditorCell.ExecutionStatus): String = when {
    status.status == ProgressStatus.QUEUED -> JupyterBundle.message("execution.status.queued")
    status.status == ProgressStatus.RUNNING ->
      JupyterBundle.message("execution.status.running", format(status.startTime, ZonedDateTime.now())).trimEnd()
    // A missing execution count is passed as a single space.
    status.endTime != null -> JupyterBundle.message("execution.status.finished", status.count?.toString() ?: " ", format(status.startTime, status.endTime))
    else -> ""
  }

  private fun format(start: ZonedDateTime?, end: ZonedDateTime): String =
    start?.let { String.format(Locale.ROOT, "%.1fs", Duration.between(it, end).toMillis() / 1000.0) } ?: ""
}

/** Shows [status] in this label unless [controller] is disposed. */
fun JLabel.applyExecutionStatus(icon: Icon?, controller: NotebookCellExecutionPanelController, status: EditorCell.ExecutionStatus) {
  // The label is left untouched once the controller has no cell.
  if (controller.editorCell == null) return
  this.icon = icon
  text = ExecutionStatusTextProvider.calculateText(status)
}
