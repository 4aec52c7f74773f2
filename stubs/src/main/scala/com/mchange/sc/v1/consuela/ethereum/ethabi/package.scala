// Stand-in, written for this project from its callers, for the ABI codec the bindings import.
package com.mchange.sc.v1.consuela.ethereum

import java.nio.charset.StandardCharsets

import scala.collection.immutable

import com.mchange.sc.v3.failable.Failable

import jsonrpc.Abi
import specification.Types.ByteSeqExact32

/**
 * Head/tail ABI encoding and decoding of address, bool, uint8..256, int8..256, bytes1..32, bytes and string.
 * Encoder representations: EthAddress, Boolean, an integral (BigInt, Int, Long...), a byte sequence (for
 * string also a String). Decoded values: EthAddress, Boolean, BigInt, and immutable.Seq[Byte] for the
 * byte types and for string (its UTF-8 bytes).
 */
package object ethabi {

  def callDataForAbiFunctionFromEncoderRepresentations( reps : scala.collection.Seq[Any], fcn : Abi.Function ) : Failable[immutable.Seq[Byte]] = Failable {
    require( reps.length == fcn.inputs.length, s"${fcn.name} takes ${fcn.inputs.length} arguments, ${reps.length} given." )
    Codec.selector( fcn ) ++ Codec.encode( fcn.inputs.map( _.`type` ), reps )
  }

  def decodeReturnValuesForFunction( bytes : scala.collection.Seq[Byte], fcn : Abi.Function ) : Failable[immutable.Seq[Decoded.Value]] = Failable {
    val values = Codec.decode( fcn.outputs.map( _.`type` ), bytes.toVector )
    fcn.outputs.zip( values ).map { case ( p, v ) => Decoded.Value( p, v ) }
  }

  object Decoded {
    final case class Value( parameter : Abi.Parameter, value : Any )
  }

  final class Encoder private ( solidityType : String ) {
    def encodeUntyped( rep : Any ) : Failable[immutable.Seq[Byte]] = Failable( Codec.encode( solidityType :: Nil, rep :: Nil ).drop( if ( Codec.isDynamic( solidityType ) ) 32 else 0 ) )
  }
  object Encoder {
    def encoderForSolidityType( solidityType : String ) : Option[Encoder] = {
      if ( Failable( Codec.isDynamic( solidityType ) ).isSucceeded ) Some( new Encoder( solidityType ) ) else None
    }
  }

  sealed trait SolidityEvent {
    def logEntry : EthLogEntry
  }
  object SolidityEvent {
    final case class Named( inputs : immutable.Seq[Decoded.Value], logEntry : EthLogEntry, abiEvent : Abi.Event ) extends SolidityEvent {
      def name : String = abiEvent.name
    }
    final case class Anonymous( logEntry : EthLogEntry ) extends SolidityEvent

    def computeIdentifierTopic( event : Abi.Event ) : ByteSeqExact32 = Hex.keccak256( Codec.signature( event.name, event.inputs ).getBytes( StandardCharsets.US_ASCII ) )

    /** Indexed inputs come from the topics after the signature topic, the others from the data; all in ABI order. */
    def interpretLogEntryAsEvent( logEntry : EthLogEntry, event : Abi.Event ) : Failable[immutable.Seq[Decoded.Value]] = Failable {
      val topics = if ( event.anonymous ) logEntry.topics else {
        require( logEntry.topics.headOption == Some( computeIdentifierTopic( event ) ), s"The log's first topic is not the signature of ${event.name}." )
        logEntry.topics.tail
      }
      val ( indexed, unindexed ) = event.inputs.partition( _.indexed )
      require( topics.length == indexed.length, s"${event.name} has ${indexed.length} indexed inputs, the log ${topics.length} topics." )
      val fromTopics = indexed.zip( topics ).map { case ( p, topic ) => if ( Codec.isDynamic( p.`type` ) ) topic else Codec.decode( p.`type` :: Nil, topic ).head }
      val fromData   = Codec.decode( unindexed.map( _.`type` ), logEntry.data )
      val ( tIter, dIter ) = ( fromTopics.iterator, fromData.iterator )
      event.inputs.map( p => Decoded.Value( p, if ( p.indexed ) tIter.next() else dIter.next() ) )
    }
    def interpretLogEntryAsEvent( logEntry : EthLogEntry ) : Abi.Event => Failable[immutable.Seq[Decoded.Value]] = event => interpretLogEntryAsEvent( logEntry, event )
  }

  private[ethereum] object Codec {
    private val Word = 32

    def signature( name : String, params : scala.collection.Seq[Abi.Parameter] ) : String = params.map( _.`type` ).mkString( s"${name}(", ",", ")" )

    def selector( fcn : Abi.Function ) : immutable.Seq[Byte] = Hex.keccak256( signature( fcn.name, fcn.inputs ).getBytes( StandardCharsets.US_ASCII ) ).take( 4 )

    /**
     * The stub knows only these elementary types. The Solidity ABI also defines fixed-size and
     * dynamic arrays, tuples and fixed-point numbers, and each of those throws
     * IllegalArgumentException here. So encoderForSolidityType gives None for them, and calls that
     * encode or decode them come back as failed Failables.
     */
    def isDynamic( t : String ) : Boolean = t match {
      case "bytes" | "string"                  => true
      case "address" | "bool"                  => false
      case UInt( bits ) if valid( bits )       => false
      case Int( bits ) if valid( bits )        => false
      case FixedBytes( n ) if n.toInt <= Word  => false
      case other                               => throw new IllegalArgumentException( s"Unsupported ABI type '${other}'." )
    }

    private val UInt       = """uint(\d*)""".r
    private val Int        = """int(\d*)""".r
    private val FixedBytes = """bytes(\d+)""".r
    private def valid( bits : String ) = bits.isEmpty || { val b = bits.toInt; b > 0 && b <= 256 && b % 8 == 0 }
    private def bitsOf( bits : String ) = if ( bits.isEmpty ) 256 else bits.toInt

    private def integral( rep : Any ) : BigInt = stub.Utilities.anyIntegralToBigInt( rep )
    private def bytesOf( rep : Any ) : immutable.Seq[Byte] = rep match {
      case s : String                             => s.getBytes( StandardCharsets.UTF_8 ).toVector
      case a : Array[Byte]                        => a.toVector
      case s : scala.collection.Seq[_]            => s.map( _.asInstanceOf[Byte] ).toVector
      case other                                  => throw new IllegalArgumentException( s"Not a byte sequence: ${other}" )
    }
    private def word( value : BigInt ) : immutable.Seq[Byte] = {
      val twos = if ( value < 0 ) ( BigInt( 1 ) << 256 ) + value else value
      val raw = twos.toByteArray.dropWhile( _ == 0 )
      require( raw.length <= Word, s"${value} does not fit in a word." )
      ( Vector.fill( Word - raw.length )( 0.toByte ) ++ raw )
    }
    private def padRight( bytes : immutable.Seq[Byte] ) : immutable.Seq[Byte] = bytes ++ Vector.fill( ( Word - bytes.length % Word ) % Word )( 0.toByte )

    private def encodeStatic( t : String, rep : Any ) : immutable.Seq[Byte] = t match {
      case "address" => Vector.fill( 12 )( 0.toByte ) ++ rep.asInstanceOf[EthAddress].bytes
      case "bool"    => word( if ( rep.asInstanceOf[Boolean] ) 1 else 0 )
      case UInt( bits ) =>
        val v = integral( rep )
        require( v >= 0 && v.bitLength <= bitsOf( bits ), s"${v} is not a ${t}." )
        word( v )
      case Int( bits ) =>
        val v = integral( rep )
        require( v.bitLength < bitsOf( bits ), s"${v} is not an ${t}." )
        word( v )
      case FixedBytes( n ) =>
        val b = bytesOf( rep )
        require( b.length == n.toInt, s"A ${t} has ${n} bytes, not ${b.length}." )
        padRight( b )
    }
    private def encodeDynamic( rep : Any ) : immutable.Seq[Byte] = {
      val b = bytesOf( rep )
      word( b.length ) ++ padRight( b )
    }

    def encode( types : scala.collection.Seq[String], reps : scala.collection.Seq[Any] ) : immutable.Seq[Byte] = {
      val parts = types.zip( reps ).map { case ( t, r ) => if ( isDynamic( t ) ) Right( encodeDynamic( r ) ) else Left( encodeStatic( t, r ) ) }
      val headLength = parts.length * Word
      val ( heads, tails, _ ) = parts.foldLeft( ( Vector.empty[Byte], Vector.empty[Byte], headLength ) ) {
        case ( ( h, tl, offset ), Left( static ) )   => ( h ++ static, tl, offset )
        case ( ( h, tl, offset ), Right( dynamic ) ) => ( h ++ word( offset ), tl ++ dynamic, offset + dynamic.length )
      }
      heads ++ tails
    }

    private def wordAt( bytes : immutable.Seq[Byte], offset : scala.Int ) : immutable.Seq[Byte] = {
      require( offset >= 0 && offset + Word <= bytes.length, s"Data too short: a word at ${offset} in ${bytes.length} bytes." )
      bytes.slice( offset, offset + Word )
    }
    private def unsignedAt( bytes : immutable.Seq[Byte], offset : scala.Int ) : BigInt = BigInt( 1, wordAt( bytes, offset ).toArray )

    def decode( types : scala.collection.Seq[String], bytes : immutable.Seq[Byte] ) : immutable.Seq[Any] = {
      types.zipWithIndex.map { case ( t, i ) =>
        val head = i * Word
        t match {
          case "bytes" | "string" =>
            val offset = unsignedAt( bytes, head ).toInt
            val length = unsignedAt( bytes, offset ).toInt
            require( offset + Word + length <= bytes.length, s"Data too short for a ${t} of ${length} bytes." )
            bytes.slice( offset + Word, offset + Word + length )
          case "address"       => EthAddress( wordAt( bytes, head ).drop( 12 ) )
          case "bool"          => unsignedAt( bytes, head ) != 0
          case UInt( _ )       => unsignedAt( bytes, head )
          case Int( bits )     =>
            val u = unsignedAt( bytes, head )
            if ( u.testBit( 255 ) ) u - ( BigInt( 1 ) << 256 ) else u
          case FixedBytes( n ) => wordAt( bytes, head ).take( n.toInt )
          case other           => throw new IllegalArgumentException( s"Unsupported ABI type '${other}'." )
        }
      }.toVector
    }
  }
}
