/*
 * Checks that every sync and async binding built with build(...) hands its work to the implicit
 * ExecutionContext in scope when it is built. A counting ExecutionContext forwards each runnable
 * to the global one. Each of the twelve calls is run in turn, and a binding whose call leaves the
 * count unchanged is reported by name.
 */
package com.mchange.sc.v2.ens.contract

import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.ExecutionContext
import scala.util.Try

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.stub.sol

import standin.StandinNode._

class BuildTest {
  import ENSTest._

  @Test def eachBindingRunsItsCallsOnTheExecutionContextItIsBuiltWith() : Unit = {
    implicit val s = sender( 6 )
    val executed = new AtomicInteger
    // Counts each execute before forwarding to the global context, so calls still complete while
    // the test learns whether the binding used this context at all.
    implicit val econtext : ExecutionContext = new ExecutionContext {
      def execute( runnable : Runnable ) : Unit = { executed.incrementAndGet(); ExecutionContext.global.execute( runnable ) }
      def reportFailure( t : Throwable ) : Unit = ExecutionContext.global.reportFailure( t )
    }
    // The node of resolved.eth, read through ttl on the name-service bindings and through addr on
    // the resolver.
    val node = namehash( "resolved.eth" )
    // a legacy name keys[6] does not own: its transferRegistrars is refused, after the binding has called the node
    val notOwned = sol.Bytes32( ( names \ "legacy" \ 2 \ "labelHash" ).as[String].decodeHex )
    // Each thunk returns only once its call is done: sync calls block and async ones are awaited.
    // The two transferRegistrars calls sit in Try because the contract refuses them. This lets the
    // count be read right after each call.
    val calls : List[( String, () => Any )] = List(
      "ENS"                            -> ( () => ENS.build( url, contract( "ens" ), chainId = Some( chainId ) ).constant.ttl( node ) ),
      "AsyncENS"                       -> ( () => await( AsyncENS.build( url, contract( "ens" ), chainId = Some( chainId ) ).constant.ttl( node ) ) ),
      "Registrar"                      -> ( () => Registrar.build( url, contract( "baseRegistrar" ), chainId = Some( chainId ) ).constant.owner() ),
      "AsyncRegistrar"                 -> ( () => await( AsyncRegistrar.build( url, contract( "baseRegistrar" ), chainId = Some( chainId ) ).constant.owner() ) ),
      "Controller"                     -> ( () => Controller.build( url, contract( "controller" ), chainId = Some( chainId ) ).constant.owner() ),
      "AsyncController"                -> ( () => await( AsyncController.build( url, contract( "controller" ), chainId = Some( chainId ) ).constant.owner() ) ),
      "Deed"                           -> ( () => Deed.build( url, contract( "deed" ), chainId = Some( chainId ) ).constant.owner() ),
      "AsyncDeed"                      -> ( () => await( AsyncDeed.build( url, contract( "deed" ), chainId = Some( chainId ) ).constant.owner() ) ),
      "AsyncResolver"                  -> ( () => await( AsyncResolver.build( url, contract( "resolver" ), chainId = Some( chainId ) ).constant.addr( node ) ) ),
      "AsyncReverseRegistrar"          -> ( () => await( AsyncReverseRegistrar.build( url, contract( "reverseRegistrar" ), chainId = Some( chainId ) ).constant.rootNode() ) ),
      "MigratableLegacyRegistrar"      -> ( () => Try( MigratableLegacyRegistrar.build( url, contract( "legacyRegistrar" ), chainId = Some( chainId ) ).transaction.transferRegistrars( notOwned ) ) ),
      "AsyncMigratableLegacyRegistrar" -> ( () => Try( await( AsyncMigratableLegacyRegistrar.build( url, contract( "legacyRegistrar" ), chainId = Some( chainId ) ).transaction.transferRegistrars( notOwned ) ) ) ) )
    // Reads the counter before and after each call, in list order; a binding counts as missed when
    // its call executed nothing on econtext.
    val missed = calls.collect { case ( binding, call ) if { val before = executed.get; call(); executed.get == before } => binding }
    assertEquals( Nil, missed )
  }
}
