/*
 * Provides an asynchronous Scala interface to an Ethereum contract at a fixed address. The
 * companion builds a stub.Context either from one JSON-RPC URL or from a load balancer, then
 * constructs the class around it. The class copies that context's settings into public vals and
 * makes its exchanger factory, poller, execution context, scheduler and invoker context implicit,
 * which the calls in transaction depend on. The only call it sends is transferRegistrars, which
 * encodes one bytes32 argument, sends a signed message with no payment and yields a future of
 * transaction info. The constant object is empty, and view and txn are aliases for the two
 * objects.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{jsonrpc,stub,EthAddress,EthChainId,EthHash}
import stub.sol

import scala.collection._
import scala.concurrent.{ExecutionContext,Future}
import scala.concurrent.duration.Duration
import scala.util.Try

import com.mchange.sc.v2.net.URLSource.getExchanger

object AsyncMigratableLegacyRegistrar {
  /**
   * Converts any value with an EthAddress.Source into an EthAddress and uses the caller's implicit
   * stub.Context as is.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : stub.Context ) : AsyncMigratableLegacyRegistrar = {
    new AsyncMigratableLegacyRegistrar( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Takes the same defaults as buildLoadBalanced but wraps the URL in LoadBalancer.Single, so
   * every request goes to that one endpoint.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl : U,
    contractAddress : T,
    chainId : Option[EthChainId] = stub.Context.Default.ChainId,
    gasPriceTweak : stub.MarkupOrOverride  = stub.Context.Default.GasPriceTweak,
    gasLimitTweak : stub.MarkupOrOverride = stub.Context.Default.GasLimitTweak,
    pollPeriod : Duration = stub.Context.Default.PollPeriod,
    pollTimeout : Duration = stub.Context.Default.PollTimeout,
    httpTimeout : Duration = stub.Context.Default.HttpTimeout,
    transactionApprover : stub.TransactionApprover = stub.Context.Default.TransactionApprover,
    transactionLogger : stub.TransactionLogger = stub.Context.Default.TransactionLogger,
    eventConfirmations : Int = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory   = Exchanger.Factory.Default,
    poller    : Poller              = Poller.Default,
    scheduler : Scheduler           = Scheduler.Default,
    econtext  : ExecutionContext    = ExecutionContext.global
  ) : AsyncMigratableLegacyRegistrar = {

    // The implicits are passed explicitly, and the EthAddress.Source evidence comes first because
    // the context bound on buildLoadBalanced becomes the first parameter of its implicit list.
    buildLoadBalanced(
      LoadBalancer.Single( jsonRpcUrl ),
      contractAddress,
      chainId,
      gasPriceTweak,
      gasLimitTweak,
      pollPeriod,
      pollTimeout,
      httpTimeout,
      transactionApprover,
      transactionLogger,
      eventConfirmations,
      onTransactionSubmitted
    )( 
      implicitly[EthAddress.Source[T]],
      efactory,
      poller,
      scheduler,
      econtext
    )
  }

  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer : LoadBalancer,
    contractAddress : T,
    chainId : Option[EthChainId] = stub.Context.Default.ChainId,
    gasPriceTweak : stub.MarkupOrOverride  = stub.Context.Default.GasPriceTweak,
    gasLimitTweak : stub.MarkupOrOverride = stub.Context.Default.GasLimitTweak,
    pollPeriod : Duration = stub.Context.Default.PollPeriod,
    pollTimeout : Duration = stub.Context.Default.PollTimeout,
    httpTimeout : Duration = stub.Context.Default.HttpTimeout,
    transactionApprover : stub.TransactionApprover = stub.Context.Default.TransactionApprover,
    transactionLogger : stub.TransactionLogger = stub.Context.Default.TransactionLogger,
    eventConfirmations : Int = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory  = Exchanger.Factory.Default,
    poller    : Poller             = Poller.Default,
    scheduler : Scheduler          = Scheduler.Default,
    econtext  : ExecutionContext   = ExecutionContext.global
  ) : AsyncMigratableLegacyRegistrar = {
    // Every setting is gathered into one stub.Context, and the instance later reads its fields
    // back out of this context.
    val scontext = stub.Context.fromLoadBalancer(
      loadBalancer     = loadBalancer,
      chainId          = chainId,
      gasPriceTweak    = gasPriceTweak,
      gasLimitTweak    = gasLimitTweak,
      pollPeriod       = pollPeriod,
      pollTimeout      = pollTimeout,
      httpTimeout      = httpTimeout,
      transactionApprover     = transactionApprover,
      transactionLogger       = transactionLogger,
      eventConfirmations      = eventConfirmations,
      onTransactionSubmitted = onTransactionSubmitted
    )( 
      efactory,
      poller,
      scheduler,
      econtext
    )
    new AsyncMigratableLegacyRegistrar( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Instances are cheap wrappers: all network behaviour comes from the implicit stub.Context, and
 * contractAddress is the target of every message sent.
 */
