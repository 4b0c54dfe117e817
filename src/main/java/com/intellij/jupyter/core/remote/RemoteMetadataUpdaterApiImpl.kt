/*
 * Serves metadata edits addressed by editor id. Each call resolves the editor, then runs the edit
 * through every registered `RemoteMetadataUpdater` extension in list order. An unknown id does
 * nothing.
 */
package com.intellij.jupyter.core.remote

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId

class RemoteMetadataUpdaterApiImpl : RemoteMetadataUpdaterApi {
  override suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag) =
    forEachUpdater(editorId) { editor -> tagAdded(editor, cellOrdinal, tag) }

  override suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag) =
    forEachUpdater(editorId) { editor -> tagRemoved(editor, cellOrdinal, tag) }

  override suspend fun setMetadata(editorId: EditorId, cellOrdinal: Int, key: String, jsonStringValue: String) {
    // Parsed once before dispatch, so every updater gets the same node; invalid JSON throws before
    // any updater runs.
    val value = ObjectMapper().readTree(jsonStringValue)
    // An editor without a notebook skips the updater call.
    forEachUpdater(editorId) { editor -> cell(editor, cellOrdinal)?.let { setMetadata(it, key, value) } }
  }

  override suspend fun removeMetadata(editorId: EditorId, cellOrdinal: Int, key: String) =
    forEachUpdater(editorId) { editor -> cell(editor, cellOrdinal)?.let { removeMetadata(it, key) } }

  private fun cell(editor: Editor, cellOrdinal: Int): JupyterCell? = editor.getNotebookOrNull()?.getCell(cellOrdinal)

  private fun forEachUpdater(editorId: EditorId, edit: RemoteMetadataUpdater.(Editor) -> Unit) {
    // No editor for the id ends the call quietly.
    val editor = editorId.findEditorOrNull() ?: return
    RemoteMetadataUpdater.EP_NAME.extensionList.forEach { it.edit(editor) }
  }
}
