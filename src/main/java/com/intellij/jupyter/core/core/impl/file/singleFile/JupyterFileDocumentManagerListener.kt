/*
 * Reacts to a notebook file being reloaded from disk by overwriting the JSON of the notebook
 * already loaded for it with freshly read JSON, then signalling the change. If no notebook is
 * loaded or the read fails, nothing is touched.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.helper.jupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.vfs.VirtualFile

class JupyterFileDocumentManagerListener : FileDocumentManagerListener {
  override fun fileContentReloaded(file: VirtualFile, document: Document) {
    val oldNotebook = file.jupyterNotebookOrNull ?: return
    val newNotebook = JupyterFileUtils.readNotebookOrNull(file) ?: return
    oldNotebook.apply {
      // Clearing before setAll drops keys absent from the new file, and reusing the existing node
      // keeps the same notebook object for its holders.
      json.removeAll()
      json.setAll<ObjectNode>(newNotebook.json)
      // Notifications are sent only after the JSON is fully replaced.
      notifyNotebookChanged()
      allOutputsUpdated()
    }
  }
}
