// Stand-in for the IDE platform's Jupyter cell types.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat;

public enum JupyterCellType { CODE, MARKDOWN, RAW }
