// Stand-in, written for this project from its callers, for the senders the bindings take implicitly.
package com.mchange.sc.v1.consuela.ethereum.stub

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthSigner}

/** Who a constant call is made from. */
trait Sender {
  def address : EthAddress
}

object Sender {
  /** A sender that can sign transactions. */
  trait Signing extends Sender {
    def findSigner() : EthSigner
  }
  object Signing {
    /** From a 32-byte private key in hex (a 0x prefix allowed). */
    def apply( privateKeyHex : String ) : Signing = {
      val signer = EthSigner( privateKeyHex )
      new Signing {
        def address : EthAddress = signer.address
        def findSigner() : EthSigner = signer
        override def toString : String = s"Sender.Signing(${address})"
      }
    }
  }
}
