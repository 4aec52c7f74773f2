/*
 * Gives asynchronous access to a resolver contract at one fixed address: each contract function
 * can be sent as a signed transaction or run as a read-only call, and the contract's logs can be
 * streamed as typed events. The companion builds an instance from a stub.Context already in
 * implicit scope, or assembles that context from explicit settings. A single URL is first wrapped
 * in a one-member load balancer. Every method encodes its arguments into ABI call data with a
 * function descriptor from ResolverUtilities, hands that data to the jsonrpc Invoker, and maps the
 * reply into a Future. All event subscribers share one lazily built pipeline that fetches
 * confirmed logs, decodes them with the contract ABI and passes them through Event.Processor.
 */
package com.mchange.sc.v2.ens.contract

import scala.collection._

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{jsonrpc,EthAddress,EthChainId,EthHash,ethabi}
import ethabi.{decodeReturnValuesForFunction,callDataForAbiFunctionFromEncoderRepresentations}
import com.mchange.sc.v1.consuela.ethereum.stub
import stub.sol

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}

import scala.concurrent.{ExecutionContext,Future}
import scala.util.Try

import com.mchange.sc.v1.consuela.ethereum.rxblocks.{ConfirmedLogPublisher,StubEventProcessor}
import ResolverUtilities._

import java.nio.charset.StandardCharsets

import org.reactivestreams.{Publisher,Subscriber}

/**
 * Factory methods. All of them reduce to constructing the class with an EthAddress and a
 * stub.Context. They differ only in where that context comes from.
 */
object AsyncResolver {

  /**
   * Re-exports the event companion so callers can reach AsyncResolver.Event.Processor and the
   * event values without importing ResolverUtilities.
   */
  val Event = ResolverUtilities.Event 
  /**
   * Type half of the re-export, so Subscriber[AsyncResolver.Event] names the same type the
   * pipeline publishes.
   */
  type Event = ResolverUtilities.Event 

  /**
   * Converts any address-like value that has EthAddress.Source evidence and captures the caller's
   * implicit context unchanged. Every network setting of the result therefore comes from that
   * context, not from stub.Context.Default.
   */
  def apply[ U : EthAddress.Source ]( contractAddress : U )( implicit scontext : stub.Context ) : AsyncResolver = {
    new AsyncResolver( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )
  }

