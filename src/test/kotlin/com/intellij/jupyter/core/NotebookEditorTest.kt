/*
 * Tests the notebook editor against a temporary .ipynb file. It covers the JSON cell model, the
 * model's sync with the editor's cell text in both directions, reloading from disk, the cell
 * conversion actions, the execution label below each cell, and metadata edits over RPC. open
 * writes the notebook, wraps it in a BackedNotebookVirtualFile and opens an editor whose document
 * holds one marker-headed block per cell; notebook is the JupyterNotebook behind that editor. Most
 * checks compare cells(), read from the model, with the intervals that the document's cell lines
 * show.
 */
package com.intellij.jupyter.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileDocumentManagerListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus.*
import com.intellij.jupyter.core.jupyter.editor.providers.execution.NotebookEditorCellExecutionDetector
import com.intellij.jupyter.core.jupyter.helper.*
import com.intellij.jupyter.core.jupyter.nbformat.*
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.remote.*
import com.intellij.notebooks.ui.editor.actions.command.mode.*
import com.intellij.notebooks.visualization.*
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.event.EditorFactory
import com.intellij.openapi.editor.impl.*
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import fleet.rpc.RpcTransport
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.*
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider
import org.junit.*
import org.junit.Assert.*
import java.nio.file.*
import java.time.ZonedDateTime
import javax.swing.*

fun waitFor(condition: () -> Boolean) {
  // Polls the condition every 10 ms. Once 5 seconds pass without success, check throws
  // IllegalStateException. HttpSessionTest in the same package uses it as well.
  val end = System.currentTimeMillis() + 5000
  while (!condition()) check(System.currentTimeMillis() < end).also { Thread.sleep(10) }
}

class NotebookEditorTest {
  /**
   * Builds nbformat 4.5 JSON with empty metadata. The type and source go in unescaped, so they
   * must hold no quote, backslash or newline.
   */
  private fun notebookJson(vararg cells: Pair<String, String>) = cells.joinToString(prefix = """{"nbformat":4,"nbformat_minor":5,"metadata":{},"cells":[""", postfix = "]}") {
    """{"cell_type":"${it.first}","metadata":{},"source":"${it.second}"}"""
  }

  /**
   * beforeOpen sees the backed file before any document or editor exists. The project root is the
   * temporary directory, and the editor is kept in the field so that release can free it.
   */
  private fun open(vararg cells: Pair<String, String>, beforeOpen: (BackedNotebookVirtualFile) -> Unit = {}): EditorImpl {
    val path = Files.writeString(Files.createTempDirectory("project").resolve("test.ipynb"), notebookJson(*cells))
    val file = BackedNotebookVirtualFile(VirtualFile(path)).also(beforeOpen)
    return EditorFactory.createEditor(FileDocumentManager.getDocument(file), Project(path.parent), file).also { editor = it }
  }

  /**
   * Only open sets this field, so every test must call open, because release reads it after each
   * test.
   */
  private lateinit var editor: EditorImpl
  private val notebook get() = editor.getNotebookOrNull()!!
  private val document get() = editor.document

  @After
  fun release() = EditorFactory.releaseEditor(editor)

  /**
   * (type name, source) pairs read from the JSON model.
   */
  private fun cells() = notebook.computeCells().map { it.cellType.name to it.source }

  /**
   * The document's cell intervals, without their marker lines, must match the model cell by cell
   * in type and text.
   */
  private fun assertInStep() =
    assertEquals(NotebookCellLines.get(editor).intervals.map { it.type.name to it.getContentText(document).toString() }, cells())

