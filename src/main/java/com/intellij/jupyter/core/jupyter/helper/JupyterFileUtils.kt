/*
 * Parses notebook JSON from a file's original virtual file into a `JupyterNotebook` that wraps the
 * parsed object.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

object JupyterFileUtils {
  private val mapper = ObjectMapper()

  fun readNotebook(file: VirtualFile): JupyterNotebook {
    val origin = file.getOriginalVirtualFile()
    // Valid JSON whose top level is not an object, such as an array, also fails with
    // `IOException`.
    return JupyterNotebook(mapper.readTree(origin.contentsToText()) as? ObjectNode ?: throw IOException("$origin is no notebook"))
  }

  /** Null when the file holds no readable notebook JSON. */
  fun readNotebookOrNull(file: VirtualFile): JupyterNotebook? =
    try {
      readNotebook(file)
    }
    catch (e: IOException) {
      // Jackson's parse exceptions extend `IOException`, so malformed text also ends here; other
      // exceptions still propagate.
      null
    }
}
