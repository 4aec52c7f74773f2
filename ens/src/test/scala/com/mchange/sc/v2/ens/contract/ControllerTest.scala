/*
 * Exercises the controller at contract("controller") through both its sync and async bindings.
 * Every view read through both bindings must agree. A name is committed, registered and renewed
 * while owner settings are changed and put back. Events must reach subscribers, filtered
 * publishers, fetch and collect. The three bindings are lazy and shared, so each test uses fresh
 * labels and secrets and restores the oracle, commitment ages and ownership it changes.
 * Registration follows commit, a clock advance past the minimum commitment age, then register with
 * payment.
 */
package com.mchange.sc.v2.ens.contract

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{EthHash, stub}
import com.mchange.sc.v1.consuela.ethereum.stub.sol

import scala.util.Random

import standin.StandinNode._

class ControllerTest {
  import RegistrarTest._
  import ControllerUtilities.Event._

  private val Gwei               = BigInt( 1000000000 ) // the rent per second of the stand-in node's price oracle
  /**
   * The commitment ages the shared controller is expected to have, 10 seconds and one day; the
   * controller deployed below reuses them, and the administering test puts them back.
   */
  private val ( minAge, maxAge ) = ( BigInt( 10 ), Day )
  /**
   * 32 random bytes, drawn anew for each commitment.
   */
  private def freshSecret() = sol.Bytes32( Vector.fill( 32 )( Random.nextInt().toByte ) )

  private lazy val controller      = Controller.build( url, contract( "controller" ), chainId = Some( chainId ), eventConfirmations = 1 )
  private lazy val asyncController = { implicit val scontext = context(); AsyncController( contract( "controller" ) ) }
  private lazy val registrar       = Registrar.build( url, contract( "baseRegistrar" ), chainId = Some( chainId ) )

  @Test def readsEveryViewThroughBoth() : Unit = {
    implicit val s = sender( 0 )
    val ( c, a ) = ( controller.constant, asyncController.constant )
    val ( label, secret ) = ( freshLabel(), freshSecret() )
    val duration = sol.UInt256( 28 * Day )
    // A two-letter label is expected to be invalid, and a fresh 15-character label valid.
    assertEquals( List( false, true ), List( both( c.valid( "ab" ), a.valid( "ab" ) ), both( c.valid( label ), a.valid( label ) ) ) )
    assertEquals( List( true, false ), List( both( c.available( label ), a.available( label ) ), both( c.available( "resolved" ), a.available( "resolved" ) ) ) )
    // The price is linear in time: 28 days are 2,419,200 seconds, so the rent is 2,419,200 Gwei.
    assertEquals( duration * Gwei, both( c.rentPrice( label, duration ), a.rentPrice( label, duration ) ) )
    val commitment = both( c.makeCommitment( label, address( 2 ), secret ), a.makeCommitment( label, address( 2 ), secret ) )
    // The commitment is recomputed here as the hash of the label hash, the 20 address bytes and
    // the secret, and must equal what both bindings return.
    assertEquals( EthHash.hash( labelHash( label ) ++ address( 2 ).bytes ++ secret ).bytes, commitment )
    assertEquals( BigInt( 0 ), both( c.commitments( commitment ), a.commitments( commitment ) ) )
    assertEquals( List( minAge, maxAge, 28 * Day ), List( both( c.minCommitmentAge(), a.minCommitmentAge() ), both( c.maxCommitmentAge(), a.maxCommitmentAge() ), both( c.MIN_REGISTRATION_DURATION(), a.MIN_REGISTRATION_DURATION() ) ) )
    assertEquals( address( 0 ), both( c.owner(), a.owner() ) )
    // isOwner answers for the implicit sender keys[0] unless a sender is passed explicitly.
    assertEquals( List( true, false ), List( both( c.isOwner(), a.isOwner() ), both( c.isOwner()( sender( 1 ) ), a.isOwner()( sender( 1 ) ) ) ) )
    val ( erc165, none ) = ( sol.Bytes4( "01ffc9a7".decodeHex ), sol.Bytes4( "ffffffff".decodeHex ) )
    assertEquals( List( true, false ), List( both( c.supportsInterface( erc165 ), a.supportsInterface( erc165 ) ), both( c.supportsInterface( none ), a.supportsInterface( none ) ) ) )
  }