  @Test
  fun cellsAndFileHelpers() {
    // One cell with its source split across lines, a hidden source, a count and only an
    // execute_reply time; the file has no nbformat key at all.
    val file = VirtualFile(Files.writeString(Files.createTempFile("cells", ".ipynb"), """{"cells":[{"cell_type":"code","id":"c1","execution_count":7,
      "source":["a\n","b"],"metadata":{"jupyter":{"source_hidden":true},"execution":{"shell.execute_reply":"2024-01-02T10:00:02Z"}}}]}"""))
    val cell = BackedNotebookVirtualFile(file).getOrReadJupyterNotebook().getCell(0)
    // The source lines are joined, the end time comes from execute_reply, and the missing start
    // time and outputs_hidden read as null and false.
    assertEquals(listOf(CODE, "a\nb", 7, "c1", true, false, ZonedDateTime.parse("2024-01-02T10:00:02Z"), null),
                 cell.run { listOf(cellType, source, executionCount, id, sourceHidden, outputsHidden, executionEndTime, executionStartTime) })

    open("code" to "y")
    notebook.getCell(0).apply {
      executionCount = 8
      outputsHidden = true
      cellTypeProvider = JupyterCellTypeProvider.MARKDOWN
    }
    // Changing the type to markdown drops outputs from the JSON. Changing it back brings an empty
    // outputs list and a null count, so the 8 set earlier is lost while outputs_hidden survives.
    assertFalse("\"outputs\" :" in editor.virtualFile.getOrReadJsonText())
    notebook.getCell(0).cellTypeProvider = JupyterCellTypeProvider.CODE
    val json = editor.virtualFile.getOrReadJsonText()
    // The spacing around the colons matches the pretty-printed JSON text.
    listOf("\"outputs_hidden\" : true", "\"outputs\" : [ ]", "\"execution_count\" : null").forEach { assertTrue(it, it in json) }

    notebook.getCell(0).source = "x"
    val backed = editor.getNotebookFileOrNull()!!
    val origin = backed.getOriginalVirtualFile()
    // Editing the open notebook changes only the backed file's copy. The original file caches no
    // notebook, and reading it parses the disk text, which still says y. The backed file returns
    // the live notebook itself.
    assertNull(origin.jupyterNotebookOrNull)
    assertSame(notebook, backed.jupyterNotebookOrNull)
    assertSame(notebook, backed.getOrReadJupyterNotebook())
    assertEquals("y", origin.getOrReadJupyterNotebook().getCell(0).source)

    val dir = origin.nioPath!!.parent
    // Paths are relative to the project root, null outside it, and absolute when the project has
    // no root.
    assertEquals(Path.of("test.ipynb"), origin.getRelativePathFromProjectRoot(Project(dir)))
    assertNull(origin.getRelativePathFromProjectRoot(Project(dir.resolve("other"))))
    assertEquals(origin.nioPath, origin.getRelativePathFromProjectRoot(Project(null)))
  }

  @Test
  fun reloadFromDiskRefillsTheOpenNotebook() {
    open("code" to "old")
    val told = mutableListOf<String>()
    // Both listeners are freed together with the editor.
    notebook.listeners.changeListeners.addListener({ told += "changed" }, editor.disposable)
    notebook.listeners.outputListeners.addListener(object : JupyterOutputListener {
      override fun allOutputsUpdated(notebook: JupyterNotebook) {
        told += "outputs"
      }
    }, editor.disposable)

    val path = editor.getNotebookFileOrNull()!!.originFile.nioPath!!
    Files.writeString(path, notebookJson("markdown" to "new", "raw" to "r"))
    // After the reload, the model holds the new cells and each listener fires once, change before
    // outputs.
    FileDocumentManager.reloadFromDisk(document)
    assertEquals(listOf("MARKDOWN" to "new", "RAW" to "r"), cells())
    assertEquals(listOf("changed", "outputs"), told)

    Files.writeString(path, "{ not json")
    // The reload listener is called directly with unparseable text. The model must stay as it was,
    // and no listener may be told.
    JupyterFileDocumentManagerListener().fileContentReloaded(editor.virtualFile, document)
    assertEquals(listOf("MARKDOWN" to "new", "RAW" to "r"), cells())
    assertEquals(2, told.size)
  }

