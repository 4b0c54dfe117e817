package com.intellij.jupyter.core.remote

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Abstraction for applying cell tag and metadata edits; implementations are found through EP_NAME,
 * so callers must handle zero or several registered updaters.
 */
interface RemoteMetadataUpdater {
  /**
   * Adds a Jupyter cell [tag] to the cell with the specified [cellOrdinal].
   *
   * @param editor The editor to which the change has to be applied.
   * @param cellOrdinal Ordinal of the cell within the notebook.
   * @param tag The [JupyterTag] to add to the cell.
   */
  fun tagAdded(editor: Editor, cellOrdinal: Int, tag: JupyterTag)

  /**
   * Removes a Jupyter cell [tag] from the cell with the specified [cellOrdinal].
   *
   * @param editor The editor to which the change has to be applied.
   * @param cellOrdinal Ordinal of the cell within the notebook.
   * @param tag The [JupyterTag] to remove from the cell.
   */
  fun tagRemoved(editor: Editor, cellOrdinal: Int, tag: JupyterTag)

  /**
   * Updates [key] with [value] in the metadata of the given [cell].
   */
  fun setMetadata(cell: JupyterCell, key: String, value: JsonNode)

  /**
   * Removes [key] from the metadata of the given [cell].
   */
  fun removeMetadata(cell: JupyterCell, key: String)

  companion object {
    // This string must match the extension point name declared in plugin configuration, or lookups
    // return no implementations.
    val EP_NAME = ExtensionPointName.create<RemoteMetadataUpdater>("com.intellij.jupyter.core.remote.remoteMetadataUpdater")
  }
}
