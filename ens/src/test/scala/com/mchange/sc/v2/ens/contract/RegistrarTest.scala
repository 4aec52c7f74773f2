/*
 * Gathers the helpers that this package's registrar, controller, deed and legacy-registrar tests
 * share, then tests the base registrar through both bindings. Every view must agree between them.
 * A controller registers and renews a name that holders approve and pass on. The owner sets the
 * eth resolver and hands over ownership of a freshly deployed registrar, and subscribers receive
 * the typed events. The shared registrar is left with the controller list and resolver it started
 * with.
 */
package com.mchange.sc.v2.ens.contract

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import scala.concurrent.Future
import scala.util.Random

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.EthAddress
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Client
import com.mchange.sc.v1.consuela.ethereum.stub.{sol, TransactionInfo}

import play.api.libs.json.{JsBoolean, JsString, Json}

import standin.StandinNode._

/** Helpers shared by this package's registrar, controller, deed and legacy registrar tests. */
object RegistrarTest {
  /**
   * Seconds in a day, the unit of durations and expiries here.
   */
  val Day     = BigInt( 86400 )
  val Zero    = EthAddress( "00" * 20 )
  val ethNode = ENSTest.namehash( "eth" )
  def labelHash( label : String ) = ENSTest.keccak( label )
  /**
   * The token id is the label hash read as an unsigned 256-bit integer.
   */
  def id( label : String ) = sol.UInt256( BigInt( 1, labelHash( label ).toArray ) )
  def node( label : String ) = ENSTest.subnode( ethNode, label )
  /**
   * Fifteen lowercase characters starting with t11; random so that names do not clash with earlier
   * runs against the same chain.
   */
  def freshLabel() = "t11" + Random.alphanumeric.take( 12 ).mkString.toLowerCase
  /**
   * Timestamp of the latest block, the clock that commitment and expiry times are compared with.
   */
  def now() = Client.quantity( ( rpc( "eth_getBlockByNumber", JsString( "latest" ), JsBoolean( false ) ) \ "timestamp" ).get )
  def balance( a : EthAddress ) = Client.quantity( rpc( "eth_getBalance", JsString( a.toString ), JsString( "latest" ) ) )

  /** A read through the sync binding, checked against the same read through the async one. */
  def both[T]( sync : => T, async : => Future[T] ) : T = { val s = sync; assertEquals( s, await( async ) ); s }
  /**
   * Waits for the submission, then for the receipt.
   */
  def mined( f : Future[TransactionInfo.Async] ) : TransactionInfo = await( f ).await
  /** The call fails: a transaction that would revert fails in gas estimation, a reverting call fails. */
  def refused( why : String )( call : => Any ) : Unit = { val e : Executable = () => call; assertThrows( classOf[Exception], e, why ) }

  /** Deploys from keys[0] one of the stand-in node's compiled name-service contracts; args are 32-byte words in hex. */
  def deploy( artifact : String, args : String* ) : EthAddress = {
    // Read from ../stubs/chain/ens relative to the working directory.
    val json = Json.parse( Files.readAllBytes( Paths.get( "..", "stubs", "chain", "ens", artifact + ".json" ) ) )
    // Constructor arguments are appended to the bytecode as consecutive 64-hex-digit words.
    val hash = rpc( "eth_sendTransaction", Json.obj( "from" -> address( 0 ).toString, "gas" -> "0x7a1200", "data" -> ( ( json \ "bytecode" ).as[String] + args.mkString ) ) )
    // The receipt is read straight after sending, so the node must have mined the deployment by
    // then.
    val receipt = rpc( "eth_getTransactionReceipt", hash )
    assertEquals( "0x1", ( receipt \ "status" ).as[String], s"deploying a ${artifact}" )
    EthAddress( ( receipt \ "contractAddress" ).as[String] )
  }
  /**
   * Pads the 40 hex digits of an address with 24 zeros to one word.
   */
  def word( a : EthAddress ) = "00" * 12 + a.hex
  /**
   * Zero-padded to 64 hex digits: 86400 gives 59 zeros followed by 15180.
   */
  def word( n : BigInt ) = "%064x".format( n.bigInteger )
}

class RegistrarTest {
  import RegistrarTest._
  import RegistrarUtilities.Event._

  /**
   * Built on first use with eventConfirmations 1 and shared by every test here.
   */
  private lazy val registrar      = Registrar.build( url, contract( "baseRegistrar" ), chainId = Some( chainId ), eventConfirmations = 1 )
  private lazy val asyncRegistrar = { implicit val scontext = context(); AsyncRegistrar( contract( "baseRegistrar" ) ) }
  private lazy val ens            = ENS.build( url, contract( "ens" ), chainId = Some( chainId ) )

