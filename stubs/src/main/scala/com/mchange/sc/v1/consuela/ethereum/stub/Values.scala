// Stand-in, written for this project from its callers, for the stub values the bindings take and return.
package com.mchange.sc.v1.consuela.ethereum.stub

import scala.collection.immutable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.Duration

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthHash, EthLogEntry}
import com.mchange.sc.v1.consuela.ethereum.ethabi.SolidityEvent
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Abi, Client}

final case class BlockNumber( value : BigInt )

sealed trait Nonce {
  def toOption : Option[BigInt]
}
object Nonce {
  /** The node's count of the sender's transactions. */
  case object Auto extends Nonce { def toOption : Option[BigInt] = scala.None }
  final case class Fixed( value : BigInt ) extends Nonce { def toOption : Option[BigInt] = Some( value ) }
  def apply( value : BigInt ) : Nonce = Fixed( value )
}

final case class Payment( amountInWei : BigInt )
object Payment {
  val None : Payment = Payment( 0 )
}

/** A mined transaction and its receipt. */
final case class TransactionInfo( transactionHash : EthHash, receipt : Client.TransactionReceipt )
object TransactionInfo {
  final class Async private ( val transactionHash : EthHash, futureInfo : Future[TransactionInfo] ) {
    def future( implicit ec : ExecutionContext ) : Future[TransactionInfo] = futureInfo
    /** Waits for the receipt, which the receipt poller bounds by its timeout. */
    def await : TransactionInfo = Await.result( futureInfo, Duration.Inf )
  }
  object Async {
    def fromClientTransactionReceipt( transactionHash : EthHash, futureReceipt : Future[Client.TransactionReceipt] )( implicit ec : ExecutionContext ) : Async = {
      new Async( transactionHash, futureReceipt.map( receipt => TransactionInfo( transactionHash, receipt ) ) )
    }
  }
}

/** What a binding's typed events have in common. */
trait Event {
  def metadata : Event.Metadata
  def logEntry : EthLogEntry
}
object Event {
  final case class Metadata( sourceAddress : EthAddress, transactionHash : EthHash, blockNumber : BigInt, logIndex : BigInt )
  object Metadata {
    def apply( recordedLog : Client.Log.Recorded ) : Metadata = Metadata( recordedLog.ethLogEntry.address, recordedLog.transactionHash, recordedLog.blockNumber, recordedLog.logIndex )
  }

  /** Decodes the logs of a transaction that the ABI has events for, in log order, and builds them with factory. */
  def collectForAbi[T]( abi : Abi, info : TransactionInfo, factory : ( SolidityEvent, Metadata ) => T ) : immutable.Seq[T] = {
    info.receipt.logs.flatMap { recorded =>
      val entry = recorded.ethLogEntry
      abi.events.find( e => !e.anonymous && entry.topics.headOption == Some( SolidityEvent.computeIdentifierTopic( e ) ) ).map { abiEvent =>
        val inputs = SolidityEvent.interpretLogEntryAsEvent( entry, abiEvent ).get
        factory( SolidityEvent.Named( inputs, entry, abiEvent ), Metadata( recorded ) )
      }
    }
  }
  def collectForAbi[T]( abi : Abi, info : TransactionInfo.Async, factory : ( SolidityEvent, Metadata ) => T )( implicit ec : ExecutionContext ) : Future[immutable.Seq[T]] = {
    info.future.map( i => collectForAbi( abi, i, factory ) )
  }
  def collectForAbi( abi : Abi ) : Collector = new Collector( abi )

  final class Collector( abi : Abi ) {
    def apply[T]( info : TransactionInfo )( factory : ( SolidityEvent, Metadata ) => T ) : immutable.Seq[T] = collectForAbi( abi, info, factory )
    def apply[T]( info : TransactionInfo.Async )( factory : ( SolidityEvent, Metadata ) => T )( implicit ec : ExecutionContext ) : Future[immutable.Seq[T]] = collectForAbi( abi, info, factory )
  }
}
