// Stand-in, written for this project from its callers, for the JSON-RPC client types the bindings use.
package com.mchange.sc.v1.consuela.ethereum.jsonrpc

import scala.collection.immutable

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthHash, EthLogEntry, stub}
import com.mchange.sc.v1.consuela.ethereum.specification.Types.ByteSeqExact32
import com.mchange.sc.v1.consuela._

import play.api.libs.json._

/** The JSON forms of the node's logs, receipts and log filters are read and written here. */
object Client {
  def quantity( js : JsValue ) : BigInt = BigInt( js.as[String].stripPrefix( "0x" ), 16 )
  def toQuantity( n : BigInt ) : JsString = JsString( "0x" + n.toString( 16 ) )
  def bytes( js : JsValue ) : immutable.Seq[Byte] = js.as[String].decodeHex
  def toBytes( b : scala.collection.Seq[Byte] ) : JsString = JsString( "0x" + com.mchange.sc.v1.consuela.ethereum.Hex( b ) )

  sealed trait Log
  object Log {
    def apply( js : JsValue ) : Log = {
      val entry = EthLogEntry( EthAddress( bytes( js \ "address" get ) ), ( js \ "topics" ).as[immutable.Seq[JsValue]].map( t => EthLogEntry.Topic( bytes( t ) ) ), bytes( js \ "data" get ) )
      def opt( key : String ) = ( js \ key ).toOption.filter( _ != JsNull )
      opt( "blockHash" ) match {
        case Some( blockHash ) =>
          Recorded( entry, quantity( js \ "logIndex" get ), quantity( js \ "transactionIndex" get ), EthHash( bytes( js \ "transactionHash" get ) ), EthHash( bytes( blockHash ) ), quantity( js \ "blockNumber" get ), opt( "removed" ).exists( _.as[Boolean] ) )
        case None => Pending( entry )
      }
    }

    /** A log in a mined block. */
    final case class Recorded( ethLogEntry : EthLogEntry, logIndex : BigInt, transactionIndex : BigInt, transactionHash : EthHash, blockHash : EthHash, blockNumber : BigInt, removed : Boolean ) extends Log
    /** A log not (yet) in a block. */
    final case class Pending( ethLogEntry : EthLogEntry ) extends Log

    object Filter {
      sealed trait TopicRestriction
      object TopicRestriction {
        case object Any extends TopicRestriction
        final case class Exact( topic : ByteSeqExact32 ) extends TopicRestriction
        final case class AnyOf( topics : ByteSeqExact32* ) extends TopicRestriction
      }

      final case class Query(
        addresses    : scala.collection.Seq[EthAddress] = Nil,
        fromBlock    : Option[stub.BlockNumber]         = None,
        toBlock      : Option[stub.BlockNumber]         = None,
        restriction1 : TopicRestriction                 = TopicRestriction.Any,
        restriction2 : TopicRestriction                 = TopicRestriction.Any,
        restriction3 : TopicRestriction                 = TopicRestriction.Any,
        restriction4 : TopicRestriction                 = TopicRestriction.Any
      ) {
        def restrictions : immutable.Seq[TopicRestriction] = Vector( restriction1, restriction2, restriction3, restriction4 )

        /** The eth_getLogs / eth_newFilter parameter object; fromBlock and toBlock, when given, replace the defaults. */
        def toJson( fromBlockDefault : Option[BigInt] = None, toBlockDefault : Option[BigInt] = None ) : JsObject = {
          val topics = restrictions.reverse.dropWhile( _ == TopicRestriction.Any ).reverse.map {
            case TopicRestriction.Any              => JsNull
            case TopicRestriction.Exact( topic )   => toBytes( topic )
            case TopicRestriction.AnyOf( ts @ _* ) => JsArray( ts.map( toBytes ) )
          }
          // The stub writes block bounds only as hex quantities. eth_getLogs also accepts block
          // tags such as latest or pending, and this stub never writes them.
          val blocks = Seq( "fromBlock" -> fromBlock.map( _.value ).orElse( fromBlockDefault ), "toBlock" -> toBlock.map( _.value ).orElse( toBlockDefault ) ).collect { case ( k, Some( n ) ) => k -> ( toQuantity( n ) : JsValue ) }
          JsObject( blocks ++ Seq( "address" -> JsArray( addresses.map( a => JsString( a.toString ) ) ), "topics" -> JsArray( topics ) ) )
        }
      }
    }
  }

  final case class TransactionReceipt(
    transactionHash   : EthHash,
    transactionIndex  : BigInt,
    blockHash         : EthHash,
    blockNumber       : BigInt,
    from              : EthAddress,
    to                : Option[EthAddress],
    cumulativeGasUsed : BigInt,
    gasUsed           : BigInt,
    contractAddress   : Option[EthAddress],
    logs              : immutable.Seq[Log.Recorded],
    status            : Option[Boolean]
  )
  object TransactionReceipt {
    def apply( js : JsValue ) : TransactionReceipt = {
      def opt( key : String ) = ( js \ key ).toOption.filter( _ != JsNull )
      TransactionReceipt(
        EthHash( bytes( js \ "transactionHash" get ) ), quantity( js \ "transactionIndex" get ), EthHash( bytes( js \ "blockHash" get ) ), quantity( js \ "blockNumber" get ),
        EthAddress( bytes( js \ "from" get ) ), opt( "to" ).map( t => EthAddress( bytes( t ) ) ), quantity( js \ "cumulativeGasUsed" get ), quantity( js \ "gasUsed" get ),
        opt( "contractAddress" ).map( t => EthAddress( bytes( t ) ) ), ( js \ "logs" ).as[immutable.Seq[JsValue]].map( l => Log( l ).asInstanceOf[Log.Recorded] ), opt( "status" ).map( s => quantity( s ) == 1 )
      )
    }
  }
}