final class AsyncMigratableLegacyRegistrar( val contractAddress : EthAddress )( implicit scontext : stub.Context ) {

  /**
   * These vals are read once at construction, so they mirror the context given then and are
   * exposed for callers to inspect.
   */
  val chainId : Option[EthChainId]               = scontext.icontext.chainId
  val gasPriceTweak : stub.MarkupOrOverride      = scontext.icontext.gasPriceTweak
  val gasLimitTweak : stub.MarkupOrOverride      = scontext.icontext.gasLimitTweak
  val pollPeriod : Duration                      = scontext.icontext.pollPeriod
  val pollTimeout : Duration                     = scontext.icontext.pollTimeout
  val httpTimeout : Duration                     = scontext.icontext.httpTimeout
  val transactionApprover: stub.TransactionApprover = scontext.icontext.transactionApprover
  val transactionLogger: stub.TransactionLogger     = scontext.icontext.transactionLogger
  val eventConfirmations : Int                   = scontext.eventConfirmations
  val onTransactionSubmitted: Try[EthHash] => Unit  = scontext.onTransactionSubmitted

  /**
   * Alias for contractAddress.
   */
  def address : EthAddress = this.contractAddress;

    // These implicits put the context's pieces in scope for the Invoker calls and for the Future
    // combinators below, which need the ExecutionContext.
    implicit val efactory  : Exchanger.Factory = scontext.icontext.efactory
  implicit val poller    : Poller            = scontext.icontext.poller
  implicit val econtext  : ExecutionContext  = scontext.icontext.econtext
  implicit val scheduler : Scheduler         = scontext.scheduler
  implicit val icontext  : jsonrpc.Invoker.Context = scontext.icontext

  object transaction {
    /**
     * Sends zero wei. Because of the .get on the encoding step, an ABI encoding failure throws
     * when called instead of returning a failed Future.
     */
    def transferRegistrars( _hash : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None

      val fcn = MigratableLegacyRegistrarUtilities.Function_transferRegistrars_bytes32
      val reps = immutable.Seq( _hash )
      val callData = ethereum.ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // The nonce reaches the invoker as an Option, so stub.Nonce.Auto and an explicit nonce take
      // the same path here.
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      // The callback sees Success(hash) or the send failure. It runs as a side effect and does not
      // change the future that is returned.
      futHash.onComplete( onTransactionSubmitted )

      // This completes as soon as the hash is known, not when the transaction is mined. The
      // receipt is a separate future carried inside the TransactionInfo.Async.
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) )
        }
      }
      futTransactionInfoAsync
    }
    /**
     * Convenience overload that uses stub.Nonce.Auto.
     */
    def transferRegistrars( _hash : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = this.transferRegistrars( _hash, stub.Nonce.Auto )( sender )
  }
  object constant {
  }

  /**
   * view and txn refer to the same singleton objects as constant and transaction.
   */
  val view = constant;
  val txn  = transaction;
}
