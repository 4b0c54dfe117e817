/*
 * Thin wrappers over the Jackson nodes of a cell's outputs, attachments and metadata; edits
 * through `json` change the node they wrap.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.*

interface JupyterMetadataAware<T>

interface JupyterAllMetadataAware<T>

class JupyterOutputs(val json: ArrayNode)

class JupyterAttachments(val json: ObjectNode)

class JupyterMetadata(val json: ObjectNode)
