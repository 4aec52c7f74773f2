// Stand-in, written for this project from its callers, for the transaction signer the bindings pass on.
package com.mchange.sc.v1.consuela.ethereum

import java.math.BigInteger

import scala.collection.immutable

import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.{ECDomainParameters, ECPrivateKeyParameters}
import org.bouncycastle.crypto.signers.{ECDSASigner, HMacDSAKCalculator}
import org.bouncycastle.math.ec.{ECAlgorithms, ECPoint}
import org.bouncycastle.util.BigIntegers

import com.mchange.sc.v1.consuela._

/** Signs legacy transactions (EIP-155) with a secp256k1 private key. */
final class EthSigner private ( privateKey : BigInteger ) {
  import EthSigner._

  private val publicKey : ECPoint = Params.getG.multiply( privateKey ).normalize

  /** The last 20 bytes of the keccak-256 of the uncompressed public key (without its 0x04 prefix). */
  val address : EthAddress = EthAddress( Hex.keccak256( publicKey.getEncoded( false ).drop( 1 ) ).drop( 12 ) )

  /** The RLP of the signed transaction, as eth_sendRawTransaction takes it. */
  def sign( transaction : Transaction, chainId : EthChainId ) : immutable.Seq[Byte] = {
    import transaction._
    // Every transaction this stub signs is a message call to a 20-byte address, because
    // Transaction requires an EthAddress for to. The Ethereum transaction format also lets to be
    // empty to create a contract, and that cannot be expressed here.
    val fields   = Vector( Rlp.int( nonce ), Rlp.int( gasPrice ), Rlp.int( gasLimit ), Rlp.bytes( to.bytes ), Rlp.int( value ), Rlp.bytes( data ) )
    val hash     = Hex.keccak256( Rlp.list( fields ++ Vector( Rlp.int( chainId.value ), Rlp.int( 0 ), Rlp.int( 0 ) ) ) ).toArray
    val ecdsa    = new ECDSASigner( new HMacDSAKCalculator( new SHA256Digest ) )
    ecdsa.init( true, new ECPrivateKeyParameters( privateKey, Domain ) )
    val Array( r, s0 ) = ecdsa.generateSignature( hash )
    val s        = if ( s0.compareTo( HalfN ) > 0 ) N.subtract( s0 ) else s0
    val recId    = ( 0 until 4 ).find( i => recover( hash, r, s, i ).exists( _ == publicKey ) ).getOrElse( throw new IllegalStateException( "No recovery id matches the signature." ) )
    val v        = BigInt( recId + 35 ) + chainId.value * 2
    Rlp.list( fields ++ Vector( Rlp.int( v ), Rlp.int( BigInt( r ) ), Rlp.int( BigInt( s ) ) ) )
  }

  override def toString : String = s"EthSigner(${address})"
}

object EthSigner {
  /** A legacy message call or value transfer, before signing. */
  final case class Transaction( nonce : BigInt, gasPrice : BigInt, gasLimit : BigInt, to : EthAddress, value : BigInt, data : immutable.Seq[Byte] )

  def apply( privateKey : scala.collection.Seq[Byte] ) : EthSigner = {
    require( privateKey.length == 32, s"A private key has 32 bytes, not ${privateKey.length}." )
    val d = new BigInteger( 1, privateKey.toArray )
    require( d.signum > 0 && d.compareTo( N ) < 0, "The private key is out of range." )
    new EthSigner( d )
  }
  def apply( privateKeyHex : String ) : EthSigner = apply( privateKeyHex.decodeHex )

  private val Params : X9ECParameters = CustomNamedCurves.getByName( "secp256k1" )
  private val Domain : ECDomainParameters = new ECDomainParameters( Params.getCurve, Params.getG, Params.getN, Params.getH )
  private val N      = Params.getN
  private val HalfN  = N.shiftRight( 1 )

  /** The public key that signed hash with (r, s), given the recovery id (SEC 1, 4.1.6). */
  private def recover( hash : Array[Byte], r : BigInteger, s : BigInteger, recId : Int ) : Option[ECPoint] = {
    val x = r.add( N.multiply( BigInteger.valueOf( recId / 2 ) ) )
    if ( x.compareTo( Params.getCurve.getField.getCharacteristic ) >= 0 ) None
    else {
      val encoded = ( if ( ( recId & 1 ) == 1 ) 0x03 else 0x02 ).toByte +: BigIntegers.asUnsignedByteArray( 32, x )
      val point   = Params.getCurve.decodePoint( encoded )
      if ( !point.multiply( N ).isInfinity ) None
      else {
        val e    = new BigInteger( 1, hash )
        val rInv = r.modInverse( N )
        Some( ECAlgorithms.sumOfTwoMultiplies( Params.getG, e.negate.mod( N ).multiply( rInv ).mod( N ), point, s.multiply( rInv ).mod( N ) ).normalize )
      }
    }
  }

  /** Recursive length prefix encoding of byte strings, unsigned integers and lists. */
  private object Rlp {
    def bytes( b : scala.collection.Seq[Byte] ) : immutable.Seq[Byte] = {
      if ( b.length == 1 && ( b.head & 0xff ) < 0x80 ) b.toVector else prefix( 0x80, b.length ) ++ b
    }
    def int( n : BigInt ) : immutable.Seq[Byte] = {
      require( n.signum >= 0, s"RLP encodes no negative integers: ${n}" )
      bytes( minimal( n ) )
    }
    def list( items : immutable.Seq[immutable.Seq[Byte]] ) : immutable.Seq[Byte] = {
      val payload = items.flatten
      prefix( 0xc0, payload.length ) ++ payload
    }
    private def minimal( n : BigInt ) : immutable.Seq[Byte] = n.toByteArray.toVector.dropWhile( _ == 0 )
    private def prefix( offset : Int, length : Int ) : immutable.Seq[Byte] = {
      if ( length <= 55 ) Vector( ( offset + length ).toByte )
      else { val len = minimal( BigInt( length ) ); ( offset + 55 + len.length ).toByte +: len }
    }
  }
}