  @Test def readsEveryViewThroughBoth() : Unit = {
    implicit val s = sender( 0 )
    val ( r, a ) = ( registrar.constant, asyncRegistrar.constant )
    val ( resolved, fresh ) = ( id( "resolved" ), id( freshLabel() ) )
    // A fresh label's token is available, and the token for resolved is not.
    assertEquals( List( true, false ), List( both( r.available( fresh ), a.available( fresh ) ), both( r.available( resolved ), a.available( resolved ) ) ) )
    assertEquals( address( 0 ), both( r.ownerOf( resolved ), a.ownerOf( resolved ) ) )
    refused( "ownerOf a name never registered" )( r.ownerOf( fresh ) )
    assertTrue( both( r.nameExpires( resolved ), a.nameExpires( resolved ) ) > now() )
    assertTrue( both( r.balanceOf( address( 0 ) ), a.balanceOf( address( 0 ) ) ) >= 1 )
    // The deployed controller is in the registrar's controller set, and an ordinary account is
    // not.
    assertEquals( List( true, false ), List( both( r.controllers( contract( "controller" ) ), a.controllers( contract( "controller" ) ) ), both( r.controllers( address( 5 ) ), a.controllers( address( 5 ) ) ) ) )
    assertEquals( ethNode, both( r.baseNode(), a.baseNode() ) )
    assertEquals( List( contract( "ens" ), address( 0 ), contract( "legacyRegistrar" ) ), List( both( r.ens(), a.ens() ), both( r.owner(), a.owner() ), both( r.previousRegistrar(), a.previousRegistrar() ) ) )
    assertEquals( List( true, false ), List( both( r.isOwner(), a.isOwner() ), both( r.isOwner()( sender( 5 ) ), a.isOwner()( sender( 5 ) ) ) ) )
    // The grace and migration-lock periods are 90 and 28 days, in seconds.
    assertEquals( List( 90 * Day, 28 * Day ), List( both( r.GRACE_PERIOD(), a.GRACE_PERIOD() ), both( r.MIGRATION_LOCK_PERIOD(), a.MIGRATION_LOCK_PERIOD() ) ) )
    assertTrue( both( r.transferPeriodEnds(), a.transferPeriodEnds() ) > now() )
    // No approval has been given for resolved, so it reads as Zero.
    assertEquals( Zero, both( r.getApproved( resolved ), a.getApproved( resolved ) ) )
    assertFalse( both( r.isApprovedForAll( address( 0 ), address( 5 ) ), a.isApprovedForAll( address( 0 ), address( 5 ) ) ) )
    val ( erc165, none ) = ( sol.Bytes4( "01ffc9a7".decodeHex ), sol.Bytes4( "ffffffff".decodeHex ) )
    assertEquals( List( true, false ), List( both( r.supportsInterface( erc165 ), a.supportsInterface( erc165 ) ), both( r.supportsInterface( none ), a.supportsInterface( none ) ) ) )
  }

  @Test def aControllerRegistersAndRenewsAndTheHoldersPassTheNameOn() : Unit = {
    implicit val s = sender( 0 )
    val ( r, label ) = ( registrar.constant, freshLabel() )
    val token = id( label )
    // keys[0], the owner, makes keys[8] a controller so it can register and renew directly.
    registrar.transaction.addController( address( 8 ) )
    mined( asyncRegistrar.transaction.register( token, address( 9 ), sol.UInt256( 28 * Day ) )( sender( 8 ) ) )
    val expires = r.nameExpires( token )
    // Registering gives keys[9] both the token and the node under eth.
    assertEquals( List( address( 9 ), false, address( 9 ) ), List( r.ownerOf( token ), r.available( token ), ens.constant.owner( node( label ) ) ) )
    registrar.transaction.renew( token, sol.UInt256( Day ) )( sender( 8 ) )
    assertEquals( expires + Day, r.nameExpires( token ) )
    // Approval lets keys[1] take the token, while keys[2], neither holder nor approved, is
    // refused.
    mined( asyncRegistrar.transaction.approve( address( 1 ), token )( sender( 9 ) ) )
    refused( "a transfer by one neither holder nor approved" )( registrar.transaction.transferFrom( address( 9 ), address( 2 ), token )( sender( 2 ) ) )
    registrar.transaction.transferFrom( address( 9 ), address( 1 ), token )( sender( 1 ) )
    // Approval for all lets keys[2] move every token keys[1] holds.
    mined( asyncRegistrar.transaction.setApprovalForAll( address( 2 ), true )( sender( 1 ) ) )
    registrar.transaction.safeTransferFrom( address( 1 ), address( 2 ), token )( sender( 2 ) )
    assertEquals( List( address( 2 ), address( 9 ) ), List( r.ownerOf( token ), ens.constant.owner( node( label ) ) ), "a transfer moves the name, not its node" )
    // reclaim brings the node's ownership into line with the token's holder.
    mined( asyncRegistrar.transaction.reclaim( token, address( 2 ) )( sender( 2 ) ) )
    assertEquals( address( 2 ), ens.constant.owner( node( label ) ) )
    // The four-argument form passes data bytes along with the transfer.
    mined( asyncRegistrar.transaction.safeTransferFrom( address( 2 ), address( 3 ), token, "t11".getBytes( UTF_8 ).toVector )( sender( 2 ) ) )
    assertEquals( address( 3 ), r.ownerOf( token ) )
    // Removing keys[8] again restores the controller set the other tests expect.
    mined( asyncRegistrar.transaction.removeController( address( 8 ) ) )
    refused( "a register by a removed controller" )( registrar.transaction.register( id( freshLabel() ), address( 9 ), sol.UInt256( 28 * Day ) )( sender( 8 ) ) )
  }