  @Test def registersRenewsAndAdministersThroughBoth() : Unit = {
    implicit val s = sender( 0 )
    val ( label, secret ) = ( freshLabel(), freshSecret() )
    val duration = sol.UInt256( 28 * Day )
    val commitment = controller.constant.makeCommitment( label, address( 2 ), secret )
    // Anyone may commit: keys[1] commits and later registers, while keys[2] is the owner named in
    // the commitment.
    controller.transaction.commit( commitment )( sender( 1 ) )
    // The commit is the latest block, so its recorded time equals that block's timestamp.
    assertEquals( now(), controller.constant.commitments( commitment ) )
    // 11 seconds passes the 10-second minimum commitment age.
    increaseTime( 11 )
    val price = controller.constant.rentPrice( label, duration )
    // One wei short of rentPrice is refused; the exact price then registers through the async
    // binding.
    refused( "a register paying less than rentPrice" )( controller.transaction.register( label, address( 2 ), duration, secret, stub.Payment( price - 1 ) )( sender( 1 ) ) )
    mined( asyncController.transaction.register( label, address( 2 ), duration, secret, stub.Payment( price ) )( sender( 1 ) ) )
    assertEquals( List( false, address( 2 ) ), List( controller.constant.available( label ), registrar.constant.ownerOf( id( label ) ) ) )
    val expires = registrar.constant.nameExpires( id( label ) )
    // Renewal needs no commitment, and anyone may pay for it: keys[3] adds one day for Day times
    // Gwei.
    controller.transaction.renew( label, sol.UInt256( Day ), stub.Payment( Day * Gwei ) )( sender( 3 ) )
    assertEquals( expires + Day, registrar.constant.nameExpires( id( label ) ) )
    mined( asyncController.transaction.withdraw() )
    assertEquals( BigInt( 0 ), balance( contract( "controller" ) ) )
    // address(8) has no code, so rentPrice fails until the oracle contract is set back.
    controller.transaction.setPriceOracle( address( 8 ) )
    refused( "a price from an oracle that is no contract" )( controller.constant.rentPrice( label, duration ) )
    mined( asyncController.transaction.setPriceOracle( contract( "priceOracle" ) ) )
    assertEquals( duration * Gwei, controller.constant.rentPrice( label, duration ) )
    mined( asyncController.transaction.setCommitmentAges( sol.UInt256( 5 ), sol.UInt256( 3600 ) ) )
    assertEquals( List( BigInt( 5 ), BigInt( 3600 ) ), List( controller.constant.minCommitmentAge(), controller.constant.maxCommitmentAge() ) )
    // Puts the ages back so that later commits followed by an 11-second wait still register.
    controller.transaction.setCommitmentAges( sol.UInt256( minAge ), sol.UInt256( maxAge ) )
    // a controller of its own (no controller of the base registrar) that no other test needs
    val own = deploy( "ETHRegistrarController", word( contract( "baseRegistrar" ) ), word( contract( "priceOracle" ) ), word( minAge ), word( maxAge ) )
    val ( c, a ) = ( Controller.build( url, own, chainId = Some( chainId ) ), { implicit val scontext = context(); AsyncController( own ) } )
    c.transaction.transferOwnership( address( 8 ) )
    // After the transfer keys[8] owns this controller, and the implicit sender keys[0] no longer
    // does.
    assertEquals( List( address( 8 ), true, false ), List( c.constant.owner(), c.constant.isOwner()( sender( 8 ) ), c.constant.isOwner() ) )
    mined( a.transaction.renounceOwnership()( sender( 8 ) ) )
    assertEquals( Zero, c.constant.owner() )
    refused( "withdraw from a controller without owner" )( c.transaction.withdraw()( sender( 8 ) ) )
  }

