// Stand-in, written for this project from its callers, for the stub context and its settings.
package com.mchange.sc.v1.consuela.ethereum.stub

import java.util.logging.{Level, Logger}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.math.BigDecimal.RoundingMode
import scala.util.Try

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthChainId, EthHash, EthSigner, jsonrpc}
import com.mchange.sc.v1.consuela.ethereum.{stub => thisPackage}
import com.mchange.sc.v2.concurrent.{Poller, Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.LoadBalancer

/** What a binding needs to call its contract and to publish its events. */
final case class Context( icontext : jsonrpc.Invoker.Context, eventConfirmations : Int, onTransactionSubmitted : Try[EthHash] => Unit, scheduler : Scheduler )

object Context {
  object Default {
    val ChainId                : Option[EthChainId]              = scala.None
    val GasPriceTweak          : MarkupOrOverride                = MarkupOrOverride.Markup( 0 )
    val GasLimitTweak          : MarkupOrOverride                = MarkupOrOverride.Markup( 0.2 )
    val PollPeriod             : Duration                        = 3.seconds
    val PollTimeout            : Duration                        = 5.minutes
    val HttpTimeout            : Duration                        = 30.seconds
    val TransactionApprover    : thisPackage.TransactionApprover = thisPackage.TransactionApprover.Default
    val TransactionLogger      : thisPackage.TransactionLogger   = thisPackage.TransactionLogger.Default
    val EventConfirmations     : Int                             = 12
    val OnTransactionSubmitted : Try[EthHash] => Unit            = _ => ()
  }

  def fromLoadBalancer(
    loadBalancer           : LoadBalancer,
    chainId                : Option[EthChainId],
    gasPriceTweak          : MarkupOrOverride,
    gasLimitTweak          : MarkupOrOverride,
    pollPeriod             : Duration,
    pollTimeout            : Duration,
    httpTimeout            : Duration,
    transactionApprover    : TransactionApprover,
    transactionLogger      : TransactionLogger,
    eventConfirmations     : Int,
    onTransactionSubmitted : Try[EthHash] => Unit
  )( implicit
    efactory  : Exchanger.Factory,
    poller    : Poller,
    scheduler : Scheduler,
    econtext  : ExecutionContext
  ) : Context = {
    val icontext = jsonrpc.Invoker.Context( loadBalancer, chainId, gasPriceTweak, gasLimitTweak, pollPeriod, pollTimeout, httpTimeout, transactionApprover, transactionLogger, efactory, poller, econtext )
    Context( icontext, eventConfirmations, onTransactionSubmitted, scheduler )
  }
}

/** Adjusts a value the node suggests (gas price, gas limit). */
sealed trait MarkupOrOverride {
  def compute( default : BigInt ) : BigInt
}
object MarkupOrOverride {
  /** default * (1 + fraction), rounded up, then held within cap and floor when given. */
  final case class Markup( fraction : Double, cap : Option[BigInt] = scala.None, floor : Option[BigInt] = scala.None ) extends MarkupOrOverride {
    def compute( default : BigInt ) : BigInt = {
      val marked = default + ( BigDecimal( default ) * fraction ).setScale( 0, RoundingMode.CEILING ).toBigInt
      val capped = cap.fold( marked )( _ min marked )
      floor.fold( capped )( _ max capped )
    }
  }
  /** This value, whatever the node suggests. */
  final case class Override( value : BigInt ) extends MarkupOrOverride {
    def compute( default : BigInt ) : BigInt = value
  }
}

/** Asked before each transaction is signed; a refusal fails the transaction's Future with RefusedException. */
trait TransactionApprover {
  def approve( from : EthAddress, transaction : EthSigner.Transaction, chainId : EthChainId ) : Boolean
}
object TransactionApprover {
  final class RefusedException( val from : EthAddress, val transaction : EthSigner.Transaction, val chainId : EthChainId ) extends Exception( s"Transaction from ${from} refused: ${transaction} (chain ${chainId.value})." )

  val Default : TransactionApprover = new TransactionApprover {
    def approve( from : EthAddress, transaction : EthSigner.Transaction, chainId : EthChainId ) : Boolean = true
  }
}

/** Told of each transaction the node has accepted. */
trait TransactionLogger {
  def log( from : EthAddress, transaction : EthSigner.Transaction, chainId : EthChainId, hash : EthHash ) : Unit
}
object TransactionLogger {
  /** Logs at FINE. */
  val Default : TransactionLogger = new TransactionLogger {
    private val logger = Logger.getLogger( classOf[TransactionLogger].getName )
    def log( from : EthAddress, transaction : EthSigner.Transaction, chainId : EthChainId, hash : EthHash ) : Unit = {
      if ( logger.isLoggable( Level.FINE ) ) logger.fine( s"Sent ${hash} from ${from} on chain ${chainId.value}: ${transaction}" )
    }
  }
}