  /**
   * Every omitted setting falls back to the matching stub.Context.Default value. Wrapping the URL
   * in LoadBalancer.Single makes this a one-endpoint case of buildLoadBalanced, so both factories
   * end in the same context construction.
   */
  def build[ T : EthAddress.Source, U : URLSource ](
    jsonRpcUrl          : U,
    contractAddress     : T,
    chainId             : Option[EthChainId]           = stub.Context.Default.ChainId,
    gasPriceTweak       : stub.MarkupOrOverride        = stub.Context.Default.GasPriceTweak,
    gasLimitTweak       : stub.MarkupOrOverride        = stub.Context.Default.GasLimitTweak,
    pollPeriod          : scala.concurrent.duration.Duration   = stub.Context.Default.PollPeriod,
    pollTimeout         : scala.concurrent.duration.Duration   = stub.Context.Default.PollTimeout,
    httpTimeout         : scala.concurrent.duration.Duration   = stub.Context.Default.HttpTimeout,
    transactionApprover : stub.TransactionApprover     = stub.Context.Default.TransactionApprover,
    transactionLogger   : stub.TransactionLogger       = stub.Context.Default.TransactionLogger,
    eventConfirmations  : Int                      = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit  = stub.Context.Default.OnTransactionSubmitted
  )( implicit
    efactory : Exchanger.Factory         = Exchanger.Factory.Default,
    poller   : Poller                    = Poller.Default,
    scheduler : Scheduler                = Scheduler.Default,
    econtext  : ExecutionContext         = ExecutionContext.global
  ) : AsyncResolver = {
    // a bit silly. we destructure each param and then reassemble into a context. but, well...
    // Once parameters are given by hand, all implicits must be too. The address evidence comes
    // first because a context bound becomes the first implicit parameter.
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
   * Takes the LoadBalancer itself. The context keeps it, and the event pipeline later asks it for
   * a URL. All other settings and defaults are the same as in build.
   */
  def buildLoadBalanced[ T : EthAddress.Source]( 
    loadBalancer        : LoadBalancer,
    contractAddress     : T,
    chainId             : Option[EthChainId]           = stub.Context.Default.ChainId,
    gasPriceTweak       : stub.MarkupOrOverride        = stub.Context.Default.GasPriceTweak,
    gasLimitTweak       : stub.MarkupOrOverride        = stub.Context.Default.GasLimitTweak,
    pollPeriod          : scala.concurrent.duration.Duration   = stub.Context.Default.PollPeriod,
    pollTimeout         : scala.concurrent.duration.Duration   = stub.Context.Default.PollTimeout,
    httpTimeout         : scala.concurrent.duration.Duration   = stub.Context.Default.HttpTimeout,
    transactionApprover : stub.TransactionApprover     = stub.Context.Default.TransactionApprover,
    transactionLogger   : stub.TransactionLogger       = stub.Context.Default.TransactionLogger,
    eventConfirmations  : Int                      = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit  = stub.Context.Default.OnTransactionSubmitted
  )( implicit
    efactory : Exchanger.Factory  = Exchanger.Factory.Default,
    poller   : Poller             = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : AsyncResolver = {
    // The context is assembled from these arguments, using efactory, poller, scheduler and
    // econtext. The new resolver uses it in place of any context in the caller's scope.
    val scontext = stub.Context.fromLoadBalancer(
      loadBalancer        = loadBalancer,
      chainId             = chainId,
      gasPriceTweak       = gasPriceTweak,
      gasLimitTweak       = gasLimitTweak,
      pollPeriod          = pollPeriod,
      pollTimeout         = pollTimeout,
      httpTimeout         = httpTimeout,
      transactionApprover = transactionApprover,
      transactionLogger   = transactionLogger,
      eventConfirmations  = eventConfirmations,
      onTransactionSubmitted = onTransactionSubmitted
    )( efactory, poller, scheduler, econtext )
    // Passing scontext explicitly makes the new instance use the context built from these
    // arguments, even when another implicit stub.Context is in scope at the call site.
    new AsyncResolver( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Implements reactive-streams Publisher, so it can be handed straight to any Subscriber of events.
 * Every call it makes is bound to contractAddress and to the scontext captured at construction;
 * nothing can rebind either afterwards.
 */
final class AsyncResolver( val contractAddress : EthAddress )( implicit scontext : stub.Context ) extends Publisher[AsyncResolver.Event] {
  import AsyncResolver._

  /**
   * These vals are read from the context once, at construction, and are exposed for callers to
   * inspect. The calls below pass icontext itself, not these vals.
   */
  val chainId             = scontext.icontext.chainId
  val gasPriceTweak       = scontext.icontext.gasPriceTweak
  val gasLimitTweak       = scontext.icontext.gasLimitTweak
  val pollPeriod          = scontext.icontext.pollPeriod
  val pollTimeout         = scontext.icontext.pollTimeout
  val httpTimeout         = scontext.icontext.httpTimeout
  val transactionApprover = scontext.icontext.transactionApprover
  val transactionLogger   = scontext.icontext.transactionLogger
  /**
   * Unlike the fields above, these two come from scontext directly and not from its icontext.
   * onTransactionSubmitted is the callback that every transaction method attaches to its
   * submission future.
   */
  val eventConfirmations  = scontext.eventConfirmations
  val onTransactionSubmitted = scontext.onTransactionSubmitted

  /**
   * Made implicit so that library calls in this class that expect an implicit invoker context
   * resolve to this instance's context.
   */
  implicit val icontext = scontext.icontext

  /**
   * Exposed implicitly so library code that needs an exchanger factory finds this context's one.
   */
  implicit val efactory = scontext.icontext.efactory
  /**
   * Exposed implicitly so library code that polls finds this context's poller.
   */
  implicit val poller   = scontext.icontext.poller
  /**
   * This is the ExecutionContext that the implicit onComplete calls below pick up. The map calls
   * name it explicitly.
   */
  implicit val econtext = scontext.icontext.econtext

  /**
   * Taken from scontext rather than icontext, like eventConfirmations.
   */
  implicit val scheduler = scontext.scheduler

  /**
   * Second name for contractAddress.
   */
  def address = contractAddress

  /**
   * Lazy, so no log source is created until the first subscribe call. Every later subscriber
   * attaches to the same chain. nextURL is asked only once, so the pipeline stays on the endpoint
   * chosen at that first subscription.
   */
  private lazy val eventProcessor = {
    // The filter query selects logs emitted by this contract address only. The confirmation count
    // from the context is handed to the publisher as given.
    val eventsPublisher = new ConfirmedLogPublisher (
      icontext.loadBalancer.nextURL.toExternalForm,
      jsonrpc.Client.Log.Filter.Query( contractAddress :: Nil ),
      eventConfirmations
    )
    // Middle stage: turns raw log entries into Event values by matching them against ContractAbi.
    val baseProcessor = new StubEventProcessor[Event]( ContractAbi )
    // Last stage, and the only one outside subscribers ever see.
    val finalProcessor = new Event.Processor
    // Wired from upstream to downstream. The value of the block is the final stage, so subscribe
    // attaches callers after both decoding steps.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }

  /**
   * The first call forces eventProcessor into existence. The bound _ >: Event also accepts, for
   * example, a Subscriber[Any].
   */
  def subscribe( subscriber : Subscriber[_ >: Event] ) : Unit = eventProcessor.subscribe( subscriber )

  /**
   * Alias, so callers can write resolver.view.addr(node) for the read-only form.
   */
  val view = constant

  /**
   * Alias for the transaction form, parallel to view.
   */
  val txn = transaction

  /**
   * Each contract function appears here as two overloads, and the shorter one passes
   * stub.Nonce.Auto. Every method sends a signed transaction, including functions that only read
   * state such as text, addr or name. The Future yields transaction info, never the function's
   * decoded return value; constant is the path for values.
   */
  object transaction {
    /**
     * Short form of the overload below, with the nonce left to stub.Nonce.Auto.
     */
    def text( node : sol.Bytes32, key : sol.String )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      text( node, key, stub.Nonce.Auto )( sender )
    }

    /**
     * The key goes into the ABI as its UTF-8 bytes, not as a Java String. For example, "url"
     * becomes a 3-byte sequence and "é" becomes 2 bytes.
     */
    def text( node : sol.Bytes32, key : sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      // No payment is attached. None of these resolver calls sends value.
      val payment                      = stub.Payment.None
      val fcn                          = Function_text_bytes32_string
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, key.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      // The .get runs in the caller's thread, so a failure to encode is raised by this method
      // itself and not carried inside the returned Future.
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // The sender supplies the signer. nonce.toOption converts the Nonce into the optional form
      // the invoker accepts, and the invoker resolves the omitted case.
      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      // The callback sees the outcome of submission either way, as a Success with the hash or a
      // Failure. It runs on the implicit econtext. Whatever it returns or throws does not affect
      // the Future returned below.
      futHash.onComplete( onTransactionSubmitted )

      // The result completes as soon as the hash is known. The receipt lookup starts inside the
      // map and travels along as its own future inside TransactionInfo.Async, so callers do not
      // wait for mining here. A failed submission skips the map, and the same error surfaces.
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      // The same steps repeat in every transaction method below. Only the function descriptor and
      // the argument encoding change.
      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      supportsInterface( interfaceID, stub.Nonce.Auto)( sender )
    }

    /**
     * A Bytes4 needs no conversion and is passed as the representation itself.
     */
    def supportsInterface( interfaceID : sol.Bytes4, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_supportsInterface_bytes4
      val reps : immutable.Seq[ Any ] = immutable.Seq( interfaceID )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setText( node : sol.Bytes32, key : sol.String, value : sol.String )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setText( node, key, value, stub.Nonce.Auto )( sender )
    }

    /**
     * Both key and value are converted to UTF-8 byte sequences, the same way text converts its
     * key. The node is passed as is.
     */
    def setText( node : sol.Bytes32, key : sol.String, value : sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setText_bytes32_string_string
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, key.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, value.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setPubkey( node : sol.Bytes32, x : sol.Bytes32, y : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setPubkey( node, x, y, stub.Nonce.Auto )( sender )
    }

    /**
     * All three Bytes32 values go in unchanged and in the order the function descriptor declares.
     */
    def setPubkey( node : sol.Bytes32, x : sol.Bytes32, y : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setPubkey_bytes32_bytes32_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, x, y )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setName( node : sol.Bytes32, name : sol.String )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setName( node, name, stub.Nonce.Auto )( sender )
    }

    /**
     * The name is encoded as UTF-8 bytes before ABI encoding, like the string arguments of text
     * and setText.
     */
    def setName( node : sol.Bytes32, name : sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setName_bytes32_string
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setInterface( node : sol.Bytes32, interfaceID : sol.Bytes4, implementer : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setInterface( node, interfaceID, implementer, stub.Nonce.Auto )( sender )
    }

    /**
     * The node, the interface id and the implementer address are all passed as their own
     * representations.
     */
    def setInterface( node : sol.Bytes32, interfaceID : sol.Bytes4, implementer : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setInterface_bytes32_bytes4_address
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, interfaceID, implementer )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setContenthash( node : sol.Bytes32, hash : sol.Bytes )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setContenthash( node, hash, stub.Nonce.Auto )( sender )
    }

    /**
     * The content hash is already sol.Bytes and goes in without conversion. In the map below, the
     * lambda's own hash parameter shadows this argument, so there it is the transaction hash.
     */
    def setContenthash( node : sol.Bytes32, hash : sol.Bytes, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setContenthash_bytes32_bytes
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, hash )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setAuthorisation( node : sol.Bytes32, target : sol.Address, isAuthorised : sol.Bool )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setAuthorisation( node, target, isAuthorised, stub.Nonce.Auto )( sender )
    }

    /**
     * The Bool is passed directly as its ABI representation.
     */
    def setAuthorisation( node : sol.Bytes32, target : sol.Address, isAuthorised : sol.Bool, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setAuthorisation_bytes32_address_bool
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, target, isAuthorised )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form of the coin-type setAddr. Overloads are told apart by argument types: a UInt256
     * second argument selects this one, and an Address selects the one further down.
     */
    def setAddr( node : sol.Bytes32, coinType : sol.UInt256, a : sol.Bytes )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setAddr( node, coinType, a, stub.Nonce.Auto )( sender )
    }

    /**
     * The coin type is widened to BigInt via anyIntegralToBigInt before encoding, so an integral
     * value 2 becomes BigInt(2). The address bytes are passed unchanged.
     */
    def setAddr( node : sol.Bytes32, coinType : sol.UInt256, a : sol.Bytes, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setAddr_bytes32_uint256_bytes
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, stub.Utilities.anyIntegralToBigInt(coinType), a )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form of the plain-address setAddr, with an automatic nonce.
     */
    def setAddr( node : sol.Bytes32, a : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setAddr( node, a, stub.Nonce.Auto )( sender )
    }

    /**
     * Selected when the second argument is a sol.Address. The third argument, when present, is
     * then a nonce, not address bytes.
     */
    def setAddr( node : sol.Bytes32, a : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setAddr_bytes32_address
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, a )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def setABI( node : sol.Bytes32, contentType : sol.UInt256, data : sol.Bytes )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      setABI( node, contentType, data, stub.Nonce.Auto )( sender )
    }

    /**
     * The content type is widened to BigInt the same way as setAddr's coin type. The data bytes
     * are passed unchanged.
     */
    def setABI( node : sol.Bytes32, contentType : sol.UInt256, data : sol.Bytes, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_setABI_bytes32_uint256_bytes
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, stub.Utilities.anyIntegralToBigInt(contentType), data )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def pubkey( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      pubkey( node, stub.Nonce.Auto )( sender )
    }

    /**
     * Sends pubkey as a mined transaction. The two Bytes32 that constant.pubkey would return are
     * not decoded here.
     */
    def pubkey( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_pubkey_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def name( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      name( node, stub.Nonce.Auto )( sender )
    }

    /**
     * Transaction form of name, so the name itself is not returned; constant.name reads it.
     */
    def name( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_name_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def interfaceImplementer( node : sol.Bytes32, interfaceID : sol.Bytes4 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      interfaceImplementer( node, interfaceID, stub.Nonce.Auto )( sender )
    }

    /**
     * The node and the interface id are encoded in that order. Only transaction info comes back.
     */
    def interfaceImplementer( node : sol.Bytes32, interfaceID : sol.Bytes4, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_interfaceImplementer_bytes32_bytes4
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, interfaceID )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def contenthash( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      contenthash( node, stub.Nonce.Auto )( sender )
    }

    /**
     * Transaction form. The content hash is not returned here.
     */
    def contenthash( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_contenthash_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce. The argument names come from the ABI, which gives these
     * inputs no names.
     */
    def authorisations( arg1 : sol.Bytes32, arg2 : sol.Address, arg3 : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      authorisations( arg1, arg2, arg3, stub.Nonce.Auto )( sender )
    }

    /**
     * The three arguments are encoded strictly in order: one Bytes32 followed by two addresses.
     */
    def authorisations( arg1 : sol.Bytes32, arg2 : sol.Address, arg3 : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_authorisations_bytes32_address_address
      val reps : immutable.Seq[ Any ] = immutable.Seq( arg1, arg2, arg3 )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form of the coin-type addr. A UInt256 second argument selects this overload, and a
     * stub.Nonce selects the node-only one below.
     */
    def addr( node : sol.Bytes32, coinType : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      addr( node, coinType, stub.Nonce.Auto )( sender )
    }

    /**
     * The coin type is widened to BigInt before encoding, as in setAddr.
     */
    def addr( node : sol.Bytes32, coinType : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_addr_bytes32_uint256
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, stub.Utilities.anyIntegralToBigInt(coinType) )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form of the node-only addr, with an automatic nonce.
     */
    def addr( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      addr( node, stub.Nonce.Auto )( sender )
    }

    /**
     * Encodes the node alone. The transaction carries no return value back to the caller.
     */
    def addr( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_addr_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

    /**
     * Short form, with an automatic nonce.
     */
    def ABI( node : sol.Bytes32, contentTypes : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      ABI( node, contentTypes, stub.Nonce.Auto )( sender )
    }

    /**
     * contentTypes is widened to BigInt the same way as setABI's contentType.
     */
    def ABI( node : sol.Bytes32, contentTypes : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_ABI_bytes32_uint256
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, stub.Utilities.anyIntegralToBigInt(contentTypes) )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = jsonrpc.Invoker.transaction.sendMessage(
        sender.findSigner(),
        contractAddress,
        payment.amountInWei,
        callData,
        nonce.toOption
      )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash,  jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) ) )( econtext )

      futTransactionInfoAsync
    }

  }

  /**
   * Read-only counterparts. These need only a plain stub.Sender, whose address is used as the
   * caller; there is no signing and no nonce. Each method encodes its arguments like the
   * transaction forms, sends a constant call, decodes the returned bytes with the same function
   * descriptor, and converts the decoded values to the declared result type.
   */
  object constant {
    /**
     * Returns the string decoded from the returned bytes as UTF-8. For example, a decoded sequence
     * 0x68 0x69 yields "hi".
     */
    def text( node : sol.Bytes32, key : sol.String )( implicit sender : stub.Sender ) : Future[sol.String] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_text_bytes32_string
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, key.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // Constant calls take the sender's address but no signer and no nonce.
      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      // Decoding runs inside the Future, so malformed return bytes surface when the unwrapping
      // step below runs.
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      // The .get here runs inside map, so a decoding failure becomes a failed Future rather than a
      // thrown exception. Each decoded value is reduced to its raw .value, in output order.
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      // head takes the single output. An empty result or a value of another type fails the Future
      // with the matching exception.
      val futOut = futDecodedReps.map( decodedReps => new sol.String( decodedReps.head.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ) )( econtext )

      futOut
    }

    /**
     * Same pipeline as text, but the single output is cast directly to sol.Bool.
     */
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : stub.Sender ) : Future[sol.Bool] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_supportsInterface_bytes4
      val reps : immutable.Seq[ Any ] = immutable.Seq( interfaceID )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Bool] )( econtext )

