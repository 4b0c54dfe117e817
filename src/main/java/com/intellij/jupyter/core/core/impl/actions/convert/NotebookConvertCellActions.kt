/*
 * Declares the three convert-cell actions; each fixes only the target Jupyter cell type and the
 * bundle key of its popup text.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class NotebookConvertCellToCodeAction : NotebookConvertCellAction(JupyterCellType.CODE, "convert.cell.to.code.popup.text")

class NotebookConvertCellToMarkdownAction : NotebookConvertCellAction(JupyterCellType.MARKDOWN, "convert.cell.to.markdown.popup.text")

class NotebookConvertCellToRawAction : NotebookConvertCellAction(JupyterCellType.RAW, "convert.cell.to.raw.popup.text")
