/*
 * Provides a blocking client for one deployed contract, built either from an existing stub.Context
 * or from JSON-RPC endpoint settings. The companion object's factories all convert the address
 * through its EthAddress.Source instance before calling the constructor. Transaction methods
 * encode arguments against ABI function descriptions from RegistrarUtilities, send a signed
 * message, hand the submission result to a callback and wait for the receipt. Constant methods
 * encode the same way, call without a transaction, decode the returned bytes and cast the first
 * value to the declared result type. Every call shares the implicit exchanger factory, poller,
 * scheduler and execution context taken from the one context given at construction. Event delivery
 * uses a log publisher chain that is built on the first subscribe and shared by every later
 * subscriber.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthChainId, EthHash}
import com.mchange.sc.v1.consuela.ethereum.ethabi.{callDataForAbiFunctionFromEncoderRepresentations, decodeReturnValuesForFunction}
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Client, Invoker}
import com.mchange.sc.v1.consuela.ethereum.stub
import com.mchange.sc.v1.consuela.ethereum.stub.{Nonce, Sender, Payment, TransactionInfo}
import com.mchange.sc.v1.consuela.ethereum.stub.Utilities.anyIntegralToBigInt
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{ConfirmedLogPublisher,StubEventProcessor}
import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}
import com.mchange.sc.v2.jsonrpc.Exchanger
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.Duration
import scala.util.Try
import org.reactivestreams.{Publisher, Subscriber}

import scala.collection._

/**
 * Factories for Registrar. apply wraps a context the caller already has. build and
 * buildLoadBalanced create a new context from endpoint settings. Each path ends in the same
 * constructor call, with the address converted once through its EthAddress.Source instance.
 */
object Registrar {
  /**
   * Re-exported as a value so that Registrar.Event.Processor, used by the event pipeline below,
   * resolves through this companion.
   */
  val Event = RegistrarUtilities.Event
  /**
   * Re-exported as a type so that Publisher[Registrar.Event] and subscribers can name the event
   * type without importing RegistrarUtilities.
   */
  type Event = RegistrarUtilities.Event

