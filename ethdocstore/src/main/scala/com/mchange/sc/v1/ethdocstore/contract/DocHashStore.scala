/*
 * Binds one deployed contract address to blocking Scala calls and a reactive event stream, all
 * driven by a single stub.Context. The companion's factories turn either a ready context or a
 * URL/load balancer plus settings into that context, convert the address, and construct the class.
 * Transaction methods ABI-encode their arguments, submit a signed message, fire the submission
 * callback, and block until a receipt-backed TransactionInfo is available. Constant methods encode
 * the same call data as a read-only call and decode the first returned value into a Solidity-typed
 * Scala value. Contract logs pass through a confirmed-log publisher, ABI decoding and a typed
 * processor, a pipeline assembled lazily on the first subscription.
 */
package com.mchange.sc.v1.ethdocstore.contract

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{jsonrpc, rxblocks, stub, EthAddress, EthChainId, EthHash}

import scala.collection._

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.Duration
import scala.util.Try

import com.mchange.sc.v1.consuela.ethereum.ethabi.{decodeReturnValuesForFunction, callDataForAbiFunctionFromEncoderRepresentations}

import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer, URLSource}

import org.reactivestreams.{Publisher, Subscriber}

import java.nio.charset.StandardCharsets

/**
 * Factories that resolve the contract address through the EthAddress.Source type class and supply
 * a stub.Context, either one already in scope or one assembled from explicit settings.
 */
object DocHashStore {

  /**
   * Defining Event both as a value and as a type lets callers use DocHashStore.Event as a type and
   * also reach its companion, such as Event.Processor used by the event pipeline, under the same
   * name.
   */
  val  Event = DocHashStoreUtilities.Event
  type Event = DocHashStoreUtilities.Event

