/*
 * Wraps a reverse-registrar contract at a fixed address so its ABI functions can be called
 * asynchronously over JSON-RPC. The companion object builds a Context from a URL or load balancer
 * plus tuning settings, then builds the wrapper around it. The class reads that Context once into
 * fields and implicits that every call relies on. Under transaction, each method encodes its
 * arguments, signs and sends a message, reports the submission to onTransactionSubmitted and
 * returns a future of TransactionInfo.Async. Under constant, each method sends a read-only call,
 * decodes the returned bytes and converts the first value to a Scala type; view and txn are
 * aliases for the two groups.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela.ethereum.{jsonrpc, ethabi, EthAddress, EthChainId, EthHash}
import com.mchange.sc.v1.consuela.ethereum.stub
import stub.sol

import scala.concurrent.{ExecutionContext,Future}
import scala.concurrent.duration.Duration

import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}
import com.mchange.sc.v2.concurrent.{Poller,Scheduler}

import stub.{Context, MarkupOrOverride, Nonce, Payment, Sender, TransactionApprover, TransactionInfo, TransactionLogger}

import scala.util.Try

object AsyncReverseRegistrar {

  /**
   * Uses a Context already in implicit scope and converts whatever address form U is into an
   * EthAddress through its EthAddress.Source instance.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : Context ) : AsyncReverseRegistrar = {
    new AsyncReverseRegistrar( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Wraps the single URL in LoadBalancer.Single and delegates to buildLoadBalanced, so
   * one-endpoint and multi-endpoint setups build the Context the same way; every setting defaults
   * to Context.Default.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl            : U,
    contractAddress       : T,
    chainId               : Option[EthChainId]              = Context.Default.ChainId,
    gasPriceTweak         : MarkupOrOverride                = Context.Default.GasPriceTweak,
    gasLimitTweak         : MarkupOrOverride                = Context.Default.GasLimitTweak,
    pollPeriod            : Duration                        = Context.Default.PollPeriod,
    pollTimeout           : Duration                        = Context.Default.PollTimeout,
    httpTimeout           : Duration                        = Context.Default.HttpTimeout,
    transactionApprover   : TransactionApprover             = Context.Default.TransactionApprover,
    transactionLogger     : TransactionLogger               = Context.Default.TransactionLogger,
    eventConfirmations    : Int                             = Context.Default.EventConfirmations,
    onTransactionSubmitted: Try[EthHash] => Unit            = Context.Default.OnTransactionSubmitted
  )( implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ): AsyncReverseRegistrar = {
    // The settings are forwarded by position, so their order here must match the parameter list of
    // buildLoadBalanced.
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
    )
  }

  /**
   * Builds the Context from the load balancer and settings, then the wrapper; the implicit
   * executors, poller, scheduler and exchanger factory fall back to library defaults when the
   * caller has none in scope.
   */
  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer          : LoadBalancer,
    contractAddress       : T,
    chainId               : Option[EthChainId]              = Context.Default.ChainId,
    gasPriceTweak         : MarkupOrOverride                = Context.Default.GasPriceTweak,
    gasLimitTweak         : MarkupOrOverride                = Context.Default.GasLimitTweak,
    pollPeriod            : Duration                        = Context.Default.PollPeriod,
    pollTimeout           : Duration                        = Context.Default.PollTimeout,
    httpTimeout           : Duration                        = Context.Default.HttpTimeout,
    transactionApprover   : TransactionApprover             = Context.Default.TransactionApprover,
    transactionLogger     : TransactionLogger               = Context.Default.TransactionLogger,
    eventConfirmations    : Int                             = Context.Default.EventConfirmations,
    onTransactionSubmitted: Try[EthHash] => Unit            = Context.Default.OnTransactionSubmitted
  )( implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ): AsyncReverseRegistrar = {
    // efactory, poller, scheduler and econtext are passed explicitly to the context.
    val scontext = Context.fromLoadBalancer( loadBalancer, chainId, gasPriceTweak, gasLimitTweak, pollPeriod, pollTimeout, httpTimeout, transactionApprover, transactionLogger, eventConfirmations, onTransactionSubmitted )( efactory, poller, scheduler, econtext )
    // The contract address is converted once here; the wrapper keeps only the resulting
    // EthAddress.
    new AsyncReverseRegistrar( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }

}
/**
 * All settings are read from scontext once at construction, so later changes to the Context's
 * sources are not seen by an existing wrapper.
 */
final class AsyncReverseRegistrar( val contractAddress : EthAddress )( implicit scontext : Context ) {

  /**
   * Most settings come from the invoker context inside scontext; eventConfirmations and
   * onTransactionSubmitted come from scontext itself.
   */
  val chainId                : Option[EthChainId]   = scontext.icontext.chainId
  val gasPriceTweak          : MarkupOrOverride     = scontext.icontext.gasPriceTweak
  val gasLimitTweak          : MarkupOrOverride     = scontext.icontext.gasLimitTweak
  val pollPeriod             : Duration             = scontext.icontext.pollPeriod
  val pollTimeout            : Duration             = scontext.icontext.pollTimeout
  val httpTimeout            : Duration             = scontext.icontext.httpTimeout
  val transactionApprover    : TransactionApprover  = scontext.icontext.transactionApprover
  val transactionLogger      : TransactionLogger    = scontext.icontext.transactionLogger
  val eventConfirmations     : Int                  = scontext.eventConfirmations
  val onTransactionSubmitted : Try[EthHash] => Unit = scontext.onTransactionSubmitted