  @Test
  fun notebookFollowsTheEditorCells() {
    open("code" to "x", "code" to "y", "raw" to "z") { file ->
      file.getNotebook().run {
        getCell(0).source = "changed"
        getCell(1).cellTypeProvider = JupyterCellTypeProvider.MARKDOWN
        removeCell(2)
      }
    }
    // The edits made to the file's notebook before the editor existed do not show; the editor
    // opens with the cells as written to disk.
    assertEquals(listOf("CODE" to "x", "CODE" to "y", "RAW" to "z"), cells())

    // The document has one block per cell, headed "#%%", "#%% md" or "#%% raw". This insert makes
    // the first source x1.
    document.insertString(document.text.indexOf("x") + 1, "1")
    assertInStep()
    // A new markdown block before y makes four cells.
    document.insertString(document.text.indexOf("#%%\ny"), "#%% md\nm\n")
    assertEquals(4, notebook.cellsCount())
    assertInStep()
    // Cutting from y's marker to the raw marker removes the y cell, leaving x1, m and z.
    document.replaceString(document.text.indexOf("#%%\ny"), document.text.indexOf("#%% raw"), "")
    assertInStep()
    val events = mutableListOf<Any>()
    NotebookIntervalPointerFactory.getOrNull(editor)!!.changeListeners.addListener({ events.addAll(it.changes) }, editor.disposable)
    // Rewriting the tail as raw z followed by md m exchanges cells 1 and 2 with their text
    // unchanged. This must be reported as one swap and nothing else.
    document.replaceString(document.text.indexOf("#%% md"), document.text.length, "#%% raw\nz\n#%% md\nm")
    assertEquals(listOf(NotebookIntervalPointersEvent.OnSwapped(1, 2)), events)
    assertInStep()
    // A cell added to the model at the end must appear in the document.
    notebook.addCell(3) { setSource("w") }
    // Opening and releasing a second editor on the same document must not break this editor's
    // sync.
    EditorFactory.releaseEditor(EditorFactory.createEditor(document, editor.project, editor.virtualFile))
    assertInStep()
  }

  private fun update(actionId: String, context: EditorImpl? = editor): AnActionEvent {
    // The data context answers for NOTEBOOK_EDITOR only, giving the given editor or null, and
    // gives null for any other key. update then fills in the event's presentation.
    val event = AnActionEvent({ context.takeIf { _ -> it == NotebookDataContext.NOTEBOOK_EDITOR } }, "popup", Presentation(), editor.project)
    ActionManager.getAction(actionId)!!.update(event)
    return event
  }

  @Test
  fun convertSelectedCells() {
    open("code" to "a", "code" to "b", "markdown" to "c")
    // Selects the first two cells and leaves the markdown cell c unselected.
    editor.cellSelectionModel!!.selectedCells = NotebookCellLines.get(editor).intervals.take(2)
    val commands = mutableListOf<String?>()
    // Records the running command name at every document change.
    document.addChangeListener { commands += WriteCommandAction.currentCommandName }
    val event = update("Jupyter.ConvertCellToMarkdown")
    assertEquals(listOf("To Markdown", true), listOf(event.presentation.text, event.presentation.isEnabled))
    ActionManager.getAction("Jupyter.ConvertCellToMarkdown")!!.actionPerformed(event)
    // c was already markdown, so only a and b are rewritten, as two edits each run under the
    // command named Convert Cell to Markdown.
    assertEquals("#%% md\na\n#%% md\nb\n#%% md\nc", document.text)
    assertEquals(List(2) { "Convert Cell to Markdown" }, commands)
    assertEquals(List(3) { "MARKDOWN" }, cells().map { it.first })
    // The conversion leaves the editor in command mode.
    assertEquals(NotebookEditorMode.COMMAND, editor.currentMode)

    // Now that every selected cell is markdown, To Markdown is disabled while To Raw stays
    // enabled.
    assertFalse(update("Jupyter.ConvertCellToMarkdown").presentation.isEnabled)
    assertTrue(update("Jupyter.ConvertCellToRaw").presentation.isEnabled)
    document.isWritable = false
    // A read-only document keeps the action visible but disabled. With no editor in the context,
    // the action is hidden.
    update("Jupyter.ConvertCellToRaw").presentation.run { assertTrue(isVisible && !isEnabled) }
    assertFalse(update("Jupyter.ConvertCellToRaw", null).presentation.isVisible)
  }

  /**
   * Finds the single JLabel named ExecutionLabel one container level inside the panel below the
   * cell.
   */
  private fun EditorCell.label() = belowPanel.components.flatMap { (it as java.awt.Container).components.asList() }
    .filterIsInstance<JLabel>().single { it.accessibleContext.accessibleName == "ExecutionLabel" }

