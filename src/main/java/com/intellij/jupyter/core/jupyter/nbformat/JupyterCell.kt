/*
 * Declares the model of one notebook cell, exposing its type, source, outputs, attachments,
 * execution timing, visibility flags and metadata as properties; most are mutable so callers edit
 * the cell in place, while schema, level, index and status are read-only.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.notebooks.visualization.ui.ProgressStatus
import java.time.ZonedDateTime
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

// TODO get rid of JupyterAllMetadataAware
interface JupyterCell : JupyterMetadataAware<JsonNode>, JupyterAllMetadataAware<ObjectNode> {

  /**
   * Computed on each read rather than stored, so reassigning cellTypeProvider changes the type at
   * once.
   */
  val cellType: JupyterCellType get() = cellTypeProvider.jupyterCellType
  var cellTypeProvider: JupyterCellTypeProvider
  var executionCount: Int?
  var collapsed: Boolean
  var source: String
  var outputs: JupyterOutputs?
  val attachments: JupyterAttachments

  var id: String?
  var executionStartTime: ZonedDateTime?
  var executionEndTime: ZonedDateTime?
  var sourceHidden: Boolean
  var outputsHidden: Boolean


  val schema: JupyterNotebookCellSchema
  var metadata: JupyterMetadata
  val level: Int
  val index: Int?
  val status: ProgressStatus?
}
