package example

import java.nio.charset.StandardCharsets

import scala.concurrent.Await
import scala.concurrent.duration._

import com.mchange.sc.v1.consuela.ethereum.{EthHash, stub}
import com.mchange.sc.v1.consuela.ethereum.stub.sol
import com.mchange.sc.v1.ethdocstore.contract.DocHashStore
import com.mchange.sc.v2.ens.contract.{AsyncResolver, ENS}

/**
 * Stores a document's hash in a DocHashStore and reads its name and filer back, then asks the name-service registry
 * for a name's resolver and that resolver for the name's address.
 *
 * Arguments: node URL, private key (hex), DocHashStore address, ENS registry address, a name (e.g. resolved.eth).
 */
object Example {
  private def hash( text : String ) : sol.Bytes32 = sol.Bytes32( EthHash.hash( text.getBytes( StandardCharsets.UTF_8 ) ).bytes )

  /** The name-service node of a dotted name: the hash of its parent's node and its first label's hash. */
  private def namehash( name : String ) : sol.Bytes32 = {
    name.split( '.' ).filter( _.nonEmpty ).foldRight( sol.Bytes32( Array.fill( 32 )( 0.toByte ) ) ) { ( label, parent ) =>
      sol.Bytes32( EthHash.hash( parent ++ hash( label ) ).bytes )
    }
  }

  def main( args : Array[String] ) : Unit = {
    val Array( url, privateKey, docHashStoreAddress, ensAddress, name ) = args
    implicit val sender : stub.Sender.Signing = stub.Sender.Signing( privateKey )

    val store    = DocHashStore.build( url, docHashStoreAddress )
    val document = s"An example document, written at ${java.time.Instant.now()}"
    val docHash  = hash( document )
    store.transaction.store( docHash, "example.txt", "A document stored by the example" )
    println( s"stored name:    ${store.constant.name( docHash )}" )
    println( s"stored filer:   ${store.constant.filer( docHash )}" )

    val node     = namehash( name )
    val resolver = ENS.build( url, ensAddress ).constant.resolver( node )
    println( s"resolver of ${name}: ${resolver}" )
    val address  = Await.result( AsyncResolver.build( url, resolver ).constant.addr( node ), 1.minute )
    println( s"address of ${name}:  ${address}" )
  }
}
