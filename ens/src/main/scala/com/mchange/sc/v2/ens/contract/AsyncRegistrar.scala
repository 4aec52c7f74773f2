/*
 * Wraps one contract address with asynchronous methods that ABI-encode calls to its functions and
 * send them over JSON-RPC, and also publishes the contract's decoded events as a Reactive Streams
 * publisher. The companion turns a URL or a LoadBalancer plus optional settings into a
 * StubContext, and the class reads every setting and implicit it needs from that one context.
 * Methods under transaction (also reachable as txn) sign and submit calls and return a future
 * TransactionInfo.Async, while methods under constant (also view) run calls without a transaction
 * and decode the returned bytes into sol types. Events pass through a lazily built chain of
 * processors that is wired on the first subscribe and shared by all later subscribers.
 */
package com.mchange.sc.v2.ens.contract

import scala.collection.immutable.Seq
import scala.concurrent.{ExecutionContext,Future}
import scala.concurrent.duration.Duration
import scala.util.Try

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthChainId, EthHash, ethabi, jsonrpc, stub}
import jsonrpc.{Client, Invoker => JsonrpcInvoker}
import stub.{Context => StubContext, MarkupOrOverride, Nonce, Payment, Sender, TransactionApprover, TransactionInfo, TransactionLogger, Utilities, sol}

import com.mchange.sc.v1.consuela.ethereum.rxblocks.StubEventProcessor
import RegistrarUtilities._

import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}

import com.mchange.sc.v2.concurrent.{Poller, Scheduler}

import org.reactivestreams.{Publisher, Subscriber}

/**
 * Factory methods; every path ends in the class constructor with an EthAddress and a StubContext.
 */
object AsyncRegistrar {
  /**
   * Re-exports the event companion so callers reach Event and its members through AsyncRegistrar
   * without importing RegistrarUtilities.
   */
  val Event = RegistrarUtilities.Event

  /**
   * Type alias paired with the value above, so AsyncRegistrar.Event also works in type positions
   * such as Subscriber[AsyncRegistrar.Event].
   */
  type Event = RegistrarUtilities.Event

