/*
 * Wraps an on-disk notebook file as the file an editor opens. The parsed notebook is read lazily
 * once and cached for the life of the object. The document text, in contrast, is rendered from
 * disk on every call, so the two can differ after the disk changes.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.vfs.VirtualFile

class BackedNotebookVirtualFile(val originFile: VirtualFile) : VirtualFile(null) {
  /**
   * Volatile, so a thread reading the cache without the lock sees a notebook published by
   * `getNotebook`.
   */
  @Volatile
  var notebookOrNull: JupyterNotebook? = null
    private set

  override val isWritable: Boolean get() = originFile.isWritable

  /**
   * Synchronized, so concurrent first calls parse the file once and all receive the same instance.
   */
  @Synchronized
  fun getNotebook(): JupyterNotebook = notebookOrNull ?: JupyterFileUtils.readNotebook(originFile).also { notebookOrNull = it }

  /** Rendered from the disk, so that a reload shows the new cells. */
  override fun contentsToText(): String = JupyterCellLinesProvider.render(JupyterFileUtils.readNotebook(originFile))

  companion object {
    // Null for any other file type and for null, which is how `isJupyter` tells notebook editors
    // apart.
    fun takeIfBacked(file: VirtualFile?): BackedNotebookVirtualFile? = file as? BackedNotebookVirtualFile
  }
}