  /**
   * Wraps an existing stub.Context. The address may be of any type with an EthAddress.Source
   * instance, and it is converted once, here.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : stub.Context ) : Registrar = new Registrar( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )

  /**
   * Shortcut for a single JSON-RPC endpoint. Every default comes from stub.Context.Default, as in
   * buildLoadBalanced, so leaving out an argument here gives the same value as leaving it out
   * there. A new parameter must be added to both methods and forwarded in the call below.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl           : U,
    contractAddress      : T,
    chainId              : Option[EthChainId]           = stub.Context.Default.ChainId,
    gasPriceTweak        : stub.MarkupOrOverride        = stub.Context.Default.GasPriceTweak,
    gasLimitTweak        : stub.MarkupOrOverride        = stub.Context.Default.GasLimitTweak,
    pollPeriod           : Duration                     = stub.Context.Default.PollPeriod,
    pollTimeout          : Duration                     = stub.Context.Default.PollTimeout,
    httpTimeout          : Duration                     = stub.Context.Default.HttpTimeout,
    transactionApprover  : stub.TransactionApprover     = stub.Context.Default.TransactionApprover,
    transactionLogger    : stub.TransactionLogger       = stub.Context.Default.TransactionLogger,
    eventConfirmations   : Int                          = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit       = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory      : Exchanger.Factory = Exchanger.Factory.Default,
    poller        : Poller            = Poller.Default,
    scheduler     : Scheduler         = Scheduler.Default,
    econtext      : ExecutionContext  = ExecutionContext.global
  ) : Registrar = {
    // The one URL becomes a one-element load balancer. Arguments are passed by position, so their
    // order must match the parameter list of buildLoadBalanced. The implicit factory, poller,
    // scheduler and execution context pass through implicitly.
    buildLoadBalanced(
      LoadBalancer.Single(jsonRpcUrl),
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
   * Builds one stub.Context from the balancer and the settings. Every transaction, call and event
   * subscription made through the returned Registrar uses that context.
   */
  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer         : LoadBalancer,
    contractAddress      : T,
    chainId              : Option[EthChainId]           = stub.Context.Default.ChainId,
    gasPriceTweak        : stub.MarkupOrOverride        = stub.Context.Default.GasPriceTweak,
    gasLimitTweak        : stub.MarkupOrOverride        = stub.Context.Default.GasLimitTweak,
    pollPeriod           : Duration                     = stub.Context.Default.PollPeriod,
    pollTimeout          : Duration                     = stub.Context.Default.PollTimeout,
    httpTimeout          : Duration                     = stub.Context.Default.HttpTimeout,
    transactionApprover  : stub.TransactionApprover     = stub.Context.Default.TransactionApprover,
    transactionLogger    : stub.TransactionLogger       = stub.Context.Default.TransactionLogger,
    eventConfirmations   : Int                          = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit       = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory      : Exchanger.Factory = Exchanger.Factory.Default,
    poller        : Poller            = Poller.Default,
    scheduler     : Scheduler         = Scheduler.Default,
    econtext      : ExecutionContext  = ExecutionContext.global
  ) : Registrar = {

    // Arguments are passed by position, so their order must match the parameter list of
    // stub.Context.fromLoadBalancer.
    val scontext = stub.Context.fromLoadBalancer(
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
    // Converts the address through its EthAddress.Source instance, the same way apply does.
    new Registrar( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Stub for one deployed contract at contractAddress. The transaction object submits signed
 * transactions and blocks until a receipt arrives. The constant object makes calls without a
 * transaction and decodes what they return. As a Publisher, the Registrar streams the contract's
 * confirmed log events.
 */
final class Registrar( val contractAddress : EthAddress )( implicit scontext : stub.Context ) extends Publisher[Registrar.Event] {

  /**
   * These settings are read from the context once, when the Registrar is built, and are fixed vals
   * from then on.
   */
  val chainId = scontext.icontext.chainId

  /**
   * Kept only as a public val. No method in this class reads gasPriceTweak or gasLimitTweak by
   * name, and transaction sending gets its settings through the implicit icontext declared further
   * down.
   */
  val gasPriceTweak = scontext.icontext.gasPriceTweak
  /**
   * Like gasPriceTweak, this is a copy of the context's setting for callers to inspect. Changing
   * it here is impossible because it is a val.
   */
  val gasLimitTweak = scontext.icontext.gasLimitTweak

  /**
   * Polling interval from the context. The receipt wait in the transaction methods goes through
   * Invoker and the implicit context, not through this val directly.
   */
  val pollPeriod   = scontext.icontext.pollPeriod
  /**
   * Upper bound for polling, as configured in the context. It is not passed anywhere explicitly in
   * this class.
   */
  val pollTimeout  = scontext.icontext.pollTimeout
  /**
   * HTTP timeout from the context. It is informational here, since requests pick up their settings
   * through the implicit icontext.
   */
  val httpTimeout  = scontext.icontext.httpTimeout

  /**
   * Approver from the context, exposed for callers. The transaction methods below do not reference
   * it by name.
   */
  val transactionApprover = scontext.icontext.transactionApprover
  /**
   * Logger from the context, exposed the same way as the approver above.
   */
  val transactionLogger   = scontext.icontext.transactionLogger

  /**
   * eventConfirmations and onTransactionSubmitted are read from scontext itself, not from icontext
   * like the settings above.
   */
  val eventConfirmations = scontext.eventConfirmations

  /**
   * Every transaction method registers this callback with onComplete on its hash future. It
   * therefore receives a Success with the hash, or a Failure when submission fails, and it runs on
   * econtext.
   */
  val onTransactionSubmitted = scontext.onTransactionSubmitted

  /**
   * Returns the same EthAddress given to the constructor. contractAddress is a val, so every call
   * yields the identical value.
   */
  def address = this.contractAddress

  /**
   * These are implicit so that the Invoker calls, the Future for-comprehensions and the onComplete
   * calls in the nested objects resolve them without explicit arguments. econtext in particular is
   * needed by every map, flatMap and onComplete on the futures below.
   */
  implicit val efactory  = scontext.icontext.efactory
  /**
   * Implicit poller from the context, available to the Invoker calls that wait on transaction
   * receipts.
   */
  implicit val poller    = scontext.icontext.poller
  /**
   * The execution context for every future transformation in the nested objects. Without it in
   * implicit scope, the for-comprehensions over futHash and futRetBytes would not compile.
   */
  implicit val econtext  = scontext.icontext.econtext
  /**
   * Taken from scontext itself rather than from icontext, unlike the three implicits above it.
   */
  implicit val scheduler = scontext.scheduler
  /**
   * Besides being implicit for the Invoker calls, icontext is read directly by eventProcessor,
   * which draws its single endpoint URL from icontext.loadBalancer.
   */
  implicit val icontext  = scontext.icontext

  /**
   * This lazy val is built on the first subscribe, so a Registrar that never gets a subscriber
   * never creates a log publisher. All later subscribers share this one pipeline.
   */
  private lazy val eventProcessor : Registrar.Event.Processor = {
    // The URL is taken from the load balancer once, when the pipeline is built. After that, events
    // for this instance come only from that endpoint. Only logs emitted by contractAddress are
    // queried, and they are released after eventConfirmations confirmations.
    val eventsPublisher = new ConfirmedLogPublisher(
      icontext.loadBalancer.nextURL().toExternalForm(),
      Client.Log.Filter.Query( addresses = contractAddress :: Nil ),
      eventConfirmations
    )
    // Raw logs are decoded against the contract ABI first. The final processor then turns them
    // into Registrar.Event values.
    val baseProcessor = new StubEventProcessor( RegistrarUtilities.ContractAbi )
    // Registrar.Event.Processor resolves through the Event value that the companion re-exports.
    // This stage receives whatever baseProcessor emits after ABI decoding.
    val finalProcessor = new Registrar.Event.Processor
    // The chain is wired as publisher, then base processor, then final processor. Only the final
    // processor is kept, and outside subscribers attach to it.
    eventsPublisher.subscribe( baseProcessor )
    // Both links are made before finalProcessor is returned. A subscriber attaching through
    // subscribe therefore joins a chain that is already connected to the log publisher.
    baseProcessor.subscribe( finalProcessor )
    // This becomes the lazy val's value. eventsPublisher and baseProcessor stay reachable only
    // through the subscriptions made above.
    finalProcessor
  }

  /**
   * The first call builds the shared event pipeline.
   */
  def subscribe( subscriber : Subscriber[_ >: Registrar.Event] ) : Unit = eventProcessor.subscribe( subscriber )

  /**
   * Every method here submits a signed transaction, including those for functions that only read
   * state. Each returns TransactionInfo and never the function's own return value; the constant
   * object decodes return values.
   */
  object transaction {

    import stub.sol
    import Invoker.transaction.sendMessage

    import RegistrarUtilities.{Function_transferPeriodEnds,Function_transferOwnership_address,Function_transferFrom_address_address_uint256,Function_supportsInterface_bytes4,Function_setResolver_address,Function_setApprovalForAll_address_bool,Function_safeTransferFrom_address_address_uint256_bytes,Function_safeTransferFrom_address_address_uint256,Function_renounceOwnership,Function_renew_uint256_uint256,Function_removeController_address,Function_register_uint256_address_uint256,Function_reclaim_uint256_address,Function_previousRegistrar,Function_ownerOf_uint256,Function_owner,Function_nameExpires_uint256,Function_isOwner,Function_isApprovedForAll_address_address,Function_getApproved_uint256,Function_ens,Function_controllers_address,Function_baseNode,Function_balanceOf_address,Function_available_uint256,Function_approve_address_uint256,Function_addController_address,Function_acceptRegistrarTransfer_bytes32_address_uint256,Function_MIGRATION_LOCK_PERIOD,Function_GRACE_PERIOD}

    /**
     * Each overload without a nonce passes Nonce.Auto to the matching overload that takes a Nonce.
     * Callers who must fix the nonce use the second form.
     */
    def transferPeriodEnds()( implicit sender : Sender.Signing ) : TransactionInfo              = this.transferPeriodEnds( Nonce.Auto )

    /**
     * Forwards newOwner unchanged together with Nonce.Auto. Encoding happens only in the Nonce
     * overload.
     */
    def transferOwnership( newOwner : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = this.transferOwnership( newOwner, Nonce.Auto )

    /**
     * The argument order from, to, tokenId is kept when forwarding. The Nonce overload converts
     * tokenId to BigInt.
     */
    def transferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.transferFrom( from, to, tokenId, Nonce.Auto )

    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : Sender.Signing ) : TransactionInfo = this.supportsInterface( interfaceID, Nonce.Auto )

    def setResolver( resolver : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = this.setResolver( resolver, Nonce.Auto )

    def setApprovalForAll( to : sol.Address, approved : sol.Bool )( implicit sender : Sender.Signing ) : TransactionInfo = this.setApprovalForAll( to, approved, Nonce.Auto )

    /**
     * Overload resolution between the two nonce-free safeTransferFrom forms goes by arity. Four
     * arguments select the variant with bytes, whose Nonce overload encodes _data.
     */
    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, _data : sol.Bytes )( implicit sender : Sender.Signing ) : TransactionInfo = this.safeTransferFrom( from, to, tokenId, _data, Nonce.Auto )

    /**
     * Three arguments select the variant without bytes. It delegates to the Nonce overload that
     * uses the three-parameter ABI function.
     */
    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.safeTransferFrom( from, to, tokenId, Nonce.Auto )

    def renounceOwnership()( implicit sender : Sender.Signing ) : TransactionInfo                = this.renounceOwnership( Nonce.Auto )

    def renew( id : sol.UInt256, duration : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.renew( id, duration, Nonce.Auto )

    def removeController( controller : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = this.removeController( controller, Nonce.Auto )

    /**
     * The order id, owner, duration is preserved when forwarding. The Nonce overload encodes them
     * in that same order.
     */
    def register( id : sol.UInt256, owner : sol.Address, duration : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.register( id, owner, duration, Nonce.Auto )

    def reclaim( id : sol.UInt256, owner : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = this.reclaim( id, owner, Nonce.Auto )

    def previousRegistrar()( implicit sender : Sender.Signing ) : TransactionInfo                = this.previousRegistrar( Nonce.Auto )

    /**
     * This form still sends a signed transaction. The owner address itself comes only from
     * constant.ownerOf.
     */
    def ownerOf( tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo   = this.ownerOf( tokenId, Nonce.Auto )

    def owner()( implicit sender : Sender.Signing ) : TransactionInfo                            = this.owner( Nonce.Auto )

    def nameExpires( id : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo    = this.nameExpires( id, Nonce.Auto )

    def isOwner()( implicit sender : Sender.Signing ) : TransactionInfo                          = this.isOwner( Nonce.Auto )

    def isApprovedForAll( owner : sol.Address, operator : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = this.isApprovedForAll( owner, operator, Nonce.Auto )

    def getApproved( tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.getApproved( tokenId, Nonce.Auto )

    /**
     * Submits a transaction for the no-argument ens function. The result is the receipt
     * information, not an address.
     */
    def ens()( implicit sender : Sender.Signing ) : TransactionInfo                              = this.ens( Nonce.Auto )

    def controllers( arg1 : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo  = this.controllers( arg1, Nonce.Auto )

    def baseNode()( implicit sender : Sender.Signing ) : TransactionInfo                         = this.baseNode( Nonce.Auto )

    def balanceOf( owner : sol.Address)( implicit sender : Sender.Signing ) : TransactionInfo    = this.balanceOf( owner, Nonce.Auto )

    def available( id : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo      = this.available( id, Nonce.Auto )

    def approve( to : sol.Address, tokenId : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.approve( to, tokenId, Nonce.Auto )

    def addController( controller : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = this.addController( controller, Nonce.Auto )

    /**
     * label, deed and arg3 are forwarded untouched. Widening and BigInt conversion happen in the
     * Nonce overload.
     */
    def acceptRegistrarTransfer( label : sol.Bytes32, deed : sol.Address, arg3 : sol.UInt256 )( implicit sender : Sender.Signing ) : TransactionInfo = this.acceptRegistrarTransfer( label, deed, arg3, Nonce.Auto )

    /**
     * Although the name reads like a constant, this form submits a signed transaction.
     * constant.MIGRATION_LOCK_PERIOD returns the value.
     */
    def MIGRATION_LOCK_PERIOD()( implicit sender : Sender.Signing ) : TransactionInfo            = this.MIGRATION_LOCK_PERIOD( Nonce.Auto )

    /**
     * Like MIGRATION_LOCK_PERIOD above, this sends a transaction. constant.GRACE_PERIOD returns
     * the number.
     */
    def GRACE_PERIOD()( implicit sender : Sender.Signing ) : TransactionInfo                      = this.GRACE_PERIOD( Nonce.Auto )

    /**
     * All transaction methods below follow the same steps: encode the arguments, send the message,
     * report the submission, then wait for the receipt.
     */
    def transferPeriodEnds( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      // No ether is attached. Payment.None gives the amount passed to sendMessage as amountInWei.
      val payment = Payment.None
      // The ABI function description from RegistrarUtilities. It fixes the selector and the
      // parameter types that reps must match for the encoder to succeed.
      val fcn = Function_transferPeriodEnds
      // The reps must be given in the ABI parameter order of fcn. This function takes no
      // arguments, so the list is Nil.
      val reps = Nil
      // .get throws if the arguments cannot be encoded for fcn. That happens before anything is
      // sent, so no transaction results.
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // The signer is looked up from the implicit sender, and the nonce is passed on as an Option.
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      // The callback gets the submission result, success or failure. It is registered but not
      // awaited, so it runs on econtext and may run after this method has returned or thrown.
      futHash.onComplete( onTransactionSubmitted )
      // The receipt future is only created after the hash is known. A failed submission skips it,
      // and the failure carries through.
      val futTransactionInfoAsync = {
        for {
          // Binding hash through the for-comprehension makes this a map over futHash. If futHash
          // fails, the yield body never runs.
          hash <- futHash
        } yield {
          // The receipt future is created here, paired with its hash. futTransactionInfoAsync
          // therefore completes as soon as submission does, before the receipt is available.
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      // Blocks the calling thread with no time limit until the transaction is submitted, and
      // rethrows any submission failure. The .await then blocks until the receipt future
      // completes.
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Same steps as transferPeriodEnds, with one address argument. newOwner is the only encoded
     * parameter of the function selected by fcn.
     */
    def transferOwnership( newOwner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_transferOwnership_address
      // Address arguments are handed to the encoder unchanged.
      val reps = immutable.Seq( newOwner )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      // Registered before the receipt future exists, so the callback fires on submission whether
      // or not the later receipt wait succeeds.
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Example: a tokenId wrapping 5 becomes BigInt 5 after widen and anyIntegralToBigInt, so reps
     * is Seq(from, to, 5) in ABI order.
     */
    def transferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_transferFrom_address_address_uint256
      // uint256 arguments reach the encoder as BigInt, through widen and then anyIntegralToBigInt.
      // Addresses go in unchanged. The order from, to, tokenId follows the ABI signature.
      val reps = immutable.Seq( from, to, anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * As a transaction this yields only the receipt. constant.supportsInterface encodes the same
     * single widened Bytes4 argument and returns the bool answer.
     */
    def supportsInterface( interfaceID : sol.Bytes4, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_supportsInterface_bytes4
      // Fixed-size byte arguments are passed as their widened value.
      val reps = immutable.Seq( interfaceID.widen )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * One address argument. Function_setResolver_address fixes resolver as the only encoded
     * parameter.
     */
    def setResolver( resolver : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_setResolver_address
      val reps = immutable.Seq( resolver )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * reps is Seq(to, approved). For example, setApprovalForAll(a, true) encodes the address a
     * first and the bool true second.
     */
    def setApprovalForAll( to : sol.Address, approved : sol.Bool, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_setApprovalForAll_address_bool
      // The sol.Bool argument is passed unchanged, in second position after the address.
      val reps = immutable.Seq( to, approved )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The two safeTransferFrom overloads map to different ABI functions, so their selectors differ
     * by signature. This one encodes _data as dynamic bytes in fourth position.
     */
    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, _data : sol.Bytes, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_safeTransferFrom_address_address_uint256_bytes
      // _data goes in unchanged as the fourth rep. An empty sol.Bytes still calls the
      // four-parameter function, not the three-parameter one.
      val reps = immutable.Seq( from, to, anyIntegralToBigInt( tokenId.widen ), _data )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The three-argument form uses the ABI function without the bytes parameter. It is not this
     * function with empty data.
     */
    def safeTransferFrom( from : sol.Address, to : sol.Address, tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_safeTransferFrom_address_address_uint256
      // There are three reps, matching the three-parameter function selected on the line above.
      val reps = immutable.Seq( from, to, anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * There are no arguments, so the calldata is only what the encoder produces for
     * Function_renounceOwnership with an empty list.
     */
    def renounceOwnership( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_renounceOwnership
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Example: id 7 and duration 100 become BigInt 7 and BigInt 100 and are encoded in that order.
     */
    def renew( id : sol.UInt256, duration : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_renew_uint256_uint256
      // Both id and duration are uint256, so both are converted to BigInt. Swapping them would
      // still encode but would pass the wrong values.
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ), anyIntegralToBigInt( duration.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * A single address argument is passed unchanged. The selector from
     * Function_removeController_address decides which contract function runs.
     */
    def removeController( controller : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_removeController_address
      val reps = immutable.Seq( controller )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Example: register(3, a, 100) yields reps Seq(BigInt 3, a, BigInt 100), then the same send
     * and receipt wait as every other method here.
     */
    def register( id : sol.UInt256, owner : sol.Address, duration : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_register_uint256_address_uint256
      // The order is id, owner, duration, matching register(uint256,address,uint256). Only id and
      // duration go through BigInt conversion.
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ), owner, anyIntegralToBigInt( duration.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Example: reclaim(4, a) yields reps Seq(BigInt 4, a).
     */
    def reclaim( id : sol.UInt256, owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_reclaim_uint256_address
      // The order is id, then owner, matching reclaim(uint256,address).
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ), owner )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * A no-argument function sent as a transaction. Its return value is not extracted from the
     * receipt.
     */
    def previousRegistrar( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_previousRegistrar
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * This submits a transaction, and its receipt does not carry the owner. constant.ownerOf
     * returns the owner.
     */
    def ownerOf( tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_ownerOf_uint256
      // The token id is converted as in transferFrom, so a UInt256 of 9 becomes BigInt 9, the
      // single rep.
      val reps = immutable.Seq( anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * There are no arguments. This submits a transaction for owner() and returns only the receipt
     * information.
     */
    def owner( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_owner
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The single uint256 id is converted to BigInt. The expiry it would return is available only
     * through constant.nameExpires.
     */
    def nameExpires( id : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_nameExpires_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Sent from the signer found for the implicit sender. The resulting TransactionInfo carries no
     * bool.
     */
    def isOwner( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_isOwner
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The order owner, then operator, must match the ABI signature. Both go to the encoder
     * unchanged.
     */
    def isApprovedForAll( owner : sol.Address, operator : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_isApprovedForAll_address_address
      val reps = immutable.Seq( owner, operator )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Example: getApproved(2) encodes BigInt 2 as its only argument.
     */
    def getApproved( tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_getApproved_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * No arguments, encoded from an empty list like the other zero-parameter functions.
     */
    def ens( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_ens
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * arg1 keeps its generated name. It is the single address argument, passed unchanged.
     */
    def controllers( arg1 : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_controllers_address
      val reps = immutable.Seq( arg1 )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * A zero-argument function. constant.baseNode returns the Bytes32 value instead of a receipt.
     */
    def baseNode( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_baseNode
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * One address argument. The balance is not returned here, and constant.balanceOf returns it.
     */
    def balanceOf( owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_balanceOf_address
      val reps = immutable.Seq( owner )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Example: available(6) encodes BigInt 6. The answer is not part of the returned
     * TransactionInfo.
     */
    def available( id : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_available_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The same steps apply as in every transaction method. Only the reps differ.
     */
    def approve( to : sol.Address, tokenId : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_approve_address_uint256
      // The address comes first and tokenId second, the reverse of ownerOf and getApproved, which
      // take only the id.
      val reps = immutable.Seq( to, anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The counterpart of removeController, with the same single unchanged address argument.
     */
    def addController( controller : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_addController_address
      val reps = immutable.Seq( controller )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The three reps use three different conversions, so each must stay in its ABI position for
     * the encoder to accept the list.
     */
    def acceptRegistrarTransfer( label : sol.Bytes32, deed : sol.Address, arg3 : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_acceptRegistrarTransfer_bytes32_address_uint256
      // Mixed argument kinds: the bytes32 label is widened, deed is passed unchanged, and arg3 is
      // converted to BigInt.
      val reps = immutable.Seq( label.widen, deed, anyIntegralToBigInt( arg3.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * The body matches GRACE_PERIOD apart from fcn. Both have empty reps.
     */
    def MIGRATION_LOCK_PERIOD( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_MIGRATION_LOCK_PERIOD
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await

    }

    /**
     * A zero-argument function sent as a transaction, with the same await on the receipt as every
     * other method here.
     */
    def GRACE_PERIOD( nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = Function_GRACE_PERIOD
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, data, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash ) )
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
  }

  /**
   * Calls here create no transaction. Only sender.address is used, so any Sender works, no signer
   * is needed, and no Nonce parameter exists.
   */
  object constant {

    import stub.sol

    import RegistrarUtilities.{Function_transferPeriodEnds,Function_supportsInterface_bytes4,Function_previousRegistrar,Function_ownerOf_uint256,Function_owner,Function_nameExpires_uint256,Function_isOwner,Function_isApprovedForAll_address_address,Function_getApproved_uint256,Function_ens,Function_controllers_address,Function_baseNode,Function_balanceOf_address,Function_available_uint256,Function_MIGRATION_LOCK_PERIOD,Function_GRACE_PERIOD}

    /**
     * All calls below follow the same steps: encode the arguments, call, decode the returned
     * bytes, take the first value and convert it to the declared result type.
     */
    def transferPeriodEnds()( implicit sender : Sender ) : sol.UInt256 = {
      // Constant calls also pass Payment.None's amountInWei, together with sender.address. No
      // signer and no nonce are involved.
      val payment = Payment.None
      val fcn = Function_transferPeriodEnds
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // The call yields the raw bytes returned by the contract.
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          // Decoding yields a Failable, which is unwrapped in the next step.
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          // .get throws if the returned bytes do not decode as the outputs of fcn. The failure
          // surfaces from Await.result below.
          val decoded = failable.get
          // Each decoded value is unwrapped to its plain .value and collected into a Vector, which
          // the next step reads with head.
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // head throws if decoding produced no values. Each function is read as returning exactly
          // one value, and anything after the first is ignored.
          val singleRep = decodedReps.head
          // anyIntegralToBigInt accepts whatever integral type the decoder produced before the
          // value is wrapped as UInt256.
          stub.sol.UInt256( anyIntegralToBigInt( singleRep ) )
        }
      }
      // Blocks the calling thread with no time limit. Failures in the call, the decoding or the
      // conversion are rethrown here.
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Same argument encoding as transaction.supportsInterface. The first decoded output is cast to
     * sol.Bool.
     */
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : Sender ) : sol.Bool = {
      val payment = Payment.None
      val fcn = Function_supportsInterface_bytes4
      val reps = immutable.Seq( interfaceID.widen )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // The cast depends on the decoder producing exactly this type for a bool output. A
          // different type makes the cast throw, and that surfaces from Await.result.
          decodedReps.head.asInstanceOf[sol.Bool]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * No arguments. The first decoded output is cast to sol.Address and returned.
     */
    def previousRegistrar()( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = Function_previousRegistrar
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // The same cast dependency applies for address outputs, here and in the other
          // address-returning calls.
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Example: tokenId 9 is sent as BigInt 9. The first decoded output is cast to sol.Address and
     * returned.
     */
    def ownerOf( tokenId : sol.UInt256 )( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = Function_ownerOf_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * No arguments. The result is the first decoded value cast to sol.Address.
     */
    def owner()( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = Function_owner
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * The uint256 output is rebuilt as UInt256 through anyIntegralToBigInt, the same path as in
     * transferPeriodEnds.
     */
    def nameExpires( id : sol.UInt256 )( implicit sender : Sender ) : sol.UInt256 = {
      val payment = Payment.None
      val fcn = Function_nameExpires_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          val singleRep = decodedReps.head
          stub.sol.UInt256( anyIntegralToBigInt( singleRep ) )
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * sender.address is passed as the from address of the call. No arguments are encoded.
     */
    def isOwner()( implicit sender : Sender ) : sol.Bool = {
      val payment = Payment.None
      val fcn = Function_isOwner
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Bool]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Argument order owner, operator, as in the transaction form. The result is the first decoded
     * value as sol.Bool.
     */
    def isApprovedForAll( owner : sol.Address, operator : sol.Address )( implicit sender : Sender ) : sol.Bool = {
      val payment = Payment.None
      val fcn = Function_isApprovedForAll_address_address
      val reps = immutable.Seq( owner, operator )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Bool]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Example: tokenId 2 is sent as BigInt 2. The first decoded value is cast to sol.Address.
     */
    def getApproved( tokenId : sol.UInt256 )( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = Function_getApproved_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( tokenId.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * A zero-argument call whose first decoded output is cast to sol.Address.
     */
    def ens()( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = Function_ens
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Address]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * The single address argument selects one entry, and the result is that entry's bool.
     */
    def controllers( arg1 : sol.Address )( implicit sender : Sender ) : sol.Bool = {
      val payment = Payment.None
      val fcn = Function_controllers_address
      // arg1 is the only rep and goes in unchanged.
      val reps = immutable.Seq( arg1 )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Bool]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Unlike the address and bool calls, the decoded value here is wrapped in a new Bytes32
     * instead of being cast directly.
     */
    def baseNode()( implicit sender : Sender ) : sol.Bytes32 = {
      val payment = Payment.None
      val fcn = Function_baseNode
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          // A bytes32 output comes back as a byte sequence and is wrapped here as Bytes32. The
          // cast throws if the decoder produced any other type.
          stub.sol.Bytes32( decodedReps.head.asInstanceOf[immutable.Seq[Byte]] )
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * One address argument. The first decoded value is converted to BigInt and wrapped as UInt256.
     */
    def balanceOf( owner : sol.Address )( implicit sender : Sender ) : sol.UInt256 = {
      val payment = Payment.None
      val fcn = Function_balanceOf_address
      val reps = immutable.Seq( owner )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          val singleRep = decodedReps.head
          stub.sol.UInt256( anyIntegralToBigInt( singleRep ) )
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Example: available(6) sends BigInt 6 and returns the first decoded value cast to sol.Bool.
     */
    def available( id : sol.UInt256 )( implicit sender : Sender ) : sol.Bool = {
      val payment = Payment.None
      val fcn = Function_available_uint256
      val reps = immutable.Seq( anyIntegralToBigInt( id.widen ) )
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[sol.Bool]
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * A zero-argument call read as a uint256. Nothing is cached, so each call queries the node
     * again.
     */
    def MIGRATION_LOCK_PERIOD()( implicit sender : Sender ) : sol.UInt256 = {
      val payment = Payment.None
      val fcn = Function_MIGRATION_LOCK_PERIOD
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          val singleRep = decodedReps.head
          stub.sol.UInt256( anyIntegralToBigInt( singleRep ) )
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Same structure as MIGRATION_LOCK_PERIOD with a different fcn. The result is wrapped as
     * UInt256.
     */
    def GRACE_PERIOD()( implicit sender : Sender ) : sol.UInt256 = {
      val payment = Payment.None
      val fcn = Function_GRACE_PERIOD
      val reps = Nil
      val data = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, data )
      val futDecodedReturnValues = {
        for {
          bytes <- futRetBytes
        } yield {
          decodeReturnValuesForFunction( bytes, fcn )
        }
      }
      val futDecodedReps = {
        for {
          failable <- futDecodedReturnValues
        } yield {
          val decoded = failable.get
          decoded.map( _.value ).toVector
        }
      }
      val futOut = {
        for {
          decodedReps <- futDecodedReps
        } yield {
          val singleRep = decodedReps.head
          stub.sol.UInt256( anyIntegralToBigInt( singleRep ) )
        }
      }
      // Blocks without a time limit like every other call here. Decoding and conversion failures
      // are rethrown from this line.
      Await.result( futOut, Duration.Inf )

    }
  }

  /**
   * These are aliases for the same two objects, not copies, so view and constant are
   * interchangeable, as are txn and transaction.
   */
  val view = constant;
  /**
   * Both aliases are assigned after both objects are declared. Reading transaction here
   * initializes that nested object during construction, as reading constant does on the line
   * above.
   */
  val txn  = transaction;
}
