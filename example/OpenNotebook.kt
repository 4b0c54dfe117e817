// The host's part: opens notebook args[0], selects cells args[2..], runs action args[1], prints.
package example

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.getOrReadJsonText
import com.intellij.notebooks.visualization.*
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.editor.event.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

fun main(args: Array<String>) {
  val path = Path.of(args[0]).toAbsolutePath()
  // Wrapping the file as a backed notebook is what makes the editor count as Jupyter for the
  // actions.
  val file = BackedNotebookVirtualFile(VirtualFile(path))
  val project = Project(path.parent)
  val editor = EditorFactory.createEditor(FileDocumentManager.getDocument(file), project, file)
  // Selection matches each ordinal's text against the arguments: "a.ipynb X 0 2" selects cells 0
  // and 2, and unknown numbers are ignored.
  editor.cellSelectionModel!!.selectedCells = NotebookCellLines.get(editor).intervals.filter { "${it.ordinal}" in args.drop(2) }

  val action = ActionManager.getAction(args[1]) ?: error("no action ${args[1]}")
  // The data context answers only the notebook-editor key, with the editor, and gives null for
  // every other key.
  val event = AnActionEvent({ editor.takeIf { _ -> it == NotebookDataContext.NOTEBOOK_EDITOR } }, "popup", Presentation(action.templatePresentation.text), project)
  action.update(event)
  println("${event.presentation.text}: enabled=${event.presentation.isEnabled}")
  // `update` runs first, so the action performs only if its own rules enable it.
  if (event.presentation.isEnabled) action.actionPerformed(event)
  println(editor.document.text)
  println(file.getOrReadJsonText())
  EditorFactory.releaseEditor(editor)
}
