/*
 * Provides name-hash helpers and a node factory for the name-service tests, and checks the ENS and
 * AsyncENS bindings. Reads through both agree, and writes made through one are read back through
 * the other. A write by a non-owner fails in both, and subscribers to each receive the same typed
 * events. A recorder callback passed as onTransactionSubmitted collects every submission result in
 * a queue, which the tests poll before comparing it with the hashes or failures they saw.
 */
package com.mchange.sc.v2.ens.contract

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthHash}
import com.mchange.sc.v1.consuela.ethereum.stub.sol

import standin.StandinNode._

/** Names and nodes for the name-service tests. */
object ENSTest {
  val Root : sol.Bytes32 = sol.Bytes32( Vector.fill( 32 )( 0.toByte ) )

  def keccak( bytes : Seq[Byte] ) : sol.Bytes32 = sol.Bytes32( EthHash.hash( bytes ).bytes )
  def keccak( text : String ) : sol.Bytes32 = keccak( text.getBytes( UTF_8 ).toVector )
  /**
   * A child node is the hash of the parent followed by the hash of the label.
   */
  def subnode( parent : sol.Bytes32, label : String ) : sol.Bytes32 = keccak( parent ++ keccak( label ) )
  /**
   * Folds from the right so the last label is hashed in first: namehash("resolved.eth") is
   * subnode(subnode(Root, "eth"), "resolved").
   */
  def namehash( name : String ) : sol.Bytes32 = name.split( '.' ).foldRight( Root )( ( label, parent ) => subnode( parent, label ) )

  /**
   * A sync binding that reports events without waiting for confirmations; the default callback
   * discards each submission result.
   */
  def ens( onTransactionSubmitted : Try[EthHash] => Unit = _ => () ) : ENS = {
    ENS.build( url, contract( "ens" ), chainId = Some( chainId ), eventConfirmations = 0, onTransactionSubmitted = onTransactionSubmitted )
  }

  /** A node of its own under the root, given to keys[owner] by keys[0]. */
  def ownNode( label : String, owner : Int ) : sol.Bytes32 = {
    ens().transaction.setSubnodeOwner( Root, keccak( label ), address( owner ) )( sender( 0 ) )
    // The node is computed locally rather than read from the transaction.
    subnode( Root, label )
  }
}

class ENSTest {
  import ENSTest._
  import ENSUtilities.Event._

  private val resolver = contract( "resolver" )

  /**
   * Returns a queue and a callback that appends each result; the queue is concurrent because the
   * test thread reads it while callbacks add to it.
   */
  private def recorder() : ( ConcurrentLinkedQueue[Try[EthHash]], Try[EthHash] => Unit ) = {
    val submitted = new ConcurrentLinkedQueue[Try[EthHash]]
    ( submitted, ( t : Try[EthHash] ) => { submitted.add( t ); () } )
  }

  /**
   * Polls every 50 ms for up to 5 seconds and returns quietly on timeout, leaving the assertions
   * that follow to fail.
   */
  private def awaitSize( submitted : ConcurrentLinkedQueue[_], n : Int ) : Unit = {
    val deadline = 5.seconds.fromNow
    while ( submitted.size < n && deadline.hasTimeLeft() ) Thread.sleep( 50 )
  }

  @Test def readsOwnerResolverAndTtlThroughBothClasses() : Unit = {
    implicit val s = sender( 6 )
    val async = AsyncENS.build( url, contract( "ens" ), chainId = Some( chainId ) )
    val resolved = sol.Bytes32( ( names \ "resolved" \ "node" ).as[String].decodeHex )
    val c = ens().constant
    val expected = List( address( 0 ), resolver, BigInt( 0 ) )
    assertEquals( expected, List( c.owner( resolved ), c.resolver( resolved ), c.ttl( resolved ) ) )
    assertEquals( expected, List( await( async.constant.owner( resolved ) ), await( async.constant.resolver( resolved ) ), await( async.constant.ttl( resolved ) ) ) )
    val nobody = EthAddress( Vector.fill( 20 )( 0.toByte ) )
    // eth belongs to the base registrar, and a name nobody registered reads back the zero address.
    assertEquals( List( contract( "baseRegistrar" ), nobody ), List( c.owner( namehash( "eth" ) ), await( async.view.owner( namehash( "t10-nobody" ) ) ) ) )
  }

