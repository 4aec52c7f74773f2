/*
 * Tests the asynchronous resolver binding against contract( "resolver" ). One test runs every set
 * call on a node and reads each record back through the constant and view calls. Another checks
 * that a set call from address 7 fails until the node's sender authorises it, and fails again once
 * that is revoked. The third subscribes and compares the typed events the set calls emit.
 * setEverything serves the first and last tests and sends its calls strictly one after another,
 * which the event test relies on because it compares events in order.
 */
package com.mchange.sc.v2.ens.contract

import java.nio.charset.StandardCharsets.UTF_8

import scala.concurrent.Future

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.stub
import com.mchange.sc.v1.consuela.ethereum.stub.sol

import standin.StandinNode._

class ResolverTest {
  import ENSTest._
  import ResolverUtilities.Event._

  /**
   * eventConfirmations defaults to 0 for the read tests; only the event test asks for 1.
   */
  private def resolver( eventConfirmations : Int = 0 ) = AsyncResolver.build( url, contract( "resolver" ), chainId = Some( chainId ), eventConfirmations = eventConfirmations )

  private val ( x, y )     = ( keccak( "x" ), keccak( "y" ) )
  private val btc          = "76a91462e907b15cbf27d5425399ebf6f0fb50ebb88f1888ac".decodeHex
  /**
   * Six fixed prefix bytes followed by 32 bytes of 0xab, 38 bytes in all, read back unchanged
   * through contenthash.
   */
  private val contenthash  = ( "e30101701220" + "ab" * 32 ).decodeHex
  /**
   * The two UTF-8 bytes of "[]", stored as the ABI entry under content type 1.
   */
  private val abiJson      = "[]".getBytes( UTF_8 ).toVector
  private val iface        = sol.Bytes4( "12345678".decodeHex )

  /** Every set call of the resolver on node, by keys[6], one after the other. */
  private def setEverything( r : AsyncResolver, node : sol.Bytes32 ) : Unit = {
    // Every set call below takes this implicit sender, the same index 6 the tests pass to ownNode.
    implicit val s = sender( 6 )
    // Calls are held as thunks, so each one is sent only inside foreach, after the previous call's
    // future and its transaction info have both been awaited; this fixes the order in which the
    // event test expects the events.
    List[() => Future[stub.TransactionInfo.Async]](
      () => r.transaction.setAddr( node, address( 7 ) ),
      () => r.transaction.setAddr( node, sol.UInt256( 0 ), btc ),
      () => r.transaction.setName( node, "t10.eth" ),
      () => r.transaction.setText( node, "url", "https://example.org/é" ),
      () => r.transaction.setContenthash( node, contenthash ),
      () => r.transaction.setPubkey( node, x, y ),
      () => r.transaction.setABI( node, sol.UInt256( 1 ), abiJson ),
      () => r.transaction.setInterface( node, iface, address( 7 ) ),
      () => r.txn.setAuthorisation( node, address( 7 ), true ) ).foreach( send => await( send() ).await )
  }

  @Test def everySetCallIsReadBackThroughItsView() : Unit = {
    val r = resolver()
    val node = ownNode( "t10-records", 6 )
    setEverything( r, node )
    implicit val s = sender( 7 )
    val c = r.constant
    assertEquals( address( 7 ), await( c.addr( node ) ) )
    // Coin type 60 is expected to return the 20 raw bytes set by the one-argument setAddr, and
    // coin type 0 the btc bytes set explicitly.
    assertEquals( List( address( 7 ).bytes, btc ), List( await( c.addr( node, sol.UInt256( 60 ) ) ), await( c.addr( node, sol.UInt256( 0 ) ) ) ) )
    assertEquals( List( "t10.eth", "https://example.org/é" ), List( await( c.name( node ) ), await( c.text( node, "url" ) ) ) )
    assertEquals( contenthash, await( c.contenthash( node ) ) )
    assertEquals( ( x, y ), await( c.pubkey( node ) ) )
    // The query passes content type 7 (bits 1, 2 and 4), and the record stored under type 1 is
    // expected back as ( 1, abiJson ).
    assertEquals( ( BigInt( 1 ), abiJson ), await( c.ABI( node, sol.UInt256( 7 ) ) ) )
    assertEquals( address( 7 ), await( c.interfaceImplementer( node, iface ) ) )
    // The grant is keyed by owner then target: ( 6, 7 ) is the authorisation setEverything made,
    // and the reversed pair ( 7, 6 ) was never set, so it must read false.
    assertEquals( List( true, false ), List( await( c.authorisations( node, address( 6 ), address( 7 ) ) ), await( r.view.authorisations( node, address( 7 ), address( 6 ) ) ) ) )
    // One selector is expected to be supported and ffffffff not, so supportsInterface is checked
    // for both outcomes.
    assertEquals( List( true, false ), List( await( c.supportsInterface( sol.Bytes4( "3b3b57de".decodeHex ) ) ), await( c.supportsInterface( sol.Bytes4( "ffffffff".decodeHex ) ) ) ) )
  }

  @Test def aSetCallIsRefusedUnlessItsSenderOwnsTheNodeOrIsAuthorisedByTheOwner() : Unit = {
    val r = resolver()
    val node = ownNode( "t10-authorised", 6 )
    // Before any authorisation, the future of address 7's set call fails, and await rethrows that
    // failure for assertThrows.
    assertThrows( classOf[Exception], () => await( r.transaction.setName( node, "refused" )( sender( 7 ) ) ) )
    await( r.transaction.setAuthorisation( node, address( 7 ), true )( sender( 6 ) ) ).await
    await( r.transaction.setName( node, "authorised" )( sender( 7 ) ) ).await
    assertEquals( "authorised", await( r.constant.name( node )( sender( 7 ) ) ) )
    // Revoking with false must undo the grant, so the next set call from address 7 is refused
    // again.
    await( r.transaction.setAuthorisation( node, address( 7 ), false )( sender( 6 ) ) ).await
    assertThrows( classOf[Exception], () => await( r.transaction.setName( node, "revoked" )( sender( 7 ) ) ) )
  }

  @Test def aSubscriberReceivesTheTypedEventsOfTheSetCalls() : Unit = {
    // A confirmation count of 1 means events reach the subscriber only after a further block.
    val r = resolver( 1 )
    val node = ownNode( "t10-resolver-events", 6 )
    val events = new Collector[AsyncResolver.Event]
    r.subscribe( events )
    // The two-second pause lies between subscribing and the first set call.
    Thread.sleep( 2000 )
    setEverything( r, node )
    // Nine set calls give ten events, because setAddr( node, address ) emits AddressChanged for
    // coin type 60 followed by AddrChanged. The second parameter list ( null, null ) is not part
    // of case-class equality, so only the first list is compared.
    val expected = List(
      AddressChanged( node, sol.UInt256( 60 ), address( 7 ).bytes )( null, null ), AddrChanged( node, address( 7 ) )( null, null ),
      AddressChanged( node, sol.UInt256( 0 ), btc )( null, null ), NameChanged( node, "t10.eth" )( null, null ),
      TextChanged( node, keccak( "url" ), "url" )( null, null ), ContenthashChanged( node, contenthash )( null, null ),
      PubkeyChanged( node, x, y )( null, null ), ABIChanged( node, sol.UInt256( 1 ) )( null, null ),
      InterfaceChanged( node, iface, address( 7 ) )( null, null ), AuthorisationChanged( node, address( 6 ), address( 7 ), true )( null, null ) )
    // Blocks until ten events have arrived, then compares them in order.
    assertEquals( expected, events.awaitItems( expected.size ) )
  }
}
