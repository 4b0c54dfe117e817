// Stand-in for the IDE platform's Jupyter cell type providers: one for each type.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat;

public enum JupyterCellTypeProvider {
  CODE(JupyterCellType.CODE), MARKDOWN(JupyterCellType.MARKDOWN), RAW(JupyterCellType.RAW);

  private final JupyterCellType type;

  JupyterCellTypeProvider(JupyterCellType type) { this.type = type; }

  public JupyterCellType getJupyterCellType() { return type; }

  public boolean isConvertActionSupported() { return true; }

  public static JupyterCellTypeProvider providerByType(JupyterCellType type) { return valueOf(type.name()); }
}
