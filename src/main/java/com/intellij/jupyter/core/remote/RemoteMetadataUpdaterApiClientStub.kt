/*
 * Implements RemoteMetadataUpdaterApi by turning each call into one call of the supplied
 * invocationHandler. The handler gets the method's name and its arguments, packed into an array in
 * declaration order, and decides how the call is carried out. The handler's result is dropped,
 * since every method here returns Unit.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId

@Suppress("RemoveRedundantQualifierName", "UNUSED_EXPRESSION", "RedundantUnitReturnType", "USELESS_CAST", "UNCHECKED_CAST", "USELESS_ELVIS", "UNUSED_VARIABLE")
class RemoteMetadataUpdaterApiClientStub(val invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?) : RemoteMetadataUpdaterApi {
  override suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag) {
    invocationHandler("addTag", arrayOf<Any?>(editorId, cellOrdinal, tag))
  }

  override suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag) {
    invocationHandler("removeTag", arrayOf<Any?>(editorId, cellOrdinal, tag))
  }

  override suspend fun setMetadata(
    editorId: EditorId,
    cellOrdinal: Int,
    key: String,
    jsonStringValue: String,
  ) {
    // The metadata value travels as a JSON string in the fourth slot, after key.
    invocationHandler("setMetadata", arrayOf<Any?>(editorId, cellOrdinal, key, jsonStringValue))
  }

  override suspend fun removeMetadata(
    editorId: EditorId,
    cellOrdinal: Int,
    key: String,
  ) {
    invocationHandler("removeMetadata", arrayOf<Any?>(editorId, cellOrdinal, key))
  }
}
