package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.*
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.notebooks.visualization.ui.ProgressStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.*
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * A live view of one cell's JSON object inside a notebook. Every getter reads and every setter
 * writes that node, so changes appear in `notebook.json` at once. Nested metadata objects are
 * created on demand. Execution times are kept as offset date-time strings under
 * metadata.execution.
 */
class JupyterJsonCell(val json: ObjectNode, private val notebook: JupyterNotebook) : JupyterCell {
  /**
   * The stored name is upper-cased to the enum name, e.g. "markdown" to MARKDOWN.
   */
  override var cellTypeProvider: JupyterCellTypeProvider
    get() = JupyterCellTypeProvider.providerByType(JupyterCellType.valueOf(json["cell_type"].asText().uppercase()))
    set(value) {
      // Setting the current type is a no-op, so the outputs of a code cell are kept.
      if (value.jupyterCellType == cellType) return
      json.put("cell_type", value.jupyterCellType.name.lowercase())
      // Only code cells may carry outputs and an execution count
      if (value.jupyterCellType == JupyterCellType.CODE) {
        // A cell turned into code starts with empty outputs and a null count.
        json.putArray("outputs")
        json.putNull("execution_count")
      }
      else {
        // Other types lose both keys.
        json.remove(listOf("outputs", "execution_count"))
      }
    }

  /**
   * A JSON null or non-integer count reads as null; setting null stores a JSON null.
   */
  override var executionCount: Int?
    get() = json["execution_count"]?.takeIf { it.isInt }?.asInt()
    set(value) { json.put("execution_count", value) }

  /**
   * A missing path reads as false, since `at` yields a missing node whose boolean is false.
   */
  override var collapsed: Boolean
    get() = json.at("/metadata/collapsed").asBoolean()
    set(value) { json.withObject("/metadata").put("collapsed", value) }

  /**
   * An array source is joined with no separator, since nbformat lines keep their own newlines:
   * ["a\n", "b"] gives "a\nb". The setter always writes one string.
   */
  override var source: String
    get() = json["source"]?.let { source -> if (source.isArray) source.joinToString("") { it.asText() } else source.asText() } ?: ""
    set(value) { json.put("source", value) }

  /**
   * Setting null removes the key.
   */
  override var outputs: JupyterOutputs?
    get() = (json["outputs"] as? ArrayNode)?.let(::JupyterOutputs)
    set(value) { if (value == null) json.remove("outputs") else json.set<ArrayNode>("outputs", value.json) }

  /**
   * Without an attachments object, a new node is returned that is not attached to `json`.
   */
  override val attachments: JupyterAttachments
    get() = JupyterAttachments(json["attachments"] as? ObjectNode ?: json.objectNode())

  override var id: String?
    get() = json["id"]?.asText()
    set(value) { if (value == null) json.remove("id") else json.put("id", value) }

  override var executionStartTime: ZonedDateTime?
    get() = getTime("iopub.execute_input")
    set(value) = setTime("iopub.execute_input", value)

  override var executionEndTime: ZonedDateTime?
    get() = getTime("shell.execute_reply")
    set(value) = setTime("shell.execute_reply", value)

  override var sourceHidden: Boolean
    get() = json.at("/metadata/jupyter/source_hidden").asBoolean()
    set(value) { json.withObject("/metadata/jupyter").put("source_hidden", value) }

  override var outputsHidden: Boolean
    get() = json.at("/metadata/jupyter/outputs_hidden").asBoolean()
    set(value) { json.withObject("/metadata/jupyter").put("outputs_hidden", value) }

  /**
   * Missing version fields default to 4 and 0.
   */
  override val schema: JupyterNotebookCellSchema
    get() = JupyterNotebookCellSchema(notebook.json["nbformat"]?.asInt() ?: 4, notebook.json["nbformat_minor"]?.asInt() ?: 0)

  override var metadata: JupyterMetadata
    get() = JupyterMetadata(json.withObject("/metadata"))
    set(value) { json.set<ObjectNode>("metadata", value.json) }

  /**
   * Counts leading '#' of a markdown source: "## Title" gives 2; other types give 0.
   */
  override val level: Int
    get() = if (cellType == JupyterCellType.MARKDOWN) source.takeWhile { it == '#' }.length else 0

  /**
   * Matches by identity, so only this exact node counts; null when the node is not in the cells
   * array.
   */
  override val index: Int?
    get() = notebook.json["cells"]?.indexOfFirst { it === json }?.takeIf { it >= 0 }

  /** From the saved times; the live status is the editor's execution state. */
  override val status: ProgressStatus?
    get() = if (executionEndTime != null) ProgressStatus.STOPPED_OK else executionStartTime?.let { ProgressStatus.RUNNING }

  private fun getTime(key: String): ZonedDateTime? =
    json.at("/metadata/execution").get(key)?.textValue()?.let(ZonedDateTime::parse)

  private fun setTime(key: String, value: ZonedDateTime?) {
    val execution = json.withObject("/metadata/execution")
    // Writes with offset, the form `ZonedDateTime.parse` reads back; null removes the key.
    if (value == null) execution.remove(key) else execution.put(key, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value))
  }
}
