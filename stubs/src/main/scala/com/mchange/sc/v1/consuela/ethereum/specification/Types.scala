// Stand-in, written for this project from its callers, for the specification types the bindings import.
package com.mchange.sc.v1.consuela.ethereum.specification

import scala.collection.immutable

object Types {
  /** Exactly 32 bytes; EthLogEntry.Topic checks the length. */
  type ByteSeqExact32 = immutable.Seq[Byte]
}
