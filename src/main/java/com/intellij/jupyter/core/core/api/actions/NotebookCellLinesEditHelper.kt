/*
 * Hands a cell-type-change helper only to editors whose file is a backed notebook, and that helper
 * allows changing cell types only while the editor's document is writable.
 */
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.Editor

class NotebookCellLinesEditHelper private constructor(private val editor: Editor) {
  val isChangingCellTypeAllowed: Boolean get() = editor.document.isWritable

  companion object {
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? = if (editor.isJupyter) NotebookCellLinesEditHelper(editor) else null
  }
}
