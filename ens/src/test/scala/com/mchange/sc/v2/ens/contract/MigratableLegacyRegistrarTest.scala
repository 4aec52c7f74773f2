/*
 * Checks that transferRegistrars moves names won in the legacy registrar into the base registrar
 * through both bindings. The owner of one name cannot move another, and a name not moved stays
 * unregistered there.
 */
package com.mchange.sc.v2.ens.contract

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.stub.sol

import standin.StandinNode._

class MigratableLegacyRegistrarTest {
  import RegistrarTest._

  @Test def transferRegistrarsMovesALegacyNameToTheNewRegistrar() : Unit = {
    implicit val s = sender( 0 )
    val sync = MigratableLegacyRegistrar.build( url, contract( "legacyRegistrar" ), chainId = Some( chainId ) )
    val async = { implicit val scontext = context(); AsyncMigratableLegacyRegistrar( contract( "legacyRegistrar" ) ) }
    val registrar = Registrar.build( url, contract( "baseRegistrar" ), chainId = Some( chainId ) ).constant
    val ens = ENS.build( url, contract( "ens" ), chainId = Some( chainId ) ).constant
    // the names won in the legacy registrar, by keys 3, 4, 5: legacy(0) and legacy(1) are migrated here, legacy(2) is not
    val legacy = ( 0 to 2 ).map { i =>
      // Each legacy name yields its label hash, the token id read from it as an unsigned integer,
      // its winner's key index and its node under eth.
      val hash = sol.Bytes32( ( names \ "legacy" \ i \ "labelHash" ).as[String].decodeHex )
      ( hash, sol.UInt256( BigInt( 1, hash.toArray ) ), ( names \ "legacy" \ i \ "ownerKeyIndex" ).as[Int], ENSTest.keccak( ethNode ++ hash ) )
    }
    val migrated = legacy.take( 2 )
    migrated.foreach { case ( _, id, owner, node ) =>
      // Before migration the base registrar has no expiry for the name yet does not report it
      // available, and the node already belongs to the winner.
      assertEquals( List( BigInt( 0 ), false, address( owner ) ), List( registrar.nameExpires( id ), registrar.available( id ), ens.owner( node ) ) )
    }
    refused( "transferRegistrars by one who does not own the name" )( sync.transaction.transferRegistrars( legacy( 2 )._1 )( sender( legacy( 0 )._3 ) ) )
    sync.transaction.transferRegistrars( migrated( 0 )._1 )( sender( migrated( 0 )._3 ) )
    mined( async.transaction.transferRegistrars( migrated( 1 )._1 )( sender( migrated( 1 )._3 ) ) )
    migrated.foreach { case ( _, id, owner, node ) =>
      // After migration the expiry is the registrar's transferPeriodEnds, and the winner holds
      // both the token and the node.
      assertEquals( List( registrar.transferPeriodEnds(), address( owner ), address( owner ) ), List( registrar.nameExpires( id ), registrar.ownerOf( id ), ens.owner( node ) ) )
    }
    assertEquals( BigInt( 0 ), registrar.nameExpires( legacy( 2 )._2 ) )
  }
}
