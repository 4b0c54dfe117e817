/*
 * Declares an RPC contract of suspending calls that add or remove a notebook cell's tags and
 * metadata entries, each call naming the cell by editor id and ordinal.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteMetadataUpdaterApi : RemoteApi<Unit> {
  suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag)
  suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag)

  /**
   * Metadata values cross the RPC boundary as plain strings.
   */
  suspend fun setMetadata(editorId: EditorId, cellOrdinal: Int, key: String, jsonStringValue: String)
  suspend fun removeMetadata(editorId: EditorId, cellOrdinal: Int, key: String)
}