  @Test
  fun executionStatusBelowEachCell() {
    open("code" to "1", "code" to "2")
    val cell = NotebookCellInlayManager.get(editor)!!.cells[0]
    val events = notebook.listeners.cellExecutionListeners.multicaster
    // matches requires the whole label text to fit the pattern.
    val waitForLabel = { text: String -> waitFor { cell.label().text.matches(Regex(text)) } }
    events.executionSubmitted(cell.intervalPointer)
    waitForLabel("Queued")
    notebook.getCell(0).executionStartTime = ZonedDateTime.now().minusSeconds(2)
    events.executionStarted(cell.intervalPointer, ZonedDateTime.now())
    // The shown time counts from the cell's start time, set two seconds back, not from the time
    // given in the event.
    waitForLabel("Running 2\\.\\ds")
    val running = cell.label().text
    // Waits for the timer to advance the label. Comparing the strings works while the seconds stay
    // one digit, as with Running 2.1s after Running 2.0s.
    waitFor { cell.label().text > running }
    notebook.getCell(0).apply {
      executionCount = 3
      executionEndTime = ZonedDateTime.now()
    }
    events.executionStopped(cell.intervalPointer, OK, ZonedDateTime.now())
    // A stopped cell shows its count and the time from start to end, with the information icon for
    // OK.
    waitForLabel("\\[3] 2\\.\\ds")
    assertSame(UIManager.getIcon("OptionPane.informationIcon"), cell.label().icon)
    events.executionStopped(cell.intervalPointer, ERROR, ZonedDateTime.now())
    waitFor { cell.label().icon === UIManager.getIcon("OptionPane.errorIcon") }
    // Clearing the end time and then the outputs empties the label.
    notebook.getCell(0).executionEndTime = null
    events.executionOutputCleared(cell.intervalPointer)
    waitForLabel("")

    val removed = NotebookCellInlayManager.get(editor)!!.cells[1]
    val removedLabel = removed.label()
    // Cuts the second cell out of the document. Its old label must not change on later events or
    // status sets.
    document.replaceString(document.text.indexOf("\n#%%\n2"), document.text.length, "")
    events.executionSubmitted(removed.intervalPointer)
    removed.executionStatus.set(EditorCell.ExecutionStatus(ProgressStatus.QUEUED))
    // Gives any pending update 200 ms to show.
    Thread.sleep(200)
    assertEquals("", removedLabel.text)
    // Once the detector is disposed, execution events no longer set a status.
    Disposer.dispose(NotebookEditorCellExecutionDetector.getFor(editor)!!)
    events.executionSubmitted(cell.intervalPointer)
    assertNull(cell.executionStatus.get().status)
  }

  @Test
  fun cellMetadataEditedOverRpc() = runBlocking {
    open("code" to "x", "markdown" to "y")
    val api = RpcTransport.remoteApi(RemoteMetadataUpdaterApiRemoteApiDescriptorImpl)
    // slide is added twice and removed once, and the expected tags hold only skip.
    listOf("slide", "slide", "skip").forEach { api.addTag(editor.editorId, 1, JupyterTag(it)) }
    api.removeTag(editor.editorId, 1, JupyterTag("slide"))
    // Values are JSON text, so the object and the number 5 are stored as parsed JSON, not as
    // strings.
    api.setMetadata(editor.editorId, 1, "slideshow", """{"slide_type":"subslide"}""")
    api.setMetadata(editor.editorId, 1, "weight", "5")
    api.setMetadata(editor.editorId, 1, "gone", "1")
    api.removeMetadata(editor.editorId, 1, "gone")
    // A call for an editor id that no editor has changes nothing and throws nothing.
    api.addTag(EditorId(-1), 1, JupyterTag("other"))
    // Keys keep the order in which they were first set, with tags first.
    assertEquals("""{"tags":["skip"],"slideshow":{"slide_type":"subslide"},"weight":5}""", notebook.getCell(1).metadata.json.toString())

    val error = assertThrows(IllegalStateException::class.java) {
      // Calling the invocation handler with a method name the API lacks fails with
      // IllegalStateException.
      runBlocking { (api as RemoteMetadataUpdaterApiClientStub).invocationHandler("renameTag", arrayOf()) }
    }
    assertEquals("com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi does not have method renameTag", error.message)
  }
}