  /**
   * Relies on a StubContext already in implicit scope, so no network settings are assembled here;
   * the EthAddress.Source instance converts whatever address form U is into an EthAddress before
   * construction.
   */
  def apply[ U : EthAddress.Source ]( contractAddress : U )( implicit scontext : StubContext ) : AsyncRegistrar = {
    new AsyncRegistrar( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Shortcut for a single JSON-RPC endpoint: each parameter defaults to the matching
   * StubContext.Default value, and the endpoint is wrapped in LoadBalancer.Single so that
   * buildLoadBalanced stays the one place where a context is assembled.
   */
  def build[ T : EthAddress.Source, U : URLSource ](
    jsonRpcUrl               : U,
    contractAddress          : T,
    chainId                  : Option[EthChainId]                         = StubContext.Default.ChainId,
    gasPriceTweak            : MarkupOrOverride                           = StubContext.Default.GasPriceTweak,
    gasLimitTweak            : MarkupOrOverride                           = StubContext.Default.GasLimitTweak,
    pollPeriod               : Duration                                   = StubContext.Default.PollPeriod,
    pollTimeout              : Duration                                   = StubContext.Default.PollTimeout,
    httpTimeout              : Duration                                   = StubContext.Default.HttpTimeout,
    transactionApprover      : TransactionApprover                        = StubContext.Default.TransactionApprover,
    transactionLogger        : TransactionLogger                          = StubContext.Default.TransactionLogger,
    eventConfirmations       : Int                                        = StubContext.Default.EventConfirmations,
    onTransactionSubmitted   : Function1[Try[EthHash],Unit]               = StubContext.Default.OnTransactionSubmitted
  )( implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : AsyncRegistrar = {
    // The implicit argument list is supplied explicitly, with the evidence for T's context bound
    // first, matching where buildLoadBalanced expects it; if either signature gains or reorders
    // implicits, this list must change with it.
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
    )( implicitly[EthAddress.Source[T]], efactory, poller, scheduler, econtext )
  }

  /**
   * Builds the StubContext from a LoadBalancer so calls can be spread over several endpoints; the
   * Exchanger factory, Poller, Scheduler and ExecutionContext fall back to library defaults and
   * the global pool when none are in implicit scope.
   */
  def buildLoadBalanced[ T : EthAddress.Source](
    loadBalancer             : LoadBalancer,
    contractAddress          : T,
    chainId                  : Option[EthChainId]                         = StubContext.Default.ChainId,
    gasPriceTweak            : MarkupOrOverride                           = StubContext.Default.GasPriceTweak,
    gasLimitTweak            : MarkupOrOverride                           = StubContext.Default.GasLimitTweak,
    pollPeriod               : Duration                                   = StubContext.Default.PollPeriod,
    pollTimeout              : Duration                                   = StubContext.Default.PollTimeout,
    httpTimeout              : Duration                                   = StubContext.Default.HttpTimeout,
    transactionApprover      : TransactionApprover                        = StubContext.Default.TransactionApprover,
    transactionLogger        : TransactionLogger                          = StubContext.Default.TransactionLogger,
    eventConfirmations       : Int                                        = StubContext.Default.EventConfirmations,
    onTransactionSubmitted   : Function1[Try[EthHash],Unit]               = StubContext.Default.OnTransactionSubmitted
  )( implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : AsyncRegistrar = {
    // All settings land in this one context; the class reads them back from scontext and
    // scontext.icontext, so a value passed here reaches the registrar only through that context.
    val scontext = StubContext.fromLoadBalancer(
      loadBalancer,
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
    )( efactory, poller, scheduler, econtext )
    // Same address conversion as apply, with the freshly built context passed explicitly instead
    // of being found implicitly.
    new AsyncRegistrar( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Besides the call methods it is a Publisher of decoded contract events; the address is fixed at
 * construction and every call and the event filter target it.
 */
final class AsyncRegistrar( val contractAddress : EthAddress )( implicit scontext : StubContext ) extends Publisher[AsyncRegistrar.Event] {
  import AsyncRegistrar._

  /**
   * These settings are read once, at construction, and exposed as read-only values; the invoker
   * itself takes them from icontext, so these fields are for inspection except where the code
   * below reads them directly.
   */
  val chainId                : Option[EthChainId]           = scontext.icontext.chainId
  val gasPriceTweak          : MarkupOrOverride             = scontext.icontext.gasPriceTweak
  val gasLimitTweak          : MarkupOrOverride             = scontext.icontext.gasLimitTweak
  val pollPeriod             : Duration                     = scontext.icontext.pollPeriod
  val pollTimeout            : Duration                     = scontext.icontext.pollTimeout
  val httpTimeout            : Duration                     = scontext.icontext.httpTimeout
  val transactionApprover    : TransactionApprover          = scontext.icontext.transactionApprover
  val transactionLogger      : TransactionLogger            = scontext.icontext.transactionLogger
  /**
   * Passed to the confirmed-log publisher when the event pipeline is built, so it takes effect on
   * the first subscribe.
   */
  val eventConfirmations     : Int                          = scontext.eventConfirmations
  /**
   * Called by every transaction method with the outcome of submission, either the hash or the
   * failure, before any receipt exists.
   */
  val onTransactionSubmitted : Function1[Try[EthHash],Unit] = scontext.onTransactionSubmitted

  def address : EthAddress = contractAddress

  /**
   * Declared implicit so that JsonrpcInvoker calls and the event publisher in this class pick them
   * up without explicit arguments; all come from the one StubContext, so calls and events share
   * its ExecutionContext, Poller and Scheduler.
   */
  implicit val efactory  : Exchanger.Factory       = scontext.icontext.efactory
  implicit val poller    : Poller                  = scontext.icontext.poller
  implicit val econtext  : ExecutionContext        = scontext.icontext.econtext
  implicit val scheduler : Scheduler               = scontext.scheduler
  /**
   * The invoker context, also the source of the load balancer that the event pipeline draws its
   * URL from.
   */
  implicit val icontext  : JsonrpcInvoker.Context  = scontext.icontext

  /**
   * Methods that sign and submit a transaction; each has a form taking an explicit Nonce and a
   * form that delegates with Nonce.Auto. Each attaches no payment and returns as soon as the hash
   * is known, with the receipt still pending inside the result.
   */
  object transaction {
    /**
     * Takes no arguments, so the encoder gets an empty list. Although the function only names a
     * value, this form mines a transaction: the result carries a hash and a pending receipt, not
     * the value, which constant.transferPeriodEnds returns instead.
     */
    def transferPeriodEnds( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      // Payment.None attaches no ether; its amountInWei is what sendMessage receives as the value.
      val payment = Payment.None
      // The ABI function from RegistrarUtilities decides the selector and parameter types; the
      // reps must match its parameters in count and order.
      val fcn   = Function_transferPeriodEnds
      val reps  = Nil
      // Encoding runs outside any Future, so if the reps do not fit fcn, .get throws from this
      // method call itself rather than producing a failed Future.
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // findSigner picks the signing key from the implicit Sender.Signing, and nonce.toOption
      // hands the invoker either a fixed nonce or none.
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      // Registered after the send has started; Scala still runs the callback if the future is
      // already complete. It also sees failures, and it is not part of the returned chain, so an
      // exception thrown inside it does not change the result.
      futHash.onComplete( onTransactionSubmitted )

      // A single-generator for-comprehension is a map: a failed send fails this future with the
      // same error, and a successful one wraps the hash.
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          // The receipt future is created only once the hash exists and is handed to
          // TransactionInfo.Async still unresolved, so the caller chooses whether to wait for
          // mining.
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def transferPeriodEnds()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = transferPeriodEnds( Nonce.Auto )( sender )

    /**
     * One address argument, passed as is because sol.Address needs no widening before encoding.
     */
    def transferOwnership( newOwner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_transferOwnership_address
      val reps  = Seq( newOwner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def transferOwnership( newOwner : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = transferOwnership( newOwner, Nonce.Auto )( sender )

    /**
     * The tokenId is widened and turned into a BigInt so the encoder sees a plain integer for the
     * uint256 slot; for tokenId 7 the reps are Seq(from, to, BigInt(7)).
     */
    def transferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_transferFrom_address_address_uint256
      val reps  = Seq( from, to, Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def transferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = transferFrom( from, to, tokenId, Nonce.Auto )( sender )

    /**
     * The Bytes4 is widened to its underlying byte form before encoding. Sent as a transaction, so
     * the Boolean the function yields is not decoded here; constant.supportsInterface returns it.
     */
    def supportsInterface( interfaceID : sol.Bytes4, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_supportsInterface_bytes4
      val reps  = Seq( interfaceID.widen )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = supportsInterface( interfaceID, Nonce.Auto )( sender )

    /**
     * Same shape as transferOwnership, one unwidened address, but bound to
     * Function_setResolver_address.
     */
    def setResolver( resolver : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_setResolver_address
      val reps  = Seq( resolver )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def setResolver( resolver : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = setResolver( resolver, Nonce.Auto )( sender )

    /**
     * The sol.Bool goes in directly after the address; the order to, approved follows the
     * address_bool suffix of the function.
     */
    def setApprovalForAll( to : sol.Address, approved : sol.Bool, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_setApprovalForAll_address_bool
      val reps  = Seq( to, approved )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def setApprovalForAll( to : sol.Address, approved : sol.Bool )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = setApprovalForAll( to, approved, Nonce.Auto )( sender )

    /**
     * Overload carrying _data: the bytes variant of the ABI function is chosen, so _data is
     * encoded as the fourth, dynamic parameter after the three fixed ones.
     */
    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, _data : sol.Bytes, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_safeTransferFrom_address_address_uint256_bytes
      // Order is from, to, tokenId as BigInt, then _data unchanged.
      val reps  = Seq( from, to, Utilities.anyIntegralToBigInt( tokenId.widen ), _data )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, _data : sol.Bytes )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = safeTransferFrom( from, to, tokenId, _data, Nonce.Auto )( sender )

    /**
     * Overload without data: it binds the three-parameter ABI function, whose selector differs
     * from the bytes variant, so the two overloads reach different contract functions.
     */
    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_safeTransferFrom_address_address_uint256
      val reps  = Seq( from, to, Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = safeTransferFrom( from, to, tokenId, Nonce.Auto )( sender )

    /**
     * No arguments; the call data carries only what the parameterless ABI function yields.
     */
    def renounceOwnership( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_renounceOwnership
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def renounceOwnership()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = renounceOwnership( Nonce.Auto )( sender )

    /**
     * Both uint256 arguments are converted to BigInt in the order id then duration; id 42 and
     * duration 100 become Seq(BigInt(42), BigInt(100)).
     */
    def renew( id : sol.UInt256, duration : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_renew_uint256_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ), Utilities.anyIntegralToBigInt( duration.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def renew( id : sol.UInt256, duration : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = renew( id, duration, Nonce.Auto )( sender )

    /**
     * Single address argument, bound to Function_removeController_address.
     */
    def removeController( controller : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_removeController_address
      val reps  = Seq( controller )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def removeController( controller : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = removeController( controller, Nonce.Auto )( sender )

    /**
     * Mixed types: id and duration are converted to BigInt while owner sits between them
     * unchanged, matching the uint256, address, uint256 order of the function.
     */
    def register( id : sol.UInt256, owner : sol.Address, duration : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_register_uint256_address_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ), owner, Utilities.anyIntegralToBigInt( duration.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def register( id : sol.UInt256, owner : sol.Address, duration : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = register( id, owner, duration, Nonce.Auto )( sender )

    /**
     * id converted to BigInt first, then owner as given.
     */
    def reclaim( id : sol.UInt256, owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_reclaim_uint256_address
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ), owner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def reclaim( id : sol.UInt256, owner : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = reclaim( id, owner, Nonce.Auto )( sender )

    /**
     * A getter sent as a transaction; the address it yields is not decoded here, while
     * constant.previousRegistrar returns it.
     */
    def previousRegistrar( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_previousRegistrar
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def previousRegistrar()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = previousRegistrar( Nonce.Auto )( sender )

    /**
     * tokenId converted to BigInt; the owning address is only readable through constant.ownerOf.
     */
    def ownerOf( tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_ownerOf_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def ownerOf( tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = ownerOf( tokenId, Nonce.Auto )( sender )

    /**
     * No arguments; this form costs a transaction and does not return the owner address.
     */
    def owner( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_owner
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def owner()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = owner( Nonce.Auto )( sender )

    /**
     * id converted to BigInt; the expiry value is not decoded from a transaction, so
     * constant.nameExpires is the form that returns it.
     */
    def nameExpires( id : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_nameExpires_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def nameExpires( id : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = nameExpires( id, Nonce.Auto )( sender )

    /**
     * No arguments; the Boolean answer is only obtained through constant.isOwner.
     */
    def isOwner( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_isOwner
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def isOwner()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = isOwner( Nonce.Auto )( sender )

    /**
     * Two addresses, owner then operator, matching the address_address suffix; neither is widened.
     */
    def isApprovedForAll( owner : sol.Address, operator : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_isApprovedForAll_address_address
      val reps  = Seq( owner, operator )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def isApprovedForAll( owner : sol.Address, operator : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = isApprovedForAll( owner, operator, Nonce.Auto )( sender )

    /**
     * tokenId converted to BigInt as in the other uint256 arguments.
     */
    def getApproved( tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_getApproved_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def getApproved( tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = getApproved( tokenId, Nonce.Auto )( sender )

    /**
     * No arguments; the address result is available only through constant.ens.
     */
    def ens( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_ens
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def ens()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = ens( Nonce.Auto )( sender )

    /**
     * arg1 is the single address key; the Boolean result comes back only through
     * constant.controllers.
     */
    def controllers( arg1 : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_controllers_address
      val reps  = Seq( arg1 )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def controllers( arg1 : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = controllers( arg1, Nonce.Auto )( sender )

    /**
     * No arguments; the bytes32 result is decoded only by constant.baseNode.
     */
    def baseNode( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_baseNode
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def baseNode()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = baseNode( Nonce.Auto )( sender )

    /**
     * One address argument; the uint256 count is returned only by constant.balanceOf.
     */
    def balanceOf( owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_balanceOf_address
      val reps  = Seq( owner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def balanceOf( owner : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = balanceOf( owner, Nonce.Auto )( sender )

    /**
     * id converted to BigInt; the Boolean answer is decoded only by constant.available.
     */
    def available( id : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_available_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def available( id : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = available( id, Nonce.Auto )( sender )

    /**
     * to passes unchanged, then tokenId as BigInt, matching address_uint256.
     */
    def approve( to : sol.Address, tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_approve_address_uint256
      val reps  = Seq( to, Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def approve( to : sol.Address, tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = approve( to, tokenId, Nonce.Auto )( sender )

    /**
     * Counterpart to removeController, sending one address to Function_addController_address.
     */
    def addController( controller : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_addController_address
      val reps  = Seq( controller )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def addController( controller : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = addController( controller, Nonce.Auto )( sender )

    /**
     * Three mixed parameters: label widened from Bytes32, deed as an address, arg3 converted to
     * BigInt, in that order.
     */
    def acceptRegistrarTransfer( label : sol.Bytes32, deed : sol.Address, arg3 : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_acceptRegistrarTransfer_bytes32_address_uint256
      val reps  = Seq( label.widen, deed, Utilities.anyIntegralToBigInt( arg3.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def acceptRegistrarTransfer( label : sol.Bytes32, deed : sol.Address, arg3 : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = acceptRegistrarTransfer( label, deed, arg3, Nonce.Auto )( sender )

    /**
     * No arguments; the period value is only returned by constant.MIGRATION_LOCK_PERIOD.
     */
    def MIGRATION_LOCK_PERIOD( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_MIGRATION_LOCK_PERIOD
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def MIGRATION_LOCK_PERIOD()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = MIGRATION_LOCK_PERIOD( Nonce.Auto )( sender )

    /**
     * No arguments; constant.GRACE_PERIOD is the form that decodes the value.
     */
    def GRACE_PERIOD( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None
      val fcn   = Function_GRACE_PERIOD
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = JsonrpcInvoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )

      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        }
        yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, JsonrpcInvoker.futureTransactionReceipt( hash ) )
        }
      }

      futTransactionInfoAsync
    }

    // overloads + delegates

    def GRACE_PERIOD()( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = GRACE_PERIOD( Nonce.Auto )( sender )
  }
  /**
   * Read-only calls: each takes a plain Sender that need not sign, and turns the returned bytes
   * into the declared sol type in three mapped stages: decode against the same ABI function,
   * extract plain values, convert the first value.
   */
  object constant {
    /**
     * Encodes exactly as the transaction form but returns the decoded uint256 rather than a
     * transaction record.
     */
    def transferPeriodEnds()( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None
      val fcn   = Function_transferPeriodEnds
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // JsonrpcInvoker.constant sends no signed transaction; sender.address is passed as the
      // caller's address, and a transport failure fails this future.
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          // Decoding uses the same fcn that produced the call data, so its output parameters
          // define the shape; the result is a failable value not yet checked.
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          // Calling .get inside the map means a decode failure fails the future instead of
          // throwing to the caller; _.value strips each decoded entry down to its plain value.
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          // head takes the first return value, so an empty decode fails the future with
          // NoSuchElementException; the integral value is normalised through anyIntegralToBigInt
          // before being wrapped in sol.UInt256.
          sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
        }
      }
      // Fails on any stage above: transport, decoding, empty result or conversion.
      futOut
    }

    /**
     * Widens the Bytes4 as the transaction form does and returns the decoded Boolean.
     */
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None
      val fcn   = Function_supportsInterface_bytes4
      val reps  = Seq( interfaceID.widen )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          // The first value is cast to Boolean, which is what sol.Bool resolves to here; a value
          // of another type fails the future with ClassCastException.
          decodedReps.head.asInstanceOf[Boolean]
        }
      }
      futOut
    }

    /**
     * No arguments; returns the first decoded value as an address.
     */
    def previousRegistrar()( implicit sender : Sender ) : Future[sol.Address] = {
      val payment = Payment.None
      val fcn   = Function_previousRegistrar
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          // Cast rather than converted, so the decoder must already yield a sol.Address; otherwise
          // the future fails with ClassCastException.
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      futOut
    }

    /**
     * tokenId converted to BigInt for encoding; the decoded address is cast and returned.
     */
    def ownerOf( tokenId : sol.UInt256 )( implicit sender : Sender ) : Future[sol.Address] = {
      val payment = Payment.None
      val fcn   = Function_ownerOf_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      futOut
    }

    /**
     * No arguments; same address cast as previousRegistrar, bound to Function_owner.
     */
    def owner()( implicit sender : Sender ) : Future[sol.Address] = {
      val payment = Payment.None
      val fcn   = Function_owner
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      futOut
    }

    /**
     * Converts id for encoding and the result back through anyIntegralToBigInt, so both directions
     * pass through BigInt.
     */
    def nameExpires( id : sol.UInt256 )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None
      val fcn   = Function_nameExpires_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
        }
      }
      futOut
    }

    /**
     * No arguments; the call goes from sender.address, and the decoded first value is cast to
     * Boolean.
     */
    def isOwner()( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None
      val fcn   = Function_isOwner
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[Boolean]
        }
      }
      futOut
    }

    /**
     * owner then operator encoded unchanged; the single Boolean result is cast.
     */
    def isApprovedForAll( owner : sol.Address, operator : sol.Address )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None
      val fcn   = Function_isApprovedForAll_address_address
      val reps  = Seq( owner, operator )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[Boolean]
        }
      }
      futOut
    }

    /**
     * tokenId as BigInt in, address out via a cast.
     */
    def getApproved( tokenId : sol.UInt256 )( implicit sender : Sender ) : Future[sol.Address] = {
      val payment = Payment.None
      val fcn   = Function_getApproved_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( tokenId.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      futOut
    }

    /**
     * No arguments; returns the decoded address.
     */
    def ens()( implicit sender : Sender ) : Future[sol.Address] = {
      val payment = Payment.None
      val fcn   = Function_ens
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      futOut
    }

    /**
     * Takes one address and returns a Boolean, so it reads the per-address flag that addController
     * and removeController submit changes to.
     */
    def controllers( arg1 : sol.Address )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None
      val fcn   = Function_controllers_address
      val reps  = Seq( arg1 )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[Boolean]
        }
      }
      futOut
    }

    /**
     * No arguments; the bytes32 result needs rebuilding instead of a direct cast.
     */
    def baseNode()( implicit sender : Sender ) : Future[sol.Bytes32] = {
      val payment = Payment.None
      val fcn   = Function_baseNode
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          // The cast to Seq[Byte] checks only that the value is a Seq, since the element type is
          // erased; the bytes are then wrapped by sol.Bytes32.
          sol.Bytes32( decodedReps.head.asInstanceOf[Seq[Byte]] )
        }
      }
      futOut
    }

    /**
     * Address in, uint256 out, normalised through BigInt the same way as nameExpires.
     */
    def balanceOf( owner : sol.Address )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None
      val fcn   = Function_balanceOf_address
      val reps  = Seq( owner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
        }
      }
      futOut
    }

    /**
     * id converted to BigInt; the decoded Boolean is cast and returned.
     */
    def available( id : sol.UInt256 )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None
      val fcn   = Function_available_uint256
      val reps  = Seq( Utilities.anyIntegralToBigInt( id.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          decodedReps.head.asInstanceOf[Boolean]
        }
      }
      futOut
    }

    /**
     * No arguments; the uint256 comes back through the same BigInt normalisation.
     */
    def MIGRATION_LOCK_PERIOD()( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None
      val fcn   = Function_MIGRATION_LOCK_PERIOD
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
        }
      }
      futOut
    }

    /**
     * Same path as MIGRATION_LOCK_PERIOD but bound to Function_GRACE_PERIOD.
     */
    def GRACE_PERIOD()( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None
      val fcn   = Function_GRACE_PERIOD
      val reps  = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = JsonrpcInvoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )

      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        }
        yield {
          ethabi.decodeReturnValuesForFunction( bytes, fcn )
        }
      }

      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        }
        yield {
          failable.get.map( _.value ).toVector
        }
      }

      val futOut = {
        for {
          decodedReps <- futDecodedReps
        }
        yield {
          sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
        }
      }
      futOut
    }
  }

  // confirmed contract logs -> decoded stub events -> registrar events
  private lazy val eventProcessor : Event.Processor = {
    // Runs only on first access because the val is lazy; it takes one URL from the load balancer
    // at that moment and keeps it for the life of the pipeline. The filter limits logs to this
    // contract's address, and eventConfirmations is passed as the confirmation count.
    val eventsPublisher = new com.mchange.sc.v1.consuela.ethereum.rxblocks.ConfirmedLogPublisher(
      icontext.loadBalancer.nextURL.toExternalForm,
      Client.Log.Filter.Query( addresses = List( contractAddress ) ),
      eventConfirmations
    )( efactory, scheduler, econtext )

    // Decodes raw logs against ContractAbi into stub-level events.
    val baseProcessor = new StubEventProcessor( ContractAbi )
    // Converts those stub events into this registrar's Event values; it is the only stage outside
    // subscribers attach to.
    val finalProcessor = new Event.Processor

    // The stages are wired inside the initializer, so the chain is complete before any outside
    // subscriber reaches finalProcessor.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )

    finalProcessor
  }

  /**
   * Every subscriber attaches to the one shared final processor; the first call is what builds and
   * wires the pipeline.
   */
  def subscribe( subscriber : Subscriber[_ >: Event] ) : Unit = eventProcessor.subscribe( subscriber )

  /**
   * view and txn are aliases of the same objects, not separate instances.
   */
  val view = constant
  val txn = transaction
}
