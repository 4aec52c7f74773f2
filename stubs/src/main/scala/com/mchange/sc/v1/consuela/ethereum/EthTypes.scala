// Stand-in, written for this project from its callers, for the ethereum value types the bindings import.
package com.mchange.sc.v1.consuela.ethereum

import scala.collection.immutable

import org.bouncycastle.crypto.digests.KeccakDigest

import com.mchange.sc.v1.consuela._
import specification.Types.ByteSeqExact32

/** Hex text of bytes and keccak-256, for the stand-ins' own use. */
object Hex {
  def apply( bytes : scala.collection.Seq[Byte] ) : String = bytes.map( b => f"${b & 0xff}%02x" ).mkString

  def keccak256( bytes : scala.collection.Seq[Byte] ) : immutable.Seq[Byte] = {
    val digest = new KeccakDigest( 256 )
    val in = bytes.toArray
    digest.update( in, 0, in.length )
    val out = new Array[Byte]( 32 )
    digest.doFinal( out, 0 )
    out.toVector
  }
}

final case class EthAddress( bytes : immutable.Seq[Byte] ) {
  require( bytes.length == 20, s"An address has 20 bytes, not ${bytes.length}." )
  def hex : String = Hex( bytes )
  override def toString : String = "0x" + hex
}

object EthAddress {
  def apply( hex : String ) : EthAddress = EthAddress( hex.decodeHex )

  trait Source[T] {
    def toEthAddress( t : T ) : EthAddress
  }
  object Source {
    implicit val EthAddressIsSource : Source[EthAddress] = new Source[EthAddress] { def toEthAddress( t : EthAddress ) : EthAddress = t }
    implicit val StringIsSource     : Source[String]     = new Source[String]     { def toEthAddress( t : String ) : EthAddress = EthAddress( t ) }
  }
}

final case class EthHash( bytes : immutable.Seq[Byte] ) {
  require( bytes.length == 32, s"A hash has 32 bytes, not ${bytes.length}." )
  def hex : String = Hex( bytes )
  override def toString : String = "0x" + hex
}

object EthHash {
  def apply( hex : String ) : EthHash = EthHash( hex.decodeHex )
  def hash( bytes : scala.collection.Seq[Byte] ) : EthHash = EthHash( Hex.keccak256( bytes ) )
}

final case class EthChainId( value : BigInt )

final case class EthLogEntry( address : EthAddress, topics : immutable.Seq[ByteSeqExact32], data : immutable.Seq[Byte] )

object EthLogEntry {
  def Topic( bytes : scala.collection.Seq[Byte] ) : ByteSeqExact32 = {
    require( bytes.length == 32, s"A topic has 32 bytes, not ${bytes.length}." )
    bytes.toVector
  }
}
