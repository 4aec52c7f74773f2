/*
 * Wraps one deployed contract at a fixed address in a non-blocking client that sends signed
 * transactions, performs read-only calls and streams decoded contract events. The companion object
 * turns a URL or load balancer plus settings into a Context, then builds the instance around it.
 * Every member of the class reads its settings and implicits from that one Context. Each method in
 * `transaction` encodes ABI call data, submits a signed message and returns a future of
 * transaction info. Each method in `constant` sends a read-only call and decodes the returned
 * bytes into a Scala value. Events reach subscribers through a chain of log publisher, ABI decoder
 * and final processor, built on first subscription.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum._
import com.mchange.sc.v1.consuela.ethereum.{ethabi, jsonrpc}
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Abi, Client}
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{ConfirmedLogPublisher,StubEventProcessor}
import com.mchange.sc.v1.consuela.ethereum.stub
import stub.sol
import stub.{Context, MarkupOrOverride, TransactionApprover, TransactionLogger}

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}

import scala.concurrent.{ExecutionContext,Future}
import scala.concurrent.duration._
import scala.util.{Try => STry}

import org.reactivestreams.{Publisher, Subscriber}

object AsyncDeed {

  /**
   * Aliasing both the value and the type lets callers write AsyncDeed.Event in term position (for
   * Event.Processor) and in type position (for Subscriber[AsyncDeed.Event]).
   */
  val Event = DeedUtilities.Event;
  type Event = DeedUtilities.Event

  /**
   * Converts any address representation that has an EthAddress.Source instance into an EthAddress,
   * then reuses a Context already in implicit scope rather than building one.
   */
  def apply[ U : EthAddress.Source]( contractAddress : U )( implicit scontext : Context ) =
    new AsyncDeed( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )

  /**
   * Wraps the single URL in LoadBalancer.Single and delegates, so a one-endpoint client and a
   * load-balanced client share one construction path; each omitted setting falls back to its
   * Context.Default value.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl                        : U,
    contractAddress                   : T,
    chainId                           : Option[EthChainId]    = Context.Default.ChainId,
    gasPriceTweak                     : MarkupOrOverride      = Context.Default.GasPriceTweak,
    gasLimitTweak                     : MarkupOrOverride      = Context.Default.GasLimitTweak,
    pollPeriod                        : Duration              = Context.Default.PollPeriod,
    pollTimeout                       : Duration              = Context.Default.PollTimeout,
    httpTimeout                       : Duration              = Context.Default.HttpTimeout,
    transactionApprover               : TransactionApprover   = Context.Default.TransactionApprover,
    transactionLogger                 : TransactionLogger     = Context.Default.TransactionLogger,
    eventConfirmations                : Int                   = Context.Default.EventConfirmations,
    onTransactionSubmitted            : STry[EthHash] => Unit = Context.Default.OnTransactionSubmitted
  )( implicit
    efactory   : Exchanger.Factory = Exchanger.Factory.Default,
    poller     : Poller            = Poller.Default,
    scheduler  : Scheduler         = Scheduler.Default,
    econtext   : ExecutionContext  = ExecutionContext.global
  ): AsyncDeed = {
   // The context bound on buildLoadBalanced becomes the first entry of its implicit list, so the
   // address evidence must come before the four forwarded implicits in this explicit argument
   // list.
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
   * Builds the Context that carries every network and transaction setting, then constructs the
   * instance; build reaches the same result through this method.
   */
  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer                      : LoadBalancer,
    contractAddress                   : T,
    chainId                           : Option[EthChainId]    = Context.Default.ChainId,
    gasPriceTweak                     : MarkupOrOverride      = Context.Default.GasPriceTweak,
    gasLimitTweak                     : MarkupOrOverride      = Context.Default.GasLimitTweak,
    pollPeriod                        : Duration              = Context.Default.PollPeriod,
    pollTimeout                       : Duration              = Context.Default.PollTimeout,
    httpTimeout                       : Duration              = Context.Default.HttpTimeout,
    transactionApprover               : TransactionApprover   = Context.Default.TransactionApprover,
    transactionLogger                 : TransactionLogger     = Context.Default.TransactionLogger,
    eventConfirmations                : Int                   = Context.Default.EventConfirmations,
    onTransactionSubmitted            : STry[EthHash] => Unit = Context.Default.OnTransactionSubmitted
  )( implicit
    efactory   : Exchanger.Factory = Exchanger.Factory.Default,
    poller     : Poller            = Poller.Default,
    scheduler  : Scheduler         = Scheduler.Default,
    econtext   : ExecutionContext  = ExecutionContext.global
  ): AsyncDeed = {
    // The ExecutionContext is in the explicit argument list here, with the others from the
    // implicit scope of this method.
    val scontext = Context.fromLoadBalancer(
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
    )( efactory, poller, scheduler, econtext );
    // The address is converted once here, so the instance always holds a plain EthAddress whatever
    // type the caller supplied.
    new AsyncDeed( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Implements the Reactive Streams Publisher for decoded contract events. Its settings are fixed at
 * construction from the implicit Context.
 */
final class AsyncDeed( val contractAddress : EthAddress )( implicit scontext : Context ) extends Publisher[AsyncDeed.Event] {
  import AsyncDeed.Event

  /**
   * These settings are copied from scontext.icontext once, when the instance is created, and
   * exposed as public vals for callers to inspect.
   */
  val chainId : Option[EthChainId]    = scontext.icontext.chainId
  val gasPriceTweak : MarkupOrOverride = scontext.icontext.gasPriceTweak
  val gasLimitTweak : MarkupOrOverride = scontext.icontext.gasLimitTweak
  val pollPeriod    : Duration         = scontext.icontext.pollPeriod
  val pollTimeout   : Duration         = scontext.icontext.pollTimeout
  val httpTimeout   : Duration         = scontext.icontext.httpTimeout

  val transactionApprover : TransactionApprover = scontext.icontext.transactionApprover
  val transactionLogger   : TransactionLogger   = scontext.icontext.transactionLogger

  /**
   * Unlike the values above, the confirmation count and the submission callback sit on scontext
   * itself, not on its invoker context.
   */
  val eventConfirmations : Int = scontext.eventConfirmations

  val onTransactionSubmitted : STry[EthHash]=>Unit = scontext.onTransactionSubmitted

  /**
   * Declared implicit so the Invoker calls and Future combinators below find them without extra
   * arguments; econtext runs every map and onComplete in this class.
   */
  implicit val efactory  : Exchanger.Factory   = scontext.icontext.efactory
  implicit val poller    : Poller              = scontext.icontext.poller
  implicit val econtext  : ExecutionContext    = scontext.icontext.econtext
  /**
   * The scheduler also comes from scontext, not from icontext.
   */
  implicit val scheduler : Scheduler           = scontext.scheduler

  /**
   * Passed explicitly to every Invoker call below; it carries the load balancer, chain id and gas
   * tweaks used to sign and send.
   */
  implicit val icontext  : jsonrpc.Invoker.Context = scontext.icontext

  def address = this.contractAddress;

  /**
   * Lazy, so nothing connects to a node until the first subscribe. After that, every subscriber
   * shares this one processor chain. Only one URL is drawn from the load balancer, at build time,
   * so all events come from that endpoint.
   */
  private lazy val eventProcessor : Event.Processor = {
    // The filter query lists only this contract's address, so logs from other contracts are
    // excluded. Logs are published only after eventConfirmations further blocks.
    val eventsPublisher = new ConfirmedLogPublisher( icontext.loadBalancer.nextURL.toExternalForm, Client.Log.Filter.Query( contractAddress :: Nil ), eventConfirmations );
    // Decodes raw logs against the contract ABI before they reach the typed Event.Processor.
    val baseProcessor = new StubEventProcessor( DeedUtilities.ContractAbi );
    val finalProcessor = new Event.Processor;

    // Wires the chain so that data flows from publisher to decoder to final processor; subscribers
    // attach only to the final processor.
    eventsPublisher.subscribe( baseProcessor );
    baseProcessor.subscribe( finalProcessor );

    finalProcessor
  }

  /**
   * The first call forces the lazy chain above to be built; later calls add subscribers to the
   * same processor.
   */
  def subscribe( subscriber : Subscriber[_ >: Event] ) : Unit = eventProcessor.subscribe( subscriber );

  /**
   * Each method here sends a signed, state-changing transaction and returns as soon as the node
   * accepts it. The receipt is awaited inside the returned TransactionInfo.Async rather than by
   * the caller.
   */
  object transaction {

    /**
     * Converts newValue to BigInt for the ABI encoder, builds call data, and sends it along with
     * the requested payment in wei. This is the only function in the object that accepts a
     * payment.
     */
    def setBalance( newValue : sol.UInt256, payment : stub.Payment, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val fcn  = DeedUtilities.Function_setBalance_uint256
      val reps = {
        Seq( stub.Utilities.anyIntegralToBigInt( newValue ) )
      }
      // Try.get throws if encoding fails, so a bad argument raises an exception from this call
      // rather than yielding a failed future.
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        // findSigner supplies the signing key. An explicit nonce is passed only when
        // nonce.toOption holds a value; otherwise the invoker chooses one.
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      // The callback receives Success(hash) or the submission failure. It runs beside the returned
      // future and cannot change it.
      futHash.onComplete( onTransactionSubmitted )
      // Completes once the hash is known. The receipt lookup starts right away, but its future is
      // wrapped, not awaited, so the result never waits for mining.
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    /**
     * The overloads fill in Payment.None and Nonce.Auto, so setBalance(v) behaves like
     * setBalance(v, Payment.None, Nonce.Auto).
     */
    def setBalance( newValue : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = setBalance( newValue, stub.Payment.None, stub.Nonce.Auto )
    def setBalance( newValue : sol.UInt256, payment : stub.Payment )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = setBalance( newValue, payment, stub.Nonce.Auto )
    def setBalance( newValue : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = setBalance( newValue, stub.Payment.None, nonce )

    /**
     * Payment is fixed to none, so no overload takes one. The address goes into the encoder as it
     * is, without the integral conversion used for uint256 arguments.
     */
    def setRegistrar( newRegistrar : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_setRegistrar_address
      val reps = {
        Seq( newRegistrar )
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def setRegistrar( newRegistrar : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = setRegistrar( newRegistrar, stub.Nonce.Auto )

    /**
     * Follows the same path as setBalance, with refundRatio converted to BigInt and no value sent.
     */
    def closeDeed( refundRatio : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_closeDeed_uint256
      val reps = {
        Seq( stub.Utilities.anyIntegralToBigInt( refundRatio ) )
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def closeDeed( refundRatio : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = closeDeed( refundRatio, stub.Nonce.Auto )

    /**
     * Submits the getter as a transaction, so the result is only the transaction info and the
     * returned owner is not decoded; constant.owner reads the value.
     */
    def owner( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_owner
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def owner()( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = owner( stub.Nonce.Auto )

    /**
     * Like owner above, this yields transaction info, not the registrar address; use
     * constant.registrar for the value.
     */
    def registrar( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_registrar
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def registrar()( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = registrar( stub.Nonce.Auto )

    /**
     * Encodes newOwner directly and sends it with no payment, following the same submission and
     * callback path as the other methods.
     */
    def setOwner( newOwner : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_setOwner_address
      val reps = {
        Seq( newOwner )
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def setOwner( newOwner : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = setOwner( newOwner, stub.Nonce.Auto )

    /**
     * Takes no arguments, so the encoder gets an empty representation list and the call data holds
     * only the function selector.
     */
    def destroyDeed( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_destroyDeed
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def destroyDeed()( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = destroyDeed( stub.Nonce.Auto )

    /**
     * Sends the getter as a transaction, so the stored date is not decoded here;
     * constant.creationDate returns it as a UInt256.
     */
    def creationDate( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_creationDate
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = {
        jsonrpc.Invoker.transaction.sendMessage(
          sender          = sender.findSigner(),
          to              = contractAddress,
          inWei           = payment.amountInWei,
          data            = callData,
          explicitNonce   = nonce.toOption
        )( icontext )
      }
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, jsonrpc.Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )

      futTransactionInfoAsync
    }
    def creationDate()( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = creationDate( stub.Nonce.Auto )
  }
  /**
   * Read-only calls: the sender's address fills the from field, but nothing is signed, no nonce is
   * used and no value is sent.
   */
  object constant {

    /**
     * Encodes the call, sends it to the node, decodes the returned bytes with the function's ABI,
     * and casts the first decoded value to an address.
     */
    def owner()( implicit sender : stub.Sender ) : Future[sol.Address] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_owner
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = {
        jsonrpc.Invoker.constant.sendMessage(
          from = sender.address,
          to = contractAddress,
          inWei = payment.amountInWei,
          data = callData
        )( icontext )
      }
      // Decoding yields a Try. The .get in the next step throws inside map, so a decoding error
      // surfaces as a failed future, not as an exception from this call.
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      // Only the first return value is kept. An empty result makes head throw, which also fails
      // the future.
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Address] )( econtext )

      futOut
    }
    /**
     * Same path as owner, with the registrar function's ABI used for both encoding and decoding.
     */
    def registrar()( implicit sender : stub.Sender ) : Future[sol.Address] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_registrar
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = {
        jsonrpc.Invoker.constant.sendMessage(
          from = sender.address,
          to = contractAddress,
          inWei = payment.amountInWei,
          data = callData
        )( icontext )
      }
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Address] )( econtext )

      futOut
    }
    /**
     * The decoded value is converted through BigInt before being wrapped, so any integral type the
     * decoder produces becomes a UInt256.
     */
    def creationDate()( implicit sender : stub.Sender ) : Future[sol.UInt256] = {
      val payment = stub.Payment.None
      val fcn  = DeedUtilities.Function_creationDate
      val reps = {
        Nil
      }
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = {
        jsonrpc.Invoker.constant.sendMessage(
          from = sender.address,
          to = contractAddress,
          inWei = payment.amountInWei,
          data = callData
        )( icontext )
      }
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )( econtext )
      // For example, a decoded integral value of 1500 becomes BigInt(1500) and then
      // sol.UInt256(1500).
      val futOut = futDecodedReps.map( decodedReps => sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) )( econtext )

      futOut
    }
  }

  // convenience aliases...
  val view = constant;
  /**
   * txn names the same singleton as transaction, so txn.setOwner(a) and transaction.setOwner(a)
   * make identical calls.
   */
  val txn = transaction;
}
