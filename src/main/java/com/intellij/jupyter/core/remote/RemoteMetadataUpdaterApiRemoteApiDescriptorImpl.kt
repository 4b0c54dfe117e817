/*
 * Describes RemoteMetadataUpdaterApi to the fleet.rpc layer. For each of its four methods it gives
 * the parameter serializers and a Unit return type, dispatches an incoming call by name to a real
 * implementation, and builds a client stub. Method names and argument positions must agree across
 * getSignature, call and the client stub, because the stub sends only a name and an argument
 * array.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import kotlinx.serialization.builtins.serializer

@Suppress("RemoveRedundantQualifierName", "UNUSED_PARAMETER", "UNCHECKED_CAST", "JoinDeclarationAndAssignment")
object RemoteMetadataUpdaterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteMetadataUpdaterApi> {
  /**
   * The fully qualified interface name, which is also repeated in the error text for unknown
   * method names.
   */
  override val apiFqn: String
    get() = "com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi"

  /**
   * Builds a fresh signature on every lookup. Any name other than the four listed throws
   * IllegalStateException, so a new interface method needs a branch both here and in call.
   */
  override fun getSignature(methodName: String): RpcSignature {
    when (methodName) {
      "addTag" -> {
        val parameters: Array<ParameterDescriptor>
        // The order editorId, cellOrdinal, tag matches slots 0, 1 and 2 read by call below.
        parameters = arrayOf<ParameterDescriptor>(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())), ParameterDescriptor("cellOrdinal", RemoteKind.Data(Int.serializer())), ParameterDescriptor("tag", RemoteKind.Data(JupyterTag.serializer())))
        return RpcSignature(methodName = "addTag", parameters = parameters, returnType = RemoteKind.Data(Unit.serializer()))
      }

      "removeTag" -> {
        val parameters: Array<ParameterDescriptor>
        parameters = arrayOf<ParameterDescriptor>(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())), ParameterDescriptor("cellOrdinal", RemoteKind.Data(Int.serializer())), ParameterDescriptor("tag", RemoteKind.Data(JupyterTag.serializer())))
        return RpcSignature(methodName = "removeTag", parameters = parameters, returnType = RemoteKind.Data(Unit.serializer()))
      }

      "setMetadata" -> {
        val parameters: Array<ParameterDescriptor>
        // The metadata value is declared as a String rather than a JsonNode, so the plain String
        // serializer carries it.
        parameters = arrayOf<ParameterDescriptor>(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())), ParameterDescriptor("cellOrdinal", RemoteKind.Data(Int.serializer())), ParameterDescriptor("key", RemoteKind.Data(String.serializer())), ParameterDescriptor("jsonStringValue", RemoteKind.Data(String.serializer())))
        return RpcSignature(methodName = "setMetadata", parameters = parameters, returnType = RemoteKind.Data(Unit.serializer()))
      }

      "removeMetadata" -> {
        val parameters: Array<ParameterDescriptor>
        parameters = arrayOf<ParameterDescriptor>(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())), ParameterDescriptor("cellOrdinal", RemoteKind.Data(Int.serializer())), ParameterDescriptor("key", RemoteKind.Data(String.serializer())))
        return RpcSignature(methodName = "removeMetadata", parameters = parameters, returnType = RemoteKind.Data(Unit.serializer()))
      }

      else -> throw IllegalStateException("com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi does not have method ${methodName}")
    }
  }

  /**
   * Runs on the receiving side by casting each args slot to its declared type and invoking the
   * matching method on the receiver. For example, setMetadata reads args[3] as the JSON string,
   * and a slot of the wrong type fails the cast.
   */
  override suspend fun RemoteMetadataUpdaterApi.call(methodName: String, args: Array<Any?>): Any? {
    when (methodName) {
      "addTag" -> return this.addTag(args[0] as EditorId, args[1] as Int, args[2] as JupyterTag)
      "removeTag" -> return this.removeTag(args[0] as EditorId, args[1] as Int, args[2] as JupyterTag)
      "setMetadata" -> return this.setMetadata(args[0] as EditorId, args[1] as Int, args[2] as String, args[3] as String)
      "removeMetadata" -> return this.removeMetadata(args[0] as EditorId, args[1] as Int, args[2] as String)
      else -> throw IllegalStateException("com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi does not have method ${methodName}")
    }
  }

  /**
   * Wraps the handler in RemoteMetadataUpdaterApiClientStub, the sending-side counterpart of call.
   */
  override fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): RemoteMetadataUpdaterApi = RemoteMetadataUpdaterApiClientStub(invocationHandler)
}
