/*
 * Applies tag and metadata edits straight to the JSON of the editor's notebook. Changes take
 * effect in memory only, and no listener is notified here.
 */
package com.intellij.jupyter.core.remote

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.Editor

class NotebookRemoteMetadataUpdater : RemoteMetadataUpdater {
  override fun tagAdded(editor: Editor, cellOrdinal: Int, tag: JupyterTag) {
    // Creates the tags array when absent; an existing name is not added twice, so ["a"] plus "a"
    // stays ["a"].
    val tags = editor.getNotebookOrNull()?.getCell(cellOrdinal)?.metadata?.json?.withArrayProperty("tags") ?: return
    if (tags.none { it.asText() == tag.name }) tags.add(tag.name)
  }

  override fun tagRemoved(editor: Editor, cellOrdinal: Int, tag: JupyterTag) {
    // Never creates the array, and removes only the first matching name.
    val tags = editor.getNotebookOrNull()?.getCell(cellOrdinal)?.metadata?.json?.get("tags") as? ArrayNode ?: return
    tags.indexOfFirst { it.asText() == tag.name }.takeIf { it >= 0 }?.let(tags::remove)
  }

  override fun setMetadata(cell: JupyterCell, key: String, value: JsonNode) {
    // Replaces any existing value under the key.
    cell.metadata.json.set<JsonNode>(key, value)
  }

  override fun removeMetadata(cell: JupyterCell, key: String) {
    cell.metadata.json.remove(key)
  }
}
