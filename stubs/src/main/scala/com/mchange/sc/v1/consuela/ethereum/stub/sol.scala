// Stand-in, written for this project from its callers, for the Solidity value types the bindings use.
package com.mchange.sc.v1.consuela.ethereum.stub

import scala.collection.immutable

import com.mchange.sc.v1.consuela.ethereum.EthAddress

object sol {
  /** Marks the fixed-size types that the bindings widen; widen returns the value unchanged. */
  trait Widenable
  object Widenable {
    // T unbounded, so that the parameter erases to Object rather than to Widenable.
    implicit class Widen[T]( val t : T with Widenable ) extends AnyVal {
      def widen : T with Widenable = t
    }
  }

  type Address = EthAddress
  type Bool    = Boolean
  type String  = java.lang.String
  type Bytes   = immutable.Seq[Byte]
  type Bytes4  = immutable.Seq[Byte] with Widenable
  type Bytes32 = immutable.Seq[Byte] with Widenable
  type UInt64  = BigInt with Widenable
  type UInt256 = BigInt with Widenable

  private def fixed( length : Int, bytes : scala.collection.Seq[Byte] ) : immutable.Seq[Byte] with Widenable = {
    require( bytes.length == length, s"Expected ${length} bytes, found ${bytes.length}." )
    bytes.toVector.asInstanceOf[immutable.Seq[Byte] with Widenable]
  }
  private def unsigned( bits : Int, value : BigInt ) : BigInt with Widenable = {
    require( value >= 0 && value.bitLength <= bits, s"${value} is not a uint${bits}." )
    value.asInstanceOf[BigInt with Widenable]
  }

  object Bytes4  { def apply( bytes : scala.collection.Seq[Byte] ) : Bytes4  = fixed( 4, bytes ) }
  object Bytes32 { def apply( bytes : scala.collection.Seq[Byte] ) : Bytes32 = fixed( 32, bytes ) }
  object UInt64  { def apply( value : BigInt ) : UInt64  = unsigned( 64, value ) }
  object UInt256 { def apply( value : BigInt ) : UInt256 = unsigned( 256, value ) }
}
