// Stand-in for the IDE platform's notebook data keys.
package com.intellij.notebooks.visualization.context

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookDataContext {
  const val NOTEBOOK_EDITOR = "notebook.editor"

  val DataContext.notebookEditor: EditorImpl? get() = getData(NOTEBOOK_EDITOR) as? EditorImpl
}
