/*
 * Owns the notebook JSON and its event dispatchers. Cells are wrapped as fresh `JupyterJsonCell`
 * views on each call. Add, remove and swap edit the cells array in place and fire nothing. Callers
 * notify listeners through the two extension functions when they choose.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.util.EventDispatcher
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.*
import java.util.UUID

/** Cells are read from [json] on every call, so refilling it in place updates every holder. */
class JupyterNotebook(val json: ObjectNode) {
  /**
   * One set of dispatchers per notebook object; listeners hold on to that object rather than to
   * the JSON.
   */
  val listeners = Listeners()

  class Listeners {
    val cellExecutionListeners = EventDispatcher.create(CellExecutionListener::class.java)
    val outputListeners = EventDispatcher.create(JupyterOutputListener::class.java)
    val changeListeners = EventDispatcher.create(Runnable::class.java)
  }

  class CellBuilder {
    /**
     * A builder left untouched yields an empty code cell.
     */
    internal var source = ""
    internal var type = JupyterCellType.CODE

    fun setSource(source: String) { this.source = source }

    fun setCellType(type: JupyterCellType) { this.type = type }
  }

  /**
   * `withArrayProperty` creates an empty cells array when absent, so even counting cells can add
   * the key.
   */
  private val cells get() = json.withArrayProperty("cells")

  fun cellsCount(): Int = cells.size()

  fun getCell(index: Int): JupyterCell =
    JupyterJsonCell(cells[index] as? ObjectNode ?: throw IndexOutOfBoundsException("cell $index of ${cellsCount()}"), this)

  /**
   * A snapshot: cells added later do not appear in the returned list.
   */
  fun computeCells(): List<JupyterCell> = List(cellsCount(), ::getCell)

  fun addCell(index: Int, init: CellBuilder.() -> Unit) {
    val builder = CellBuilder().apply(init)
    // Starts as raw so the type setter below takes effect for code, which adds outputs and a null
    // count; for a raw target the setter is a no-op.
    val cell = json.objectNode().put("cell_type", "raw")
    // Cell ids belong to nbformat 4.5 and later
    if ((json["nbformat_minor"]?.asInt() ?: 0) >= 5) cell.put("id", UUID.randomUUID().toString())
    cell.putObject("metadata")
    cell.put("source", builder.source)
    JupyterJsonCell(cell, this).cellTypeProvider = JupyterCellTypeProvider.providerByType(builder.type)
    // Jackson appends when the index is past the end.
    cells.insert(index, cell)
  }

  fun removeCell(index: Int) {
    // Jackson returns null without throwing for an index out of range.
    cells.remove(index)
  }

  fun swapCellsData(first: Int, second: Int) {
    // Swaps the JSON objects themselves; a view keeps its node, and its `index` follows the node
    // to the new position.
    val cell = cells[first]
    cells.set(first, cells[second])
    cells.set(second, cell)
  }
}

/**
 * Runs every change listener once, with no detail of what changed.
 */
fun JupyterNotebook.notifyNotebookChanged() = listeners.changeListeners.multicaster.run()

fun JupyterNotebook.allOutputsUpdated() = listeners.outputListeners.multicaster.allOutputsUpdated(this)
