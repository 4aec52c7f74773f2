/*
 * Gives typed Scala access to an ENS registry contract at one address by encoding each call with
 * the registry ABI and sending it over JSON-RPC. The companion object turns a JSON-RPC URL or a
 * load balancer, plus optional tuning values, into a stub context and an ENS instance. Methods in
 * `constant` send read-only calls, decode the returned bytes and block until the result arrives.
 * Methods in `transaction` sign and submit transactions, then block until the transaction info is
 * ready. The class is also a Reactive Streams publisher of decoded contract events, built lazily
 * the first time someone subscribes.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{stub, jsonrpc, ethabi => abi, _}
import stub.{Context => StubContext, _}
import jsonrpc.Invoker
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{ConfirmedLogPublisher, StubEventProcessor}

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration._
import scala.util.Try

import org.reactivestreams.{Publisher, Subscriber}

object ENS {

  /**
   * Re-exports the event value and type from ENSUtilities, so callers can name `ENS.Event` without
   * importing that object.
   */
  val Event = ENSUtilities.Event
  type Event = ENSUtilities.Event

  /**
   * Converts any address-like value through its `EthAddress.Source` instance and takes all
   * connection and gas settings from the implicit stub context already in scope.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : StubContext ) : ENS = new ENS( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )

  /**
   * Covers the single-endpoint case: every default matches `StubContext.Default`, so a call that
   * passes only a URL and an address gets the standard context settings.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl             : U,
    contractAddress        : T,
    chainId                : Option[EthChainId]                = StubContext.Default.ChainId,
    gasPriceTweak          : MarkupOrOverride                  = StubContext.Default.GasPriceTweak,
    gasLimitTweak          : MarkupOrOverride                  = StubContext.Default.GasLimitTweak,
    pollPeriod             : Duration                          = StubContext.Default.PollPeriod,
    pollTimeout            : Duration                          = StubContext.Default.PollTimeout,
    httpTimeout            : Duration                          = StubContext.Default.HttpTimeout,
    transactionApprover    : TransactionApprover               = StubContext.Default.TransactionApprover,
    transactionLogger      : TransactionLogger                 = StubContext.Default.TransactionLogger,
    eventConfirmations     : Int                               = StubContext.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit              = StubContext.Default.OnTransactionSubmitted
  )(implicit
    efactory               : Exchanger.Factory                 = Exchanger.Factory.Default,
    poller                 : Poller                            = Poller.Default,
    scheduler              : Scheduler                         = Scheduler.Default,
    econtext               : ExecutionContext                  = ExecutionContext.global
  ) : ENS = {

    // Wraps the one URL in `LoadBalancer.Single` and delegates, passing the implicits explicitly
    // so `buildLoadBalanced` receives the same factory, poller, scheduler and execution context.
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
    )( implicitly[EthAddress.Source[T]], efactory, poller, scheduler, econtext  )
  }

  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer           : LoadBalancer,
    contractAddress        : T,
    chainId                : Option[EthChainId]                = StubContext.Default.ChainId,
    gasPriceTweak          : MarkupOrOverride                  = StubContext.Default.GasPriceTweak,
    gasLimitTweak          : MarkupOrOverride                  = StubContext.Default.GasLimitTweak,
    pollPeriod             : Duration                          = StubContext.Default.PollPeriod,
    pollTimeout            : Duration                          = StubContext.Default.PollTimeout,
    httpTimeout            : Duration                          = StubContext.Default.HttpTimeout,
    transactionApprover    : TransactionApprover               = StubContext.Default.TransactionApprover,
    transactionLogger      : TransactionLogger                 = StubContext.Default.TransactionLogger,
    eventConfirmations     : Int                               = StubContext.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit              = StubContext.Default.OnTransactionSubmitted
  )(implicit
    efactory               : Exchanger.Factory                 = Exchanger.Factory.Default,
    poller                 : Poller                            = Poller.Default,
    scheduler              : Scheduler                         = Scheduler.Default,
    econtext               : ExecutionContext                  = ExecutionContext.global
  ) : ENS = {
    // Bundles every tuning value and runtime service into one stub context; the new ENS instance
    // later reads all its settings back from this context.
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

    // The address conversion happens here, once; the class then only ever holds an `EthAddress`.
    new ENS( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Each method builds ABI call data against `contractAddress` and waits on the result, so calls
 * block the caller's thread. The implicit stub context supplies the endpoint, gas tweaks,
 * approver, logger and event settings.
 */
final class ENS( val contractAddress : EthAddress )( implicit scontext : StubContext ) extends Publisher[ENS.Event] {

