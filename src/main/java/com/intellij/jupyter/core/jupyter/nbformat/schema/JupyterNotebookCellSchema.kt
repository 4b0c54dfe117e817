/*
 * The nbformat major and minor version a cell reads from its notebook.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

data class JupyterNotebookCellSchema(val nbformat: Int, val nbformatMinor: Int)
