/*
 * A cell tag, stored in metadata "tags" as its bare name.
 */
package com.intellij.jupyter.core.jupyter.nbformat.metadata

import kotlinx.serialization.Serializable

@Serializable
data class JupyterTag(val name: String)