  def address = this.contractAddress

  /**
   * These fields copy the context's settings, so callers can inspect the configuration an instance
   * runs with.
   */
  val chainId                      = scontext.icontext.chainId
  val gasPriceTweak                = scontext.icontext.gasPriceTweak
  val gasLimitTweak                = scontext.icontext.gasLimitTweak
  val pollPeriod                   = scontext.icontext.pollPeriod
  val pollTimeout                  = scontext.icontext.pollTimeout
  val httpTimeout                  = scontext.icontext.httpTimeout
  val transactionApprover          = scontext.icontext.transactionApprover
  val transactionLogger            = scontext.icontext.transactionLogger
  val eventConfirmations           = scontext.eventConfirmations
  val onTransactionSubmitted       = scontext.onTransactionSubmitted

  /**
   * Declared implicit so that the `Invoker` calls and the `Future.map`/`onComplete` steps below
   * find the exchanger factory, poller, execution context, scheduler and invoker context without
   * passing them by hand.
   */
  implicit val efactory            = scontext.icontext.efactory
  implicit val poller              = scontext.icontext.poller
  implicit val econtext            = scontext.icontext.econtext
  implicit val scheduler           = scontext.scheduler
  implicit val icontext            = scontext.icontext

  /**
   * Short aliases: `view` is the same object as `constant` and `txn` the same as `transaction`.
   */
  val view = constant
  val txn = transaction

  /**
   * Read-only calls: nothing is signed and no payment is sent. The `implicit sender` only supplies
   * the `from` address of the call.
   */
  object constant {

    /**
     * Encodes `node` as the single argument and sends a constant message. The first decoded return
     * value can be any integral type, so it is widened to BigInt before being wrapped as
     * `sol.UInt64`. A failure at any step (encoding `.get`, the RPC call, decoding `.get`, or an
     * empty result on `head`) is thrown from `Await.result`.
     */
    def ttl( node : sol.Bytes32 )( implicit sender : Sender ) : sol.UInt64 = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_ttl_bytes32
      val reps = Seq( node )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => abi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( seq => seq.get.map( _.value ).toVector )
      val futOut = {
        futDecodedReps.map { decodedReps =>
          val raw = decodedReps.head
          sol.UInt64( Utilities.anyIntegralToBigInt( raw ) )
        }
      }
      // `Duration.Inf` means the caller waits as long as the node takes to answer; any time limit
      // comes only from the HTTP settings in the context.
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Same path as `ttl`, but the first return value is cast straight to `sol.Address`, so a value
     * of another type ends in a ClassCastException thrown from the await.
     */
    def owner( node : sol.Bytes32 )( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_owner_bytes32
      val reps = Seq( node )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => abi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( seq => seq.get.map( _.value ).toVector )
      val futOut = {
        futDecodedReps.map { decodedReps =>
          val raw = decodedReps.head
          raw.asInstanceOf[sol.Address] // manually raise exceptions for nonconforming or unexpected data
        }
      }
      Await.result( futOut, Duration.Inf )
    }

