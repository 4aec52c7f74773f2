package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Abi

import play.api.libs.json.Json

/**
 * ABI of the legacy registrar's transferRegistrars, for MigratableLegacyRegistrar and
 * AsyncMigratableLegacyRegistrar.
 */
object MigratableLegacyRegistrarUtilities {

  /**
   * transferRegistrars alone, as HashRegistrar declares it. Parsed once when the object
   * initialises; JSON that does not read as an Abi throws there.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"_hash","type":"bytes32"}],"name":"transferRegistrars","stateMutability":"nonpayable","type":"function"}]""").as[Abi]

  /**
   * These positional indices assume functions keeps the order of the function entries in the JSON
   * above:
   * transferRegistrars.
   * Reordering or adding an entry in the JSON silently shifts every name below.
   */
  val Function_transferRegistrars_bytes32 = ContractAbi.functions(0)
}
