/*
 * Converts the selected notebook cells to one target Jupyter cell type. Enablement goes through an
 * updater that is built when the action is constructed; by default it adds isEnabledAndVisible,
 * which shows the action only when the editor has cell selection support, the edit helper allows
 * type changes, language data exists for the target type, and at least one selected cell can
 * change. actionPerformed looks up the same language data inside one named write command, then
 * passes the selection to NotebookCellConverter.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.Strings
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

open class NotebookConvertCellAction(
  private val jupyterCellType: JupyterCellType,
  private val popupPresentationTextKey: String,
) : DumbAwareAction(), JupyterEditorAction {
  /**
   * Built during construction through the open createActionUpdater, so an override decides which
   * checks update applies.
   */
  private val actionUpdater = createActionUpdater()

  override fun getActionUpdateThread(): ActionUpdateThread =
    ActionUpdateThread.EDT

  /**
   * Final, so subclasses change enablement only through createActionUpdater; the lambda only swaps
   * the label when the event place is "popup".
   */
  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event) { _ ->
      // Context menus show a dedicated label for this action
      if (event.place == "popup") {
        event.presentation.text = JupyterBundle.message(popupPresentationTextKey)
      }
    }
  }

  /**
   * True if any selected cell differs from the target type and its provider supports conversion;
   * for example, with two cells already of the target type this is false, and adding one
   * convertible cell of another type makes it true.
   */
  private fun isEnabledAndVisible(event: AnActionEvent): Boolean {
    val editor = event.dataContext.jupyterEditor ?: return false
    if (!editor.hasCellSelectionModelSupport) return false
    val editHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return false
    if (!editHelper.isChangingCellTypeAllowed) return false

    val cellTypeData = JupyterLangData.getDataByJupyterCellType(editor.notebookFile,
                                                                JupyterCellTypeProvider.providerByType(jupyterCellType)) ?: return false

    // The non-null assertion follows the hasCellSelectionModelSupport check above; a null model
    // here would throw.
    val cellSelectionModel = editor.cellSelectionModel!!
    return cellSelectionModel.selectedCells.any {
      val cellType = JupyterCellLinesProvider.Util.getJupyterCellType(it)
      cellType != cellTypeData.jupyterCellType &&
      JupyterCellLinesProvider.Util.getJupyterCellTypeProvider(it)?.isConvertActionSupported == true
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.dataContext.notebookEditor ?: return
    if (!editor.hasCellSelectionModelSupport) return
    val lines = NotebookCellLines.get(editor)
    val cellSelectionModel = editor.cellSelectionModel ?: return
    val actionName = JupyterBundle.message("convert.cell.command.name", makeName(jupyterCellType))

    val project = event.project ?: return
    // Every conversion runs in one write command under actionName, so it undoes as a single step.
    WriteCommandAction.writeCommandAction(project).withName(actionName).run<RuntimeException> {
      // Looked up again inside the command; if no data is found, the command ends without changing
      // any cell.
      val cellTypeData = JupyterLangData.getDataByJupyterCellType(editor.notebookFile,
                                                                  JupyterCellTypeProvider.providerByType(jupyterCellType)) ?: return@run
      NotebookCellConverter.convertCells(editor, lines, cellSelectionModel, cellTypeData)
      // Command mode is set only when the target is markdown; other targets leave the editor mode
      // as it was.
      if (cellTypeData.cellType == CellType.MARKDOWN) {
        editor.setMode(NotebookEditorMode.COMMAND)
      }
    }
  }

  /**
   * Open hook: subclasses can return an updater with other providers in place of
   * isEnabledAndVisible.
   */
  open fun createActionUpdater(): JupyterActonUpdater {
    return getJupyterActionUpdater().derive {
      addEnabledAndVisibleProvider { _, event -> isEnabledAndVisible(event) }
    }
  }

  companion object {
    /**
     * Lowercases the enum name, then capitalizes it; for example, a type named CODE gives "code"
     * and then "Code".
     */
    fun makeName(cellType: JupyterCellType): String {
      return Strings.capitalize(cellType.name.lowercase())
    }
  }
}