  @Test def theOwnerSetsTheResolverAndHandsOverOwnership() : Unit = {
    implicit val s = sender( 0 )
    // Remembers eth's resolver so it can be set back once the registrar has changed it.
    val before = ens.constant.resolver( ethNode )
    registrar.transaction.setResolver( address( 8 ) )
    assertEquals( address( 8 ), ens.constant.resolver( ethNode ) )
    mined( asyncRegistrar.transaction.setResolver( before ) )
    assertEquals( before, ens.constant.resolver( ethNode ) )
    // a registrar of its own (not owning eth) that no other test needs; its constructor wants transferPeriodEnds months ahead
    val own = deploy( "BaseRegistrarImplementation", word( contract( "ens" ) ), word( contract( "legacyRegistrar" ) ), word( BigInt( 1, ethNode.toArray ) ), word( now() + 365 * Day ) )
    val ( r, a ) = ( Registrar.build( url, own, chainId = Some( chainId ) ), { implicit val scontext = context(); AsyncRegistrar( own ) } )
    r.transaction.transferOwnership( address( 8 ) )
    assertEquals( List( address( 8 ), true ), List( r.constant.owner(), r.constant.isOwner()( sender( 8 ) ) ) )
    // keys[0] is no longer the owner, so its transfer is refused.
    refused( "a transfer by the former owner" )( r.transaction.transferOwnership( address( 0 ) ) )
    mined( a.transaction.renounceOwnership()( sender( 8 ) ) )
    // renounceOwnership leaves the owner as Zero.
    assertEquals( Zero, r.constant.owner() )
  }

  @Test def subscribersToBothReceiveTheRegistrarsTypedEvents() : Unit = {
    implicit val s = sender( 0 )
    val ( fromSync, fromAsync ) = ( new Collector[Registrar.Event], new Collector[AsyncRegistrar.Event] )
    registrar.subscribe( fromSync )
    asyncRegistrar.subscribe( fromAsync )
    // Gives both subscriptions time to start before the first transaction.
    Thread.sleep( 2500 )
    val token = id( freshLabel() )
    registrar.transaction.addController( address( 8 ) )
    mined( asyncRegistrar.transaction.register( token, address( 4 ), sol.UInt256( 28 * Day ) )( sender( 8 ) ) )
    val expires = registrar.constant.nameExpires( token )
    registrar.transaction.renew( token, sol.UInt256( Day ) )( sender( 8 ) )
    mined( asyncRegistrar.transaction.approve( address( 5 ), token )( sender( 4 ) ) )
    registrar.transaction.setApprovalForAll( address( 5 ), true )( sender( 4 ) )
    mined( asyncRegistrar.transaction.removeController( address( 8 ) ) )
    // Registering emits a Transfer from Zero before NameRegistered, and NameRenewed carries the
    // new expiry, one day later.
    val expected = List(
      ControllerAdded( address( 8 ) )( null, null ),
      Transfer( Zero, address( 4 ), token )( null, null ),
      NameRegistered( token, address( 4 ), expires )( null, null ),
      NameRenewed( token, sol.UInt256( expires + Day ) )( null, null ),
      Approval( address( 4 ), address( 5 ), token )( null, null ),
      ApprovalForAll( address( 4 ), address( 5 ), true )( null, null ),
      ControllerRemoved( address( 8 ) )( null, null )
    )
    assertEquals( expected, fromSync.awaitItems( 7 ) )
    assertEquals( expected, fromAsync.awaitItems( 7 ) )
  }
}
