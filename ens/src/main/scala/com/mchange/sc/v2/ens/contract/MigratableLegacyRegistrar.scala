/*
 * Wraps a registrar contract at a fixed address in a Scala stub that can submit its one
 * transaction, transferRegistrars. The companion builds instances from an address plus an existing
 * stub.Context, from a single JSON-RPC URL, or from a load balancer. build puts the URL in a
 * single-endpoint balancer and hands off to buildLoadBalanced, which assembles the stub.Context
 * from the tuning parameters. The class copies settings out of that context and re-exposes its
 * exchanger factory, poller, execution context, scheduler and invocation context as implicits for
 * the jsonrpc and stub calls in transaction. constant has no members, so view offers no calls.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela.ethereum._
import stub.sol
import com.mchange.sc.v2.jsonrpc.Exchanger
import scala.collection.immutable
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.Duration
import com.mchange.sc.v2.concurrent.{Poller, Scheduler}
import scala.util.Try

object MigratableLegacyRegistrar {

  /**
   * Turns any address-like value into an EthAddress through its EthAddress.Source instance and
   * reuses the caller's stub.Context, so no network settings are chosen here.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : stub.Context ) : MigratableLegacyRegistrar = {
    new MigratableLegacyRegistrar( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  def build[T : EthAddress.Source, U : com.mchange.sc.v2.net.URLSource](
    jsonRpcUrl             : U,
    contractAddress        : T,
    chainId                : Option[EthChainId]         = stub.Context.Default.ChainId,
    gasPriceTweak          : stub.MarkupOrOverride      = stub.Context.Default.GasPriceTweak,
    gasLimitTweak          : stub.MarkupOrOverride      = stub.Context.Default.GasLimitTweak,
    pollPeriod             : Duration                   = stub.Context.Default.PollPeriod,
    pollTimeout            : Duration                   = stub.Context.Default.PollTimeout,
    httpTimeout            : Duration                   = stub.Context.Default.HttpTimeout,
    transactionApprover    : stub.TransactionApprover   = stub.Context.Default.TransactionApprover,
    transactionLogger      : stub.TransactionLogger     = stub.Context.Default.TransactionLogger,
    eventConfirmations     : Int                        = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit       = stub.Context.Default.OnTransactionSubmitted
  )(implicit
      efactory   : Exchanger.Factory         = Exchanger.Factory.Default,
      poller     : Poller                    = Poller.Default,
      scheduler  : Scheduler                 = Scheduler.Default,
      econtext   : ExecutionContext          = ExecutionContext.global
  ) : MigratableLegacyRegistrar = {
    // The implicit arguments are passed explicitly, together with the context bound's
    // EthAddress.Source, so the caller's factory, poller, scheduler and execution context reach
    // buildLoadBalanced unchanged.
    this.buildLoadBalanced[T](
      com.mchange.sc.v2.net.LoadBalancer.Single( jsonRpcUrl ),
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
    )( implicitly[EthAddress.Source[T]], efactory, poller, scheduler, econtext )
  }

  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer           : com.mchange.sc.v2.net.LoadBalancer,
    contractAddress        : T,
    chainId                : Option[EthChainId]         = stub.Context.Default.ChainId,
    gasPriceTweak          : stub.MarkupOrOverride      = stub.Context.Default.GasPriceTweak,
    gasLimitTweak          : stub.MarkupOrOverride      = stub.Context.Default.GasLimitTweak,
    pollPeriod             : Duration                   = stub.Context.Default.PollPeriod,
    pollTimeout            : Duration                   = stub.Context.Default.PollTimeout,
    httpTimeout            : Duration                   = stub.Context.Default.HttpTimeout,
    transactionApprover    : stub.TransactionApprover   = stub.Context.Default.TransactionApprover,
    transactionLogger      : stub.TransactionLogger     = stub.Context.Default.TransactionLogger,
    eventConfirmations     : Int                        = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit       = stub.Context.Default.OnTransactionSubmitted
  )(implicit
      efactory   : Exchanger.Factory         = Exchanger.Factory.Default,
      poller     : Poller                    = Poller.Default,
      scheduler  : Scheduler                 = Scheduler.Default,
      econtext   : ExecutionContext          = ExecutionContext.global
  ) : MigratableLegacyRegistrar = {
    // Declared implicit but also passed explicitly below; any parameter left out takes its value
    // from stub.Context.Default.
    implicit val scontext = {
      stub.Context.fromLoadBalancer(
        loadBalancer          = loadBalancer,
        chainId               = chainId,
        gasPriceTweak         = gasPriceTweak,
        gasLimitTweak         = gasLimitTweak,
        pollPeriod            = pollPeriod,
        pollTimeout           = pollTimeout,
        httpTimeout           = httpTimeout,
        transactionApprover   = transactionApprover,
        transactionLogger     = transactionLogger,
        eventConfirmations    = eventConfirmations,
        onTransactionSubmitted= onTransactionSubmitted
      )( efactory, poller, scheduler, econtext )
    }
    new MigratableLegacyRegistrar( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
final class MigratableLegacyRegistrar( val contractAddress : EthAddress )( implicit scontext : stub.Context ) {
  import MigratableLegacyRegistrarUtilities._

  /**
   * These vals are read once at construction from scontext and keep those values for the life of
   * the instance.
   */
  val chainId               = scontext.icontext.chainId
  val gasPriceTweak         = scontext.icontext.gasPriceTweak
  val gasLimitTweak         = scontext.icontext.gasLimitTweak
  val pollPeriod            = scontext.icontext.pollPeriod
  val pollTimeout           = scontext.icontext.pollTimeout
  val httpTimeout           = scontext.icontext.httpTimeout
  val transactionApprover   = scontext.icontext.transactionApprover
  val transactionLogger     = scontext.icontext.transactionLogger
  val eventConfirmations    = scontext.eventConfirmations
  val onTransactionSubmitted= scontext.onTransactionSubmitted

  def address = this.contractAddress

  /**
   * Marked implicit so the jsonrpc.Invoker and stub.TransactionInfo calls inside transaction can
   * find the factory, poller, execution context, scheduler and invocation context.
   */
  implicit val efactory      = scontext.icontext.efactory
  implicit val poller        = scontext.icontext.poller
  implicit val econtext      = scontext.icontext.econtext
  implicit val scheduler     = scontext.scheduler
  implicit val icontext      = scontext.icontext

  object transaction {

    /**
     * Sends no ether and encodes _hash as the only bytes32 argument of
     * Function_transferRegistrars_bytes32; the .get throws if ABI encoding fails, before anything
     * is sent.
     */
    def transferRegistrars( _hash : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment  = stub.Payment.None

      val fcn      = Function_transferRegistrars_bytes32
      val reps     = immutable.Seq( _hash )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // The signer comes from the implicit sender, and the nonce is passed as an Option, carrying
      // an explicit value or none.
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      // asynchronously send notifications of the submitted transaction, no need to wait on work after the callback
      futHash.onComplete( onTransactionSubmitted )

      // Turns the future hash into an async TransactionInfo that pairs the hash with a future of
      // its receipt; if sending fails, this future fails too.
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) )
        }
      }

      // Blocks the calling thread with no time limit until the hash is known, rethrowing any send
      // failure, then calls await on the async info to get the returned stub.TransactionInfo.
      concurrent.Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Overload that uses stub.Nonce.Auto in place of an explicit nonce.
     */
    def transferRegistrars( _hash : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      transferRegistrars( _hash, stub.Nonce.Auto )( sender )
    }
  }

  object constant {
  }

  /**
   * view and txn are alternative names for the constant and transaction objects.
   */
  val view = constant
  val txn  = transaction
}
