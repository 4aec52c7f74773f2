/*
 * Tests the synchronous DocHashStore binding: reading every view, decoding the events returned by
 * writes, refusing writes from senders that are not authorized, subscribing with a confirmation
 * count, fetching and publishing Stored events alone, and reaching the contract through every way
 * of building a binding. Most tests share one store, built lazily on first use, so each document
 * hash is random and assertions look only at the entries a test adds itself. Only the subscription
 * test uses a second contract, docHashStore2, which it closes without touching the shared one.
 */
package com.mchange.sc.v1.ethdocstore.contract

import scala.collection.immutable
import scala.concurrent.duration._
import scala.util.Random

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela.ethereum.{EthHash, stub}
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Client
import com.mchange.sc.v1.consuela.ethereum.stub.sol
import com.mchange.sc.v2.net.LoadBalancer

import play.api.libs.json.{JsString, JsValue}

import standin.StandinNode._

class DocHashStoreTest {
  import DocHashStoreUtilities.Event._

  /**
   * Each of the 32 bytes is the low byte of a random Int, so every call yields a fresh hash that
   * earlier runs or tests are unlikely to have stored.
   */
  private def docHash() : sol.Bytes32 = sol.Bytes32( Array.fill( 32 )( Random.nextInt().toByte ) )

  /**
   * Address 0 acts as admin; address 1 files documents only in writesReturnTheirDecodedEvents,
   * which authorizes it first and deauthorizes it at the end.
   */
  private val admin      = sender( 0 )
  private val filer      = sender( 1 )
  /**
   * With eventConfirmations 0, events are delivered without waiting for later blocks; calls on
   * this binding return values directly rather than futures.
   */
  private lazy val store = DocHashStore.build( url, contract( "docHashStore" ), chainId = Some( chainId ), eventConfirmations = 0 )

  @Test def readsEveryViewOfAStoreHoldingTwoDocuments() : Unit = {
    implicit val s = admin
    val ( first, second ) = ( docHash(), docHash() )
    store.transaction.store( first, "first", "the first document" )
    store.transaction.store( second, "second", "the second document" )
    val c = store.constant
    // Other tests also add to this store, so only the last two indices are checked, e.g. a size of
    // 5 means indices 3 and 4 hold first and second.
    val size = c.size()
    assertTrue( size >= 2 )
    assertEquals( List( first, second ), List( c.docHashes( sol.UInt256( size - 2 ) ), c.docHashes( sol.UInt256( size - 1 ) ) ) )
    assertEquals( List( true, false ), List( c.isStored( first ), c.isStored( docHash() ) ) )
    assertEquals( List( "first", "the first document", "second" ), List( c.name( first ), c.description( first ), c.name( second ) ) )
    assertEquals( address( 0 ), c.filer( second ) )
    assertEquals( address( 0 ), c.admin() )
    // Both timestamps are positive and never decrease, since second was stored after first.
    assertTrue( c.timestamp( first ) > 0 && c.timestamp( second ) >= c.timestamp( first ) )
    assertTrue( c.openTime() > 0 )
    // A store that has not been closed reports closed as false and closeTime as 0.
    assertEquals( List( false, BigInt( 0 ) ), List( c.closed(), c.closeTime() ) )
    assertEquals( List( true, false, false ), List( c.canUpdate( address( 0 ) ), c.canUpdate( address( 5 ) ), store.view.authorized( address( 5 ) ) ) )
  }

  @Test def writesReturnTheirDecodedEvents() : Unit = {
    val doc = docHash()
    val authorized = store.txn.authorize( address( 1 ) )( admin )
    assertEquals( List( Authorized( address( 1 ) )( null, null ) ), Authorized.collect( authorized ) )
    val stored = store.transaction.store( doc, "n", "d" )( filer )
    val amended = store.transaction.amend( doc, "n2", "d2" )( filer )
    // The pattern requires exactly one decoded Stored event; any other count or event type throws
    // a MatchError.
    val Seq( st : Stored ) = DocHashStoreUtilities.Event.collect( stored )
    assertEquals( ( doc, "n", "d", address( 1 ) ), ( st.docHash, st.name, st.description, st.filer ) )
    // Amended is expected to carry the block number of the original store's receipt as its fifth
    // field.
    assertEquals( List( Amended( doc, "n2", "d2", address( 1 ), sol.UInt256( stored.receipt.blockNumber ) )( null, null ) ), Amended.collect( amended ) )
    assertEquals( "n2", store.constant.name( doc )( filer ) )
    val deauthorized = store.transaction.deauthorize( address( 1 ) )( admin )
    assertEquals( List( Deauthorized( address( 1 ) )( null, null ) ), Deauthorized.collect( deauthorized ) )
    // After deauthorization, the same filer's store call must throw.
    assertThrows( classOf[Exception], () => store.transaction.store( docHash(), "late", "refused" )( filer ) )
  }

  @Test def storeByAnUnauthorizedSenderIsRefused() : Unit = {
    val doc = docHash()
    assertThrows( classOf[Exception], () => store.transaction.store( doc, "n", "d" )( sender( 2 ) ) )
    // The refused call must leave no record behind.
    assertFalse( store.constant.isStored( doc )( admin ) )
  }

