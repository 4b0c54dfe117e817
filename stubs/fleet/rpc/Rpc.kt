// Stand-in for the IDE platform's RPC layer: descriptors, signatures, and an in-process transport
// that sends every argument and result through its signature's serializer as JSON text.
package fleet.rpc

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

annotation class Rpc

interface RemoteApi<Metadata>

sealed interface RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind
}

class ParameterDescriptor(val parameterName: String, val parameterKind: RemoteKind)

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

interface RemoteApiDescriptor<A : RemoteApi<*>> {
  val apiFqn: String

  fun getSignature(methodName: String): RpcSignature

  suspend fun A.call(methodName: String, args: Array<Any?>): Any?

  fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): A
}

@Suppress("UNCHECKED_CAST")
object RpcTransport {
  /** A client of the implementation that plugin.xml registers. */
  fun <A : RemoteApi<*>> remoteApi(descriptor: RemoteApiDescriptor<A>): A {
    val implementation = ExtensionPointName.create<RemoteApi<*>>("com.intellij.platform.rpc.remoteApiProvider").extensionList
      .single { Class.forName(descriptor.apiFqn).isInstance(it) } as A
    // Here the registered implementation is called in the same process, unlike the platform's RPC,
    // which carries calls between frontend and backend; only each value's JSON round trip remains.
    return descriptor.clientStub { methodName, args ->
      val signature = descriptor.getSignature(methodName)
      val received = Array(args.size) { transfer(signature.parameters[it].parameterKind, args[it]) }
      transfer(signature.returnType, with(descriptor) { implementation.call(methodName, received) })
    }
  }

  private fun transfer(kind: RemoteKind, value: Any?): Any? {
    val serializer = (kind as RemoteKind.Data).serializer as KSerializer<Any?>
    return Json.decodeFromString(serializer, Json.encodeToString(serializer, value))
  }
}
