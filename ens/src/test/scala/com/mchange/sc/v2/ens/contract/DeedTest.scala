/*
 * Checks the sync and async deed bindings against two deployed deeds. The first test reads the
 * deed's views, sets its owner and balance, hands it to another registrar, then closes and
 * destroys it. The second test subscribes to the other deed and expects its OwnerChanged and
 * DeedClosed events. Each test changes only its own deed, so neither depends on the other running
 * first.
 */
package com.mchange.sc.v2.ens.contract

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela.ethereum.stub
import com.mchange.sc.v1.consuela.ethereum.stub.sol

import play.api.libs.json.JsString

import standin.StandinNode._

class DeedTest {
  import RegistrarTest._
  import DeedUtilities.Event._

  /**
   * Wei per ether.
   */
  private val Ether = BigInt( 10 ).pow( 18 )

  // deed and deed2 of the stand-in node: registrar keys[0], owner keys[1]; this test takes deed, the next deed2
  @Test def readsAndWritesThroughBoth() : Unit = {
    implicit val s = sender( 0 )
    val deed = Deed.build( url, contract( "deed" ), chainId = Some( chainId ) )
    val asyncDeed = { implicit val scontext = context(); AsyncDeed( contract( "deed" ) ) }
    val ( c, a ) = ( deed.constant, asyncDeed.constant )
    assertEquals( List( address( 1 ), address( 0 ) ), List( both( c.owner(), a.owner() ), both( c.registrar(), a.registrar() ) ) )
    val created = both( c.creationDate(), a.creationDate() )
    // The creation time must be set and no later than the latest block.
    assertTrue( created > 0 && created <= now() )
    deed.transaction.setOwner( address( 2 ) )
    assertEquals( address( 2 ), c.owner() )
    val ( held, ownerHeld ) = ( balance( contract( "deed" ) ), balance( address( 2 ) ) )
    deed.transaction.setBalance( sol.UInt256( held - Ether / 4 ) )
    assertEquals( List( held - Ether / 4, ownerHeld + Ether / 4 ), List( balance( contract( "deed" ) ), balance( address( 2 ) ) ), "the excess goes back to the owner" )
    // The deed starts at held minus a quarter ether and receives half an ether, reaching exactly
    // the target of held plus a quarter. Nothing is sent back, so the owner's balance stays put.
    mined( asyncDeed.transaction.setBalance( sol.UInt256( held + Ether / 4 ), stub.Payment( Ether / 2 ) ) )
    assertEquals( List( held + Ether / 4, ownerHeld + Ether / 4 ), List( balance( contract( "deed" ) ), balance( address( 2 ) ) ) )
    refused( "a balance above what the deed holds, without a payment" )( deed.transaction.setBalance( sol.UInt256( held + Ether / 4 + 1 ) ) )
    mined( asyncDeed.transaction.setRegistrar( address( 3 ) ) )
    assertEquals( address( 3 ), c.registrar() )
    // The registrar is now keys[3], so keys[0] may no longer change the owner.
    refused( "setOwner by the former registrar" )( deed.transaction.setOwner( address( 4 ) ) )
    // closeDeed(600) by the new registrar pays the owner 600/1000 of the deed's balance and leaves
    // the deed with nothing.
    deed.transaction.closeDeed( sol.UInt256( 600 ) )( sender( 3 ) )
    assertEquals( List( BigInt( 0 ), ownerHeld + Ether / 4 + ( held + Ether / 4 ) * 6 / 10 ), List( balance( contract( "deed" ) ), balance( address( 2 ) ) ), "600/1000 refunded" )
    mined( asyncDeed.transaction.destroyDeed()( sender( 5 ) ) )
    // After destroyDeed the address carries no code.
    assertEquals( JsString( "0x" ), rpc( "eth_getCode", JsString( contract( "deed" ).toString ), JsString( "latest" ) ) )
  }

  @Test def subscribersToBothReceiveTheDeedsTypedEvents() : Unit = {
    implicit val s = sender( 0 )
    val deed = Deed.build( url, contract( "deed2" ), chainId = Some( chainId ), eventConfirmations = 1 )
    val asyncDeed = { implicit val scontext = context(); AsyncDeed( contract( "deed2" ) ) }
    val ( fromSync, fromAsync ) = ( new Collector[Deed.Event], new Collector[AsyncDeed.Event] )
    deed.subscribe( fromSync )
    asyncDeed.subscribe( fromAsync )
    // Gives both subscriptions time to start before the first transaction.
    Thread.sleep( 2500 )
    mined( asyncDeed.transaction.setOwner( address( 4 ) ) )
    deed.transaction.closeDeed( sol.UInt256( 1000 ) )
    val expected = List( OwnerChanged( address( 4 ) )( null, null ), DeedClosed()( null, null ) )
    assertEquals( expected, fromSync.awaitItems( 2 ) )
    assertEquals( expected, fromAsync.awaitItems( 2 ) )
  }
}