    /**
     * Returns the resolver address recorded for `node`, decoded and cast exactly as in `owner`.
     */
    def resolver( node : sol.Bytes32 )( implicit sender : Sender ) : sol.Address = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_resolver_bytes32
      val reps = Seq( node )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )
      val futDecodedReturnValues = futRetBytes.map( bytes => abi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( seq => seq.get.map( _.value ).toVector )
      val futOut = {
        futDecodedReps.map { decodedReps =>
          val raw = decodedReps.head
          raw.asInstanceOf[sol.Address] // manually raise exceptions for nonconforming or unexpected data
        }
      }
      Await.result( futOut, Duration.Inf )
    }

  }

  /**
   * State-changing calls: each is signed by `sender.findSigner()` and sends no ether. Each
   * two-argument-list overload without a nonce passes `Nonce.Auto`. Every variant blocks twice:
   * first for the submitted transaction hash, then, through `.await`, on the receipt future that
   * `TransactionInfo.Async` wraps.
   */
  object transaction {
    /**
     * The explicit `nonce` is passed as an Option through `nonce.toOption`, so the caller can pin
     * a nonce, for example to order several transactions from one signer.
     */
    def setOwner( node : sol.Bytes32, owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = { 
      val payment = Payment.None
      val fcn = ENSUtilities.Function_setOwner_bytes32_address
      val reps = Seq( node, owner )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      // Runs the context's callback once the submission settles: with `Success(hash)`, or with the
      // `Failure` if sending failed. It runs alongside the awaits below, not before them.
      futHash.onComplete( onTransactionSubmitted )
      // Pairs the hash with a future receipt so the info can be awaited. If `futHash` fails, this
      // map fails too, and `Await.result` rethrows that error.
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setOwner( node : sol.Bytes32, owner : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = { 
      setOwner( node, owner, Nonce.Auto )( sender )
    }

    /**
     * Same signing, submission and waiting path as `setOwner`, with the resolver address as the
     * second ABI argument.
     */
    def setResolver( node : sol.Bytes32, resolver : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_setResolver_bytes32_address
      val reps = Seq( node, resolver )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setResolver( node : sol.Bytes32, resolver : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = {
      setResolver( node, resolver, Nonce.Auto )( sender )
    }

    /**
     * Sends the registry's `ttl` getter as a signed transaction rather than a call. The result is
     * transaction info, not the TTL; use `constant.ttl` to read the value.
     */
    def ttl( node : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_ttl_bytes32
      val reps = Seq( node )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def ttl( node : sol.Bytes32 )( implicit sender : Sender.Signing ) : TransactionInfo = {
      ttl( node, Nonce.Auto )( sender )
    }

    /**
     * The `uint64` is widened and turned into a BigInt because the ABI encoder takes integral
     * values in that form; a TTL of 3600 is encoded as `BigInt(3600)`.
     */
    def setTTL( node : sol.Bytes32, ttl : sol.UInt64, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_setTTL_bytes32_uint64
      val reps = Seq( node, Utilities.anyIntegralToBigInt( ttl.widen ) )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setTTL( node : sol.Bytes32, ttl : sol.UInt64 )( implicit sender : Sender.Signing ) : TransactionInfo = {
      setTTL( node, ttl, Nonce.Auto )( sender )
    }

    /**
     * Takes three ABI arguments in the order node, label, owner; swapping node and label still
     * encodes without error, since both are `Bytes32`.
     */
    def setSubnodeOwner( node : sol.Bytes32, label : sol.Bytes32, owner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_setSubnodeOwner_bytes32_bytes32_address 
      val reps = Seq( node, label, owner )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setSubnodeOwner( node : sol.Bytes32, label : sol.Bytes32, owner : sol.Address )( implicit sender : Sender.Signing ) : TransactionInfo = {
      setSubnodeOwner( node, label, owner, Nonce.Auto )( sender )
    }

    /**
     * Like `transaction.ttl`, this submits a getter as a transaction and returns only its
     * transaction info, not the owner.
     */
    def owner( node : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_owner_bytes32
      val reps = Seq( node )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def owner( node : sol.Bytes32 )( implicit sender : Sender.Signing ) : TransactionInfo = {
      owner( node, Nonce.Auto )( sender )
    }

    /**
     * Submits the `resolver` getter as a signed transaction; the resolver address itself comes
     * only from `constant.resolver`.
     */
    def resolver( node : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : TransactionInfo = {
      val payment = Payment.None
      val fcn = ENSUtilities.Function_resolver_bytes32
      val reps = Seq( node )
      val callData = abi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage(sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt(hash) ) )
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def resolver( node : sol.Bytes32 )( implicit sender : Sender.Signing ) : TransactionInfo = {
      resolver( node, Nonce.Auto )( sender )
    }

  }

  /**
   * Built on first use only, so no log subscription exists until someone subscribes. The pipeline
   * runs from confirmed logs filtered to this contract, through ABI decoding of the raw events, to
   * the ENS event processor. The load balancer is asked for one URL, once, so the stream stays on
   * that endpoint.
   */
  private lazy val eventProcessor = {
    val eventsPublisher = new ConfirmedLogPublisher(
      icontext.loadBalancer.nextURL.toExternalForm,
      jsonrpc.Client.Log.Filter.Query(contractAddress :: Nil),
      eventConfirmations
    )
    // The decoder uses the full registry ABI so that every event this contract emits can be
    // matched to its signature.
    val baseProcessor  = new StubEventProcessor( ENSUtilities.ContractAbi )
    val finalProcessor = new ENS.Event.Processor
    // Links are made upstream-first, publisher to decoder and then decoder to the final processor,
    // before the final processor is returned to subscribers.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }

  /**
   * Every subscriber attaches to the same shared final processor, so all subscribers share one log
   * subscription instead of each opening its own.
   */
  def subscribe( subscriber : Subscriber[_ >: ENS.Event] ) : Unit = eventProcessor.subscribe( subscriber )
}