  /**
   * Uses the implicit stub.Context exactly as given, so timeouts, confirmations, approver and
   * callbacks all come from the caller's context; only the address conversion happens here.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : stub.Context ) : DocHashStore = {
    new DocHashStore( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Single-endpoint path. Every default mirrors stub.Context.Default, so passing only a URL and an
   * address gives the same settings the default context would carry.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl               : U,
    contractAddress          : T,
    chainId                  : Option[EthChainId]            = stub.Context.Default.ChainId,
    gasPriceTweak            : stub.MarkupOrOverride         = stub.Context.Default.GasPriceTweak,
    gasLimitTweak            : stub.MarkupOrOverride         = stub.Context.Default.GasLimitTweak,
    pollPeriod               : Duration                      = stub.Context.Default.PollPeriod,
    pollTimeout              : Duration                      = stub.Context.Default.PollTimeout,
    httpTimeout              : Duration                      = stub.Context.Default.HttpTimeout,
    transactionApprover      : stub.TransactionApprover      = stub.Context.Default.TransactionApprover,
    transactionLogger        : stub.TransactionLogger        = stub.Context.Default.TransactionLogger,
    eventConfirmations       : Int                           = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted   : Try[EthHash] => Unit          = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory    : Exchanger.Factory = Exchanger.Factory.Default,
    poller      : Poller            = Poller.Default,
    scheduler   : Scheduler         = Scheduler.Default,
    econtext    : ExecutionContext  = ExecutionContext.global
  ) : DocHashStore = {

    // Wrapping the one URL in LoadBalancer.Single lets both factories share a single construction
    // route. The implicits are passed explicitly, with the address type class first, matching
    // buildLoadBalanced's implicit parameter list.
    buildLoadBalanced (
      loadBalancer             = LoadBalancer.Single( jsonRpcUrl ),
      contractAddress          = contractAddress,
      chainId                  = chainId,
      gasPriceTweak            = gasPriceTweak,
      gasLimitTweak            = gasLimitTweak,
      pollPeriod               = pollPeriod,
      pollTimeout              = pollTimeout,
      httpTimeout              = httpTimeout,
      transactionApprover      = transactionApprover,
      transactionLogger        = transactionLogger,
      eventConfirmations       = eventConfirmations,
      onTransactionSubmitted   = onTransactionSubmitted
    )( implicitly[EthAddress.Source[T]], efactory, poller, scheduler, econtext )
  }

  /**
   * Builds a fresh stub.Context from the balancer and settings; the new instance holds that
   * context, and the chain id, tweaks, timeouts and executors it exposes are all read from it.
   */
  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer             : LoadBalancer,
    contractAddress          : T,
    chainId                  : Option[EthChainId]            = stub.Context.Default.ChainId,
    gasPriceTweak            : stub.MarkupOrOverride         = stub.Context.Default.GasPriceTweak,
    gasLimitTweak            : stub.MarkupOrOverride         = stub.Context.Default.GasLimitTweak,
    pollPeriod               : Duration                      = stub.Context.Default.PollPeriod,
    pollTimeout              : Duration                      = stub.Context.Default.PollTimeout,
    httpTimeout              : Duration                      = stub.Context.Default.HttpTimeout,
    transactionApprover      : stub.TransactionApprover      = stub.Context.Default.TransactionApprover,
    transactionLogger        : stub.TransactionLogger        = stub.Context.Default.TransactionLogger,
    eventConfirmations       : Int                           = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted   : Try[EthHash] => Unit          = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : DocHashStore = {

    // Settings go in the first parameter list and execution machinery in the second; the econtext
    // given here is the one on which every future map and onComplete callback of the instance
    // later runs.
    val scontext = stub.Context.fromLoadBalancer (
      loadBalancer             = loadBalancer,
      chainId                  = chainId,
      gasPriceTweak            = gasPriceTweak,
      gasLimitTweak            = gasLimitTweak,
      pollPeriod               = pollPeriod,
      pollTimeout              = pollTimeout,
      httpTimeout              = httpTimeout,
      transactionApprover      = transactionApprover,
      transactionLogger        = transactionLogger,
      eventConfirmations       = eventConfirmations,
      onTransactionSubmitted   = onTransactionSubmitted
    )(
      efactory                 = efactory,
      poller                   = poller,
      scheduler                = scheduler,
      econtext                 = econtext
    )

    // Converts the caller's address representation into an EthAddress and binds it to the freshly
    // built context.
    new DocHashStore( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * One instance per contract address, also a Reactive Streams Publisher of the contract's decoded
 * events. Calls are grouped into transaction (signed submission) and constant (read-only call),
 * each holding one method per ABI function.
 */
final class DocHashStore( val contractAddress : EthAddress )( implicit scontext : stub.Context ) extends Publisher[DocHashStore.Event] {

  import DocHashStoreUtilities._
  import DocHashStore.Event

  /**
   * Copied out of the context at construction. Most serve only for inspection;
   * onTransactionSubmitted and eventConfirmations are read by the methods below, while the
   * JSON-RPC calls get the rest through the implicit icontext.
   */
  val chainId                : Option[EthChainId]     = scontext.icontext.chainId
  val gasPriceTweak          : stub.MarkupOrOverride  = scontext.icontext.gasPriceTweak
  val gasLimitTweak          : stub.MarkupOrOverride  = scontext.icontext.gasLimitTweak
  val pollPeriod             : Duration               = scontext.icontext.pollPeriod
  val pollTimeout            : Duration               = scontext.icontext.pollTimeout
  val httpTimeout            : Duration               = scontext.icontext.httpTimeout
  val transactionApprover    : stub.TransactionApprover = scontext.icontext.transactionApprover
  val transactionLogger      : stub.TransactionLogger = scontext.icontext.transactionLogger
  /**
   * Confirmations and the submission callback sit on the stub context itself rather than on its
   * invoker context, hence the different source from the lines above.
   */
  val eventConfirmations     : Int                    = scontext.eventConfirmations
  val onTransactionSubmitted : Try[EthHash] => Unit   = scontext.onTransactionSubmitted

  def address : EthAddress = this.contractAddress

  /**
   * Declared implicit so the jsonrpc.Invoker calls and every Future map and onComplete below pick
   * up this instance's executor, poller and factory without passing them by hand.
   */
  implicit val efactory  : Exchanger.Factory       = scontext.icontext.efactory
  implicit val poller    : Poller                  = scontext.icontext.poller
  implicit val econtext  : ExecutionContext        = scontext.icontext.econtext
  implicit val scheduler : Scheduler               = scontext.scheduler
  /**
   * The invoker context also carries the load balancer, from which eventProcessor draws its
   * log-subscription URL.
   */
  implicit val icontext  : jsonrpc.Invoker.Context = scontext.icontext

  /**
   * Every method here submits a signed transaction with no payment, even for functions that only
   * read state, and returns a TransactionInfo rather than the function's return value; read values
   * through constant. Each function also has an overload that passes stub.Nonce.Auto.
   */
  object transaction {
    /**
     * Shows the sequence every method in this object follows: encode, send through the signer
     * found on the implicit sender, attach the submission callback, then block for the transaction
     * info.
     */
    def admin( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_admin
      // admin takes no arguments, so the representation list is empty and the ABI call data is
      // just the function selector.
      val reps = immutable.Seq[Any]()
      // The .get turns an encoding failure into a thrown exception before anything is sent, so
      // arguments that don't fit the function never reach the node.
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // The nonce is handed over as an Option, so the Auto overloads and an explicitly chosen
      // nonce share this one call.
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      // Attached, not awaited: the callback runs on econtext with the hash on success or the
      // failure otherwise, independently of the blocking below, so it also observes submissions
      // that Await then rethrows.
      futHash.onComplete( onTransactionSubmitted )
      // Only the submission result is mapped; the receipt future is created from the hash and
      // wrapped in TransactionInfo.Async, and waiting on it is left to the next line.
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      // Blocks the calling thread in two stages with no limit of its own: first for the hash,
      // rethrowing a failed submission, then via await for the receipt-backed info. Calling this
      // from a thread of econtext ties up that thread while it waits.
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    /**
     * Defaults the nonce to stub.Nonce.Auto; the same pair of overloads repeats for every function
     * below.
     */
    def admin()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = admin( stub.Nonce.Auto )

    /**
     * Takes the same hash-plus-two-strings arguments as store.
     */
    def amend( docHash : stub.sol.Bytes32, name : stub.sol.String, description : stub.sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_amend_bytes32_string_string
      // Strings are handed to the encoder as UTF-8 byte sequences, so lengths count bytes: a name
      // of Report encodes as 6 bytes, while a lone é takes 2.
      val reps = immutable.Seq[Any]( docHash, name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, description.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def amend( docHash : stub.sol.Bytes32, name : stub.sol.String, description : stub.sol.String )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = amend( docHash, name, description, stub.Nonce.Auto )

    /**
     * The filer address goes to the encoder unchanged, as the single argument.
     */
    def authorize( filer : stub.sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_authorize_address
      val reps = immutable.Seq[Any]( filer )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def authorize( filer : stub.sol.Address )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = authorize( filer, stub.Nonce.Auto )

    /**
     * authorized is also exposed as a read in constant. Sent from here it costs a transaction and
     * yields only receipt info, not the Bool it computes; the same holds for canUpdate, closeTime,
     * closed, description, docHashes, filer, isStored, name, openTime, size and timestamp.
     */
    def authorized( arg1 : stub.sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_authorized_address
      val reps = immutable.Seq[Any]( arg1 )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def authorized( arg1 : stub.sol.Address )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = authorized( arg1, stub.Nonce.Auto )

    def canUpdate( user : stub.sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_canUpdate_address
      val reps = immutable.Seq[Any]( user )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def canUpdate( user : stub.sol.Address )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = canUpdate( user, stub.Nonce.Auto )

    /**
     * close takes no arguments; like admin, its call data is the selector alone.
     */
    def close( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_close
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def close()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = close( stub.Nonce.Auto )

    def closeTime( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_closeTime
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def closeTime()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = closeTime( stub.Nonce.Auto )

    def closed( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_closed
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def closed()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = closed( stub.Nonce.Auto )

    /**
     * Counterpart of authorize with the same single-address encoding.
     */
    def deauthorize( filer : stub.sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_deauthorize_address
      val reps = immutable.Seq[Any]( filer )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def deauthorize( filer : stub.sol.Address )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = deauthorize( filer, stub.Nonce.Auto )

    def description( docHash : stub.sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_description_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def description( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = description( docHash, stub.Nonce.Auto )

    /**
     * docHashes is the only function here taking a uint256 argument.
     */
    def docHashes( arg1 : stub.sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_docHashes_uint256
      // The UInt256 wrapper is unwrapped to a plain BigInt for the encoder; an index of 3 reaches
      // it as BigInt(3).
      val reps = immutable.Seq[Any]( stub.Utilities.anyIntegralToBigInt( arg1 ) )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def docHashes( arg1 : stub.sol.UInt256 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = docHashes( arg1, stub.Nonce.Auto )

    def filer( docHash : stub.sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_filer_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def filer( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = filer( docHash, stub.Nonce.Auto )

    def isStored( docHash : stub.sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_isStored_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def isStored( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = isStored( docHash, stub.Nonce.Auto )

    def name( docHash : stub.sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_name_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def name( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = name( docHash, stub.Nonce.Auto )

    def openTime( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_openTime
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def openTime()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = openTime( stub.Nonce.Auto )

    def size( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_size
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def size()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = size( stub.Nonce.Auto )

    /**
     * Same encoding as amend: a 32-byte hash followed by two UTF-8 strings.
     */
    def store( docHash : stub.sol.Bytes32, name : stub.sol.String, description : stub.sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_store_bytes32_string_string
      // Both strings are converted before the call data is built, so an empty name is encoded as
      // an empty byte sequence rather than left out.
      val reps = immutable.Seq[Any]( docHash, name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, description.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def store( docHash : stub.sol.Bytes32, name : stub.sol.String, description : stub.sol.String )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = store( docHash, name, description, stub.Nonce.Auto )

    def timestamp( docHash : stub.sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None
      val fcn = Function_timestamp_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = jsonrpc.Invoker.transaction.sendMessage( sender.findSigner, contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash ) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def timestamp( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = timestamp( docHash, stub.Nonce.Auto )
  }

  /**
   * Each method encodes the same call data as its transaction twin but sends it as a call from
   * sender.address, so a plain stub.Sender suffices and no signer is sought. The returned bytes
   * are decoded against the same ABI function and its first output is returned.
   */
  object constant {
    /**
     * Shows the read path all methods here share; they differ only in arguments and in how the
     * first decoded value is converted.
     */
    def admin()( implicit sender : stub.Sender ) : stub.sol.Address = {
      val payment = stub.Payment.None
      val fcn = Function_admin
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // Only the sender's address and a zero payment go with the call; nothing here waits for
      // mining or a receipt.
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      // Decoding uses the same function definition that produced the call data, so outputs line up
      // with its declared return types.
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      // A decoding failure throws from .get inside the future, failing it so that Await rethrows
      // below; each decoded value is reduced to its raw representation.
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      // admin has one address output, taken as the head of the decoded list and cast to
      // EthAddress; an empty output list would throw here.
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[EthAddress] )
      // Blocks without a time limit; node errors, decoding errors and failed casts all surface as
      // exceptions from this line.
      Await.result( futOut, Duration.Inf )
    }
    def authorized( arg1 : stub.sol.Address )( implicit sender : stub.Sender ) : stub.sol.Bool = {
      val payment = stub.Payment.None
      val fcn = Function_authorized_address
      val reps = immutable.Seq[Any]( arg1 )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      // A bool output decodes to a Scala Boolean and is cast directly.
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[Boolean] )
      Await.result( futOut, Duration.Inf )
    }
    def canUpdate( user : stub.sol.Address )( implicit sender : stub.Sender ) : stub.sol.Bool = {
      val payment = stub.Payment.None
      val fcn = Function_canUpdate_address
      val reps = immutable.Seq[Any]( user )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[Boolean] )
      Await.result( futOut, Duration.Inf )
    }
    def closeTime()( implicit sender : stub.Sender ) : stub.sol.UInt256 = {
      val payment = stub.Payment.None
      val fcn = Function_closeTime
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      // Integral outputs are normalised to BigInt and wrapped in UInt256, then widened after the
      // wait to the declared return type; a stored 42 comes back as UInt256(42).
      val futOut = futDecodedReps.map( decodedReps => stub.sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) )
      Await.result( futOut, Duration.Inf ).widen
    }
    def closed()( implicit sender : stub.Sender ) : stub.sol.Bool = {
      val payment = stub.Payment.None
      val fcn = Function_closed
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[Boolean] )
      Await.result( futOut, Duration.Inf )
    }
    def description( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender ) : stub.sol.String = {
      val payment = stub.Payment.None
      val fcn = Function_description_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      // A Solidity string decodes to a byte sequence, rebuilt here as UTF-8, the inverse of the
      // encoding used by store and amend.
      val futOut = futDecodedReps.map( decodedReps => new String( decodedReps.head.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ) )
      Await.result( futOut, Duration.Inf )
    }
    def docHashes( arg1 : stub.sol.UInt256 )( implicit sender : stub.Sender ) : stub.sol.Bytes32 = {
      val payment = stub.Payment.None
      val fcn = Function_docHashes_uint256
      val reps = immutable.Seq[Any]( stub.Utilities.anyIntegralToBigInt( arg1 ) )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      // The decoded bytes are wrapped back into Bytes32 and widened the same way as the UInt256
      // results.
      val futOut = futDecodedReps.map( decodedReps => stub.sol.Bytes32( decodedReps.head.asInstanceOf[immutable.Seq[Byte]] ) )
      Await.result( futOut, Duration.Inf ).widen
    }
    def filer( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender ) : stub.sol.Address = {
      val payment = stub.Payment.None
      val fcn = Function_filer_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      // Same address conversion as admin: the head output is cast to EthAddress.
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[EthAddress] )
      Await.result( futOut, Duration.Inf )
    }
    def isStored( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender ) : stub.sol.Bool = {
      val payment = stub.Payment.None
      val fcn = Function_isStored_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[Boolean] )
      Await.result( futOut, Duration.Inf )
    }
    def name( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender ) : stub.sol.String = {
      val payment = stub.Payment.None
      val fcn = Function_name_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => new String( decodedReps.head.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ) )
      Await.result( futOut, Duration.Inf )
    }
    def openTime()( implicit sender : stub.Sender ) : stub.sol.UInt256 = {
      val payment = stub.Payment.None
      val fcn = Function_openTime
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => stub.sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) )
      Await.result( futOut, Duration.Inf ).widen
    }
    def size()( implicit sender : stub.Sender ) : stub.sol.UInt256 = {
      val payment = stub.Payment.None
      val fcn = Function_size
      val reps = immutable.Seq[Any]()
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => stub.sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) )
      Await.result( futOut, Duration.Inf ).widen
    }
    def timestamp( docHash : stub.sol.Bytes32 )( implicit sender : stub.Sender ) : stub.sol.UInt256 = {
      val payment = stub.Payment.None
      val fcn = Function_timestamp_bytes32
      val reps = immutable.Seq[Any]( docHash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )
      val futOut = futDecodedReps.map( decodedReps => stub.sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) )
      Await.result( futOut, Duration.Inf ).widen
    }
  }

  // confirmed contract logs -> ABI-decoded stub events -> typed contract events
  private lazy val eventProcessor : Event.Processor = {
    // Built on the first subscribe, since the val is lazy. The URL is drawn from the load balancer
    // once, so every later subscriber shares this single log subscription, filtered to this
    // contract's address and given eventConfirmations.
    val eventsPublisher = new rxblocks.ConfirmedLogPublisher( icontext.loadBalancer.nextURL.toExternalForm, jsonrpc.Client.Log.Filter.Query( contractAddress :: Nil ), eventConfirmations )
    // Decodes raw logs against this contract's ABI into generic stub events.
    val baseProcessor   = new rxblocks.StubEventProcessor( DocHashStoreUtilities.ContractAbi )
    // Converts those stub events into DocHashStore.Event values; external subscribers attach to
    // this stage.
    val finalProcessor  = new Event.Processor()
    // Chains source to sink: logs feed the ABI decoder, which feeds the typed processor. Returning
    // the last stage is what lets subscribe attach callers to the end of the chain.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }

  /**
   * Implements Publisher. The first call forces the lazy pipeline; every subscriber attaches to
   * the same final processor and so shares one upstream log subscription.
   */
  def subscribe( subscriber : Subscriber[ _ >: Event ] ) : Unit = this.eventProcessor.subscribe( subscriber )

  // aliases
  val view = constant
  /**
   * view and txn are alternate names for constant and transaction, referring to the same objects.
   */
  val txn  = transaction
}
