/*
 * Checks that the reverse registrar binding reports its root node, its registry and the reverse
 * node of an address, and that a claim by address 6 naming address 7 makes address 7 the registry
 * owner of that node.
 */
package com.mchange.sc.v2.ens.contract

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import standin.StandinNode._

class ReverseRegistrarTest {
  import ENSTest._

  @Test def answersItsRootNodeNodeAndEnsAndAClaimGivesTheSendersReverseNode() : Unit = {
    implicit val s = sender( 6 )
    val registrar = AsyncReverseRegistrar.build( url, contract( "reverseRegistrar" ), chainId = Some( chainId ) )
    // The expected node is the subnode of addr.reverse labelled with address 6's lowercase hex,
    // which has no 0x prefix.
    val reverse = subnode( namehash( "addr.reverse" ), address( 6 ).hex )
    assertEquals( namehash( "addr.reverse" ), await( registrar.constant.rootNode() ) )
    assertEquals( reverse, await( registrar.constant.node( address( 6 ) ) ) )
    assertEquals( contract( "ens" ), await( registrar.view.ens() ) )
    assertTrue( await( registrar.transaction.claim( address( 7 ) ) ).await.receipt.status.contains( true ) )
    assertEquals( address( 7 ), ens().constant.owner( reverse ) )
  }
}
