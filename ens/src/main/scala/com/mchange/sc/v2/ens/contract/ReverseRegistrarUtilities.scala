package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Abi

import play.api.libs.json.Json

/**
 * ABI of the reverse registrar, for AsyncReverseRegistrar, which publishes no events.
 */
object ReverseRegistrarUtilities {

  /**
   * The four functions AsyncReverseRegistrar calls. Parsed once when the object initialises; JSON
   * that does not read as an Abi throws there.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[{"name":"","type":"bytes32"}],"constant":false,"payable":false,"inputs":[{"name":"owner","type":"address"}],"name":"claim","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[],"name":"ens","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bytes32"}],"constant":true,"payable":false,"inputs":[{"name":"addr","type":"address"}],"name":"node","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bytes32"}],"constant":true,"payable":false,"inputs":[],"name":"rootNode","stateMutability":"view","type":"function"}]""").as[Abi]

  /**
   * These positional indices assume functions keeps the order of the function entries in the JSON
   * above:
   * claim, ens, node, rootNode.
   * Reordering or adding an entry in the JSON silently shifts every name below.
   */
  val Function_claim_address = ContractAbi.functions(0)
  val Function_ens           = ContractAbi.functions(1)
  val Function_node_address  = ContractAbi.functions(2)
  val Function_rootNode      = ContractAbi.functions(3)
}
