/*
 * Pairs a Jupyter cell type with the visualization `CellType` of the same enum name.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.jupyter.helper.getOriginalVirtualFile
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.*

class JupyterLangData(val jupyterCellType: JupyterCellType, val cellType: CellType) {
  companion object {
    /** Null when [file] is no notebook. */
    fun getDataByJupyterCellType(file: VirtualFile, provider: JupyterCellTypeProvider): JupyterLangData? {
      // The suffix check is case-sensitive, so "a.IPYNB" gives null.
      if (!file.getOriginalVirtualFile().name.endsWith(".ipynb")) return null
      // `valueOf` throws if `CellType` has no constant of that name.
      return JupyterLangData(provider.jupyterCellType, CellType.valueOf(provider.jupyterCellType.name))
    }
  }
}