  @Test def subscribersFetchCollectAndPublishersGetTheTypedEvents() : Unit = {
    implicit val s = sender( 0 )
    implicit val scontext = context()
    implicit val scheduler = scontext.scheduler
    import scala.concurrent.ExecutionContext.Implicits.global
    val ( fromSync, fromAsync ) = ( new Collector[Controller.Event], new Collector[AsyncController.Event] )
    val ( ownedBy2, oracles ) = ( new Collector[NameRegistered], new Collector[NewPriceOracle] )
    controller.subscribe( fromSync )
    asyncController.subscribe( fromAsync )
    // Passes on only NameRegistered events whose owner is keys[2], with no confirmations awaited.
    NameRegistered.Publisher.fromUrl( url, List( contract( "controller" ) ), owner = List( address( 2 ) ), eventConfirmations = 0 ).subscribe( ownedBy2 )
    NewPriceOracle.Publisher.fromStubContext( List( contract( "controller" ) ) ).subscribe( oracles )
    Thread.sleep( 2500 )
    // The first block this test's transactions can land in, so fetch below sees only them.
    val from = stub.BlockNumber( blockNumber() + 1 )
    // the name owned by keys[3] first, so that a publisher that does not select owner keys[2] would pass it on first
    val names = List( freshLabel() -> address( 3 ), freshLabel() -> address( 2 ) ).map { case ( label, owner ) => ( label, owner, freshSecret() ) }
    names.foreach { case ( label, owner, secret ) => controller.transaction.commit( controller.constant.makeCommitment( label, owner, secret ) )( sender( 1 ) ) }
    increaseTime( 11 )
    val registered = names.map { case ( label, owner, secret ) => controller.transaction.register( label, owner, sol.UInt256( 28 * Day ), secret, stub.Payment( 28 * Day * Gwei ) )( sender( 1 ) ) }
    // Awaits only the submission, keeping the async info that NameRenewed.collect takes below.
    val renewed = await( asyncController.transaction.renew( names( 1 )._1, sol.UInt256( Day ), stub.Payment( Day * Gwei ) )( sender( 3 ) ) )
    controller.transaction.setPriceOracle( address( 8 ) )
    // Setting a codeless oracle and then the real one yields two NewPriceOracle events and leaves
    // the price as before.
    val restored = controller.transaction.setPriceOracle( contract( "priceOracle" ) )
    controller.transaction.transferOwnership( address( 8 ) )
    // Hands ownership back to keys[0] so the other tests find the controller as they expect.
    mined( asyncController.transaction.transferOwnership( address( 0 ) )( sender( 8 ) ) )
    // Read after the renewal, so the second name was registered with an expiry one day earlier
    // than this.
    val expires = names.map( n => registrar.constant.nameExpires( id( n._1 ) ) )
    val cost = sol.UInt256( 28 * Day * Gwei )
    val expected = List(
      NameRegistered( names( 0 )._1, labelHash( names( 0 )._1 ), address( 3 ), cost, expires( 0 ) )( null, null ),
      NameRegistered( names( 1 )._1, labelHash( names( 1 )._1 ), address( 2 ), cost, sol.UInt256( expires( 1 ) - Day ) )( null, null ),
      NameRenewed( names( 1 )._1, labelHash( names( 1 )._1 ), sol.UInt256( Day * Gwei ), expires( 1 ) )( null, null ),
      NewPriceOracle( address( 8 ) )( null, null ),
      NewPriceOracle( contract( "priceOracle" ) )( null, null ),
      OwnershipTransferred( address( 0 ), address( 8 ) )( null, null ),
      OwnershipTransferred( address( 8 ), address( 0 ) )( null, null )
    )
    assertEquals( expected, fromSync.awaitItems( 7 ) )
    assertEquals( expected, fromAsync.awaitItems( 7 ) )
    // Only the registration owned by keys[2] passes the owner filter, though the one owned by
    // keys[3] came first.
    assertEquals( expected.slice( 1, 2 ), ownedBy2.awaitItems( 1 ) )
    assertEquals( expected.slice( 3, 5 ), oracles.awaitItems( 2 ) )
    assertEquals( expected.slice( 0, 2 ), await( NameRegistered.fetch( List( contract( "controller" ) ), Some( from ), Some( stub.BlockNumber( blockNumber() ) ) ) ) )
    assertEquals( expected.slice( 1, 2 ), NameRegistered.collect( registered( 1 ) ) )
    assertEquals( expected.slice( 2, 3 ), await( NameRenewed.collect( renewed ) ) )
    // Collecting over all event types finds only the restoring NewPriceOracle in that receipt.
    assertEquals( List( expected( 4 ) ), ControllerUtilities.Event.collect( restored ) )
  }
}