  @Test def writesThroughBothClassesAreReadBackAndTheCallbackSeesEachHash() : Unit = {
    val ( submitted, record ) = recorder()
    val sync = ens( record )
    val async = AsyncENS.build( url, contract( "ens" ), chainId = Some( chainId ), onTransactionSubmitted = record )
    val ( a, b ) = ( subnode( Root, "t10-write" ), subnode( subnode( Root, "t10-write" ), "async" ) )
    // keys[0] creates t10-write under the root for keys[6], who sets its resolver and TTL and then
    // hands it to keys[7].
    val synced = List(
      sync.transaction.setSubnodeOwner( Root, keccak( "t10-write" ), address( 6 ) )( sender( 0 ) ),
      sync.transaction.setResolver( a, resolver )( sender( 6 ) ),
      sync.transaction.setTTL( a, sol.UInt64( 60 ) )( sender( 6 ) ),
      sync.txn.setOwner( a, address( 7 ) )( sender( 6 ) ) )
    implicit val s = sender( 7 )
    // Thunks, so each async write is sent only after the previous one is mined; keys[7] must own a
    // before creating b under it.
    val asynced = List(
      () => async.transaction.setSubnodeOwner( a, keccak( "async" ), address( 7 ) ),
      () => async.transaction.setResolver( b, address( 6 ) ),
      () => async.transaction.setTTL( b, sol.UInt64( 3600 ) ),
      () => async.txn.setOwner( b, address( 6 ) ) ).map( send => await( send() ).await )
    // Each binding reads back what the other wrote.
    assertEquals( List( address( 7 ), resolver, BigInt( 60 ) ), List( await( async.constant.owner( a ) ), await( async.constant.resolver( a ) ), await( async.constant.ttl( a ) ) ) )
    assertEquals( List( address( 6 ), address( 6 ), BigInt( 3600 ) ), List( sync.constant.owner( b ), sync.constant.resolver( b ), sync.constant.ttl( b ) ) )
    assertTrue( ( synced ++ asynced ).forall( _.receipt.status == Some( true ) ) )
    awaitSize( submitted, 8 )
    // Eight writes give eight callbacks, and the hashes they report must be exactly those of the
    // submitted transactions.
    assertEquals( ( synced ++ asynced ).map( info => Try( info.transactionHash ) ).toSet, submitted.asScala.toSet )
  }

  @Test def aWriteBySomeoneNotTheOwnerIsRefusedThroughBothClassesAndTheCallbackSeesTheFailure() : Unit = {
    val ( submitted, record ) = recorder()
    val node = ownNode( "t10-refused", 6 )
    val sync = ens( record )
    val async = AsyncENS.build( url, contract( "ens" ), chainId = Some( chainId ), onTransactionSubmitted = record )
    implicit val s = sender( 7 )
    assertThrows( classOf[Exception], () => sync.transaction.setOwner( node, address( 7 ) ) )
    // The async failure surfaces when the Future is awaited.
    assertThrows( classOf[Exception], () => await( async.transaction.setTTL( node, sol.UInt64( 1 ) ) ) )
    awaitSize( submitted, 2 )
    // The callback saw both refusals as failures, and the node's owner and TTL are unchanged.
    assertEquals( List( true, true ), submitted.asScala.toList.map( _.isFailure ) )
    assertEquals( List( address( 6 ), BigInt( 0 ) ), List( sync.constant.owner( node ), sync.constant.ttl( node ) ) )
  }

  @Test def subscribersToBothClassesReceiveTheTypedEvents() : Unit = {
    val sync = ens()
    val async = AsyncENS.build( url, contract( "ens" ), chainId = Some( chainId ), eventConfirmations = 1 )
    val ( fromSync, fromAsync ) = ( new Collector[ENS.Event], new Collector[AsyncENS.Event] )
    sync.subscribe( fromSync )
    async.subscribe( fromAsync )
    // Gives both subscriptions time to start before the first transaction.
    Thread.sleep( 2000 )
    val node = subnode( Root, "t10-events" )
    sync.transaction.setSubnodeOwner( Root, keccak( "t10-events" ), address( 6 ) )( sender( 0 ) )
    sync.transaction.setResolver( node, resolver )( sender( 6 ) )
    sync.transaction.setTTL( node, sol.UInt64( 90 ) )( sender( 6 ) )
    sync.transaction.setOwner( node, address( 7 ) )( sender( 6 ) )
    val expected = List( NewOwner( Root, keccak( "t10-events" ), address( 6 ) )( null, null ), NewResolver( node, resolver )( null, null ),
      NewTTL( node, sol.UInt64( 90 ) )( null, null ), Transfer( node, address( 7 ) )( null, null ) )
    assertEquals( expected, fromSync.awaitItems( 4 ) )
    assertEquals( expected, fromAsync.awaitItems( 4 ) )
  }
}