      futOut
    }

    /**
     * The function has two outputs, taken by position. Each raw byte sequence is wrapped as a
     * Bytes32, and the pair keeps the contract's output order.
     */
    def pubkey( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[Tuple2[sol.Bytes32,sol.Bytes32]] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_pubkey_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map { decodedReps =>
        val out1 = sol.Bytes32( decodedReps(0).asInstanceOf[immutable.Seq[Byte]] )
        val out2 = sol.Bytes32( decodedReps(1).asInstanceOf[immutable.Seq[Byte]] )
        Tuple2( out1, out2 )
      }( econtext )

      futOut
    }

    /**
     * Decoded like text: the single output's bytes are read back as a UTF-8 string.
     */
    def name( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[sol.String] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_name_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => new sol.String( decodedReps.head.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ) )( econtext )

      futOut
    }

    /**
     * The single output is cast to sol.Address. A type mismatch fails the returned Future.
     */
    def interfaceImplementer( node : sol.Bytes32, interfaceID : sol.Bytes4 )( implicit sender : stub.Sender ) : Future[sol.Address] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_interfaceImplementer_bytes32_bytes4
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, interfaceID )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Address] )( econtext )

      futOut
    }

    /**
     * The single output is returned as sol.Bytes without further conversion.
     */
    def contenthash( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[sol.Bytes] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_contenthash_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Bytes] )( econtext )

      futOut
    }

    /**
     * The three arguments are encoded in order, and the single Boolean output is cast to sol.Bool.
     */
    def authorisations( arg1 : sol.Bytes32, arg2 : sol.Address, arg3 : sol.Address )( implicit sender : stub.Sender ) : Future[sol.Bool] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_authorisations_bytes32_address_address
      val reps : immutable.Seq[ Any ] = immutable.Seq( arg1, arg2, arg3 )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Bool] )( econtext )

      futOut
    }

    /**
     * Selected over the node-only overload by its second argument. It returns raw bytes, not an
     * address, because this ABI function's output is bytes.
     */
    def addr( node : sol.Bytes32, coinType : sol.UInt256 )( implicit sender : stub.Sender ) : Future[sol.Bytes] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_addr_bytes32_uint256
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, stub.Utilities.anyIntegralToBigInt(coinType) )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Bytes] )( econtext )

      futOut
    }

    /**
     * Node-only form. Its single output is cast to sol.Address.
     */
    def addr( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[sol.Address] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_addr_bytes32
      val reps : immutable.Seq[ Any ] = immutable.Seq( node )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Address] )( econtext )

      futOut
    }

    /**
     * Returns a pair of content type and data, in the contract's output order.
     */
    def ABI( node : sol.Bytes32, contentTypes : sol.UInt256 )( implicit sender : stub.Sender ) : Future[Tuple2[sol.UInt256,sol.Bytes]] = {
      val payment                      = stub.Payment.None
      val fcn                          = Function_ABI_bytes32_uint256
      val reps : immutable.Seq[ Any ] = immutable.Seq( node, stub.Utilities.anyIntegralToBigInt(contentTypes) )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = jsonrpc.Invoker.constant.sendMessage(
        sender.address,
        contractAddress,
        payment.amountInWei,
        callData
      )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map { decodedReps =>
        // The decoded integer may come back as any integral type, so it is widened to BigInt
        // before wrapping. A decoded 1 becomes UInt256(1).
        val out1 = sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps(0) ) )
        // The second output is already a byte value and is only cast.
        val out2 = decodedReps(1).asInstanceOf[sol.Bytes]
        Tuple2( out1, out2 )
      }( econtext )

      futOut
    }

  }
}