  @Test def subscribersReceiveTypedEventsOnceConfirmed() : Unit = {
    implicit val s = admin
    // A separate contract with a confirmation count of 2, so that closing it leaves the shared
    // store open.
    val closing = DocHashStore.build( url, contract( "docHashStore2" ), chainId = Some( chainId ), eventConfirmations = 2 )
    val events = new Collector[DocHashStore.Event]
    closing.subscribe( events )
    Thread.sleep( 2500 )
    val doc = docHash()
    closing.transaction.authorize( address( 2 ) )
    Thread.sleep( 2500 )
    // The pause after authorize gives the event time to arrive; none may appear, because it still
    // lacks its confirmations.
    assertEquals( Nil, events.received, "an event two blocks short of its confirmations" )
    closing.transaction.store( doc, "n", "d" )( sender( 2 ) )
    closing.transaction.amend( doc, "n2", "d2" )( sender( 2 ) )
    closing.transaction.deauthorize( address( 2 ) )
    val closed = closing.transaction.close()
    // close returns its transaction info, and decoding that info must yield exactly one Closed
    // event.
    assertEquals( List( "Closed" ), DocHashStore.Event.collect( closed ).map( _.getClass.getSimpleName ) )
    assertTrue( closing.constant.closed() )
    // All five events are expected, in the order the transactions were sent, including the
    // Authorized event held back earlier.
    val names = events.awaitItems( 5 ).map( _.getClass.getSimpleName )
    assertEquals( List( "Authorized", "Stored", "Amended", "Deauthorized", "Closed" ), names )
  }

  @Test def fetchAndPublishersSelectOneEventType() : Unit = {
    implicit val s = admin
    // The publisher factories below take the stub context, its scheduler and the global execution
    // context as implicits.
    implicit val scontext = context()
    implicit val scheduler = scontext.scheduler
    import scala.concurrent.ExecutionContext.Implicits.global
    val fromUrl = new Collector[Stored]
    val fromContext = new Collector[Stored]
    Stored.Publisher.fromUrl( url, immutable.Seq( contract( "docHashStore" ) ), 0 ).subscribe( fromUrl )
    Stored.Publisher.fromStubContext( immutable.Seq( contract( "docHashStore" ) ) ).subscribe( fromContext )
    Thread.sleep( 2500 )
    // The range starts at the block after the current one, e.g. if blockNumber() is 40, the fetch
    // covers 41 up to the latest block, and the second fetch covers 0 to 40.
    val from = stub.BlockNumber( blockNumber() + 1 )
    val docs = List( docHash(), docHash() )
    docs.foreach( d => DocHashStore( contract( "docHashStore" ) ).transaction.store( d, "f", "d" ) )
    // amend emits Amended rather than Stored, so the fetch and both publishers should still see
    // just the two stored hashes.
    DocHashStore( contract( "docHashStore" ) ).transaction.amend( docs.head, "g", "e" )
    val fetched = await( Stored.fetch( immutable.Seq( contract( "docHashStore" ) ), Some( from ), Some( stub.BlockNumber( blockNumber() ) ) ) )
    assertEquals( docs, fetched.map( _.docHash ) )
    // The earlier range is filtered to this test's hashes, because the shared store may already
    // hold Stored events from other tests.
    assertEquals( Nil, await( Stored.fetch( immutable.Seq( contract( "docHashStore" ) ), Some( stub.BlockNumber( 0 ) ), Some( stub.BlockNumber( from.value - 1 ) ) ) ).filter( st => docs.contains( st.docHash ) ) )
    assertEquals( docs, fromUrl.awaitItems( 2 ).map( _.docHash ) )
    assertEquals( docs, fromContext.awaitItems( 2 ).map( _.docHash ) )
  }

  @Test def everyWayOfBindingReachesTheContractAndAnExplicitNonceIsUsed() : Unit = {
    implicit val s = admin
    // The port is the last colon-separated part of url; the second round-robin endpoint is
    // localhost on that same port.
    val port = url.split( ":" ).last
    val balanced = DocHashStore.buildLoadBalanced( LoadBalancer.RoundRobin( url, s"http://localhost:${port}" ), contract( "docHashStore" ), chainId = Some( chainId ) )
    implicit val scontext = context()
    val applied = DocHashStore( contract( "docHashStore" ).toString )
    // The built, load-balanced and context-applied bindings must all read address 0 as admin.
    assertEquals( List( address( 0 ), address( 0 ), address( 0 ) ), List( store.constant.admin(), balanced.constant.admin(), applied.constant.admin() ) )
    // The pending transaction count of address 0 is passed as the explicit nonce.
    val nonce = Client.quantity( rpc( "eth_getTransactionCount", JsString( address( 0 ).toString ), JsString( "pending" ) ) )
    val info = applied.transaction.authorize( address( 3 ), stub.Nonce( nonce ) )
    val sent : JsValue = rpc( "eth_getTransactionByHash", JsString( info.transactionHash.toString ) )
    // The node's record of the sent transaction must show the nonce that was passed, not one the
    // binding chose itself.
    assertEquals( nonce, Client.quantity( ( sent \ "nonce" ).get ) )
  }
}