  def address = this.contractAddress

  /**
   * These implicits put the exchanger factory, poller, execution context, scheduler and invoker
   * context in scope for the jsonrpc.Invoker calls and Future combinators in the method bodies
   * below.
   */
  implicit val efactory  : Exchanger.Factory       = scontext.icontext.efactory
  implicit val poller    : Poller                  = scontext.icontext.poller
  implicit val econtext  : ExecutionContext        = scontext.icontext.econtext
  implicit val scheduler : Scheduler               = scontext.scheduler
  implicit val icontext  : jsonrpc.Invoker.Context = scontext.icontext

  /**
   * Signing calls: each needs an implicit Sender.Signing and sends a real transaction, with a
   * variant taking an explicit Nonce and a shorter one using Nonce.Auto.
   */
  object transaction {
    import ReverseRegistrarUtilities._

    /**
     * Payment.None sends zero wei; with no arguments the call data holds only the function
     * selector. Encoding is unwrapped with get, so an encoding failure is thrown from the call
     * itself rather than returned as a failed future.
     */
    def rootNode( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment  = Payment.None
      val fcn      = Function_rootNode
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // nonce.toOption passes an explicit nonce, or an empty option that leaves the nonce to
      // sendMessage.
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      // The callback sees the Try of the hash, so it hears about both successful and failed
      // submissions; it runs apart from the future returned below.
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = { 
        for {
          hash <- futHash 
        } yield {
          // The returned future completes once the hash is known, not when the transaction is
          // mined; the receipt is wrapped in TransactionInfo.Async as its own future.
          TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) )
        }
      }
      futTransactionInfoAsync
    }
    /**
     * Same as rootNode with Nonce.Auto.
     */
    def rootNode()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = rootNode( Nonce.Auto )( sender )
    /**
     * Same flow as rootNode, with addr encoded as the single argument of the node function.
     */
    def node( addr : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment  = Payment.None
      val fcn      = Function_node_address
      val reps     = Seq( addr )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = { 
        for {
          hash <- futHash 
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) )
        }
      }
      futTransactionInfoAsync
    }
    def node( addr : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = node( addr, Nonce.Auto )( sender )
    /**
     * Same flow as rootNode, calling the ens function with no arguments.
     */
    def ens( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment  = Payment.None
      val fcn      = Function_ens
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = { 
        for {
          hash <- futHash 
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) )
        }
      }
      futTransactionInfoAsync
    }
    def ens()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = ens( Nonce.Auto )( sender )
    /**
     * Same flow as rootNode, with owner encoded as the single argument of claim.
     */
    def claim( owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment  = Payment.None
      val fcn      = Function_claim_address
      val reps     = Seq( owner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = { 
        for {
          hash <- futHash 
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) )
        }
      }
      futTransactionInfoAsync
    }
    def claim( owner : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = claim( owner, Nonce.Auto )( sender )
  }
  /**
   * Read-only calls: each needs only a Sender, whose address is used as the caller, so nothing is
   * signed and no transaction is created.
   */
  object constant {
    import ReverseRegistrarUtilities._

    def rootNode()( implicit sender : Sender ) : Future[sol.Bytes32] = {
      val payment  = Payment.None
      val fcn      = Function_rootNode
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // The result is the raw return bytes of the call, still ABI-encoded.
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          // Decoding yields a failable result rather than throwing, so it is unwrapped in the next
          // step.
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          failable.get.map( _.value ).toVector // throw an Exception if we could not decode
        }
      }
      // head takes the first decoded value; an empty result makes head throw, which fails the
      // returned future like any decoding error in the steps above.
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // use asInstanceOf because the jvm type of sol.Bytes32 is erased...
          sol.Bytes32( decodedReps.head.asInstanceOf[Seq[Byte]] ).widen
        }
      }
      futOut
    }
    /**
     * Same decoding path as rootNode, with addr encoded as the single argument of node.
     */
    def node( addr : sol.Address )( implicit sender : Sender ) : Future[sol.Bytes32] = {
      val payment  = Payment.None
      val fcn      = Function_node_address
      val reps     = Seq( addr )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          failable.get.map( _.value ).toVector // throw an Exception if we could not decode
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // use asInstanceOf because the jvm type of sol.Bytes32 is erased...
          sol.Bytes32( decodedReps.head.asInstanceOf[Seq[Byte]] ).widen
        }
      }
      futOut
    }
    /**
     * Same path as the other reads, but the first decoded value is returned as an address.
     */
    def ens()( implicit sender : Sender ) : Future[sol.Address] = {
      val payment  = Payment.None
      val fcn      = Function_ens
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          failable.get.map( _.value ).toVector // throw an Exception if we could not decode
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // The decoded value is cast straight to sol.Address; if the value has another type, the
          // cast throws and fails the future.
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      futOut
    }
  }

  /**
   * Aliases, so callers can write view.ens() or txn.claim(owner) instead of the longer object
   * names.
   */
  val view = constant
  val txn  = transaction
}
