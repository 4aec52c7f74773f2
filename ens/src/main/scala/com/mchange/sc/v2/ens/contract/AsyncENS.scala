/*
 * Wraps a deployed ENS registry contract behind Future-returning Scala methods and a Reactive
 * Streams event feed. The companion builds a stub.Context from a JSON-RPC URL or load balancer and
 * passes it to the class, which copies its settings into public vals and implicit values. Writes
 * in `transaction` ABI-encode the arguments, sign and send a message, and return a Future of
 * transaction info once a hash exists. Reads in `constant` send an unsigned call and decode the
 * first return value. Subscribers attach to a lazily built chain that turns confirmed contract
 * logs into ENS events.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.stub
import stub.sol
import com.mchange.sc.v1.consuela.ethereum._
import jsonrpc.Invoker

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}
import scala.concurrent.{ExecutionContext, Future};

import scala.util.Try

import org.reactivestreams.{Publisher, Subscriber}
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{StubEventProcessor, ConfirmedLogPublisher}
import scala.concurrent.duration.Duration

/**
 * Factories for AsyncENS that accept any address type with an EthAddress.Source and produce the
 * implicit stub.Context the class needs.
 */
object AsyncENS {

  /**
   * Uses a stub.Context already in implicit scope; only the address is converted, so all network
   * and gas settings come from that context.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : stub.Context ) = new AsyncENS( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )

  /**
   * Every parameter but the URL and contract address falls back to stub.Context.Default, and the
   * implicit infrastructure falls back to library defaults and the global ExecutionContext.
   */
  def build[ T : EthAddress.Source, U : URLSource ](
    jsonRpcUrl            : U,
    contractAddress       : T,
    chainId               : Option[EthChainId]           = stub.Context.Default.ChainId,
    gasPriceTweak         : stub.MarkupOrOverride        = stub.Context.Default.GasPriceTweak,
    gasLimitTweak         : stub.MarkupOrOverride        = stub.Context.Default.GasLimitTweak,
    pollPeriod            : Duration                     = stub.Context.Default.PollPeriod,
    pollTimeout           : Duration                     = stub.Context.Default.PollTimeout,
    httpTimeout           : Duration                     = stub.Context.Default.HttpTimeout,
    transactionApprover   : stub.TransactionApprover     = stub.Context.Default.TransactionApprover,
    transactionLogger     : stub.TransactionLogger       = stub.Context.Default.TransactionLogger,
    eventConfirmations    : Int                          = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted: Try[EthHash] => Unit         = stub.Context.Default.OnTransactionSubmitted
  )(implicit
     efactory  : Exchanger.Factory = Exchanger.Factory.Default,
     poller    : Poller            = Poller.Default,
     scheduler : Scheduler         = Scheduler.Default,
     econtext  : ExecutionContext  = ExecutionContext.global
   ) : AsyncENS = {
     // A single endpoint is wrapped in LoadBalancer.Single so one construction path serves both
     // the single-URL and load-balanced cases; the arguments are passed on positionally, so their
     // order must match buildLoadBalanced's parameter list.
     buildLoadBalanced (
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
   * Same settings as build, but requests are spread over whatever URLs the given LoadBalancer
   * hands out.
   */
  def buildLoadBalanced[ T : EthAddress.Source ](
    loadBalancer          : LoadBalancer,
    contractAddress       : T,
    chainId               : Option[EthChainId]           = stub.Context.Default.ChainId,
    gasPriceTweak         : stub.MarkupOrOverride        = stub.Context.Default.GasPriceTweak,
    gasLimitTweak         : stub.MarkupOrOverride        = stub.Context.Default.GasLimitTweak,
    pollPeriod            : Duration                     = stub.Context.Default.PollPeriod,
    pollTimeout           : Duration                     = stub.Context.Default.PollTimeout,
    httpTimeout           : Duration                     = stub.Context.Default.HttpTimeout,
    transactionApprover   : stub.TransactionApprover     = stub.Context.Default.TransactionApprover,
    transactionLogger     : stub.TransactionLogger       = stub.Context.Default.TransactionLogger,
    eventConfirmations    : Int                          = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted: Try[EthHash] => Unit         = stub.Context.Default.OnTransactionSubmitted
  )(implicit
     efactory  : Exchanger.Factory = Exchanger.Factory.Default,
     poller    : Poller            = Poller.Default,
     scheduler : Scheduler         = Scheduler.Default,
     econtext  : ExecutionContext  = ExecutionContext.global
   ) : AsyncENS = {

    // Marked implicit so the context is available to later code in this method, though it is also
    // passed explicitly below.
    implicit val scontext = {
      // The implicit infrastructure is handed over explicitly as the second argument list, so the
      // values resolved by this method's own implicit parameters are the ones used.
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

    // The contract address is converted through its EthAddress.Source before construction, so the
    // class itself only ever holds an EthAddress.
    new AsyncENS( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Re-exports the event companion and type under AsyncENS so callers can write AsyncENS.Event
   * without reaching into ENSUtilities.
   */
  val Event = ENSUtilities.Event
  type  Event = ENSUtilities.Event

}
/**
 * Because it implements Publisher[AsyncENS.Event], any Reactive Streams subscriber can receive
 * decoded registry events from this instance through subscribe.
 */
final class AsyncENS ( val contractAddress : EthAddress )( implicit scontext : stub.Context ) extends Publisher[AsyncENS.Event] {

  /**
   * These vals are read once from the invoker context at construction, so they show the settings
   * this instance was built with.
   */
  val chainId             : Option[EthChainId]                 = scontext.icontext.chainId
  val gasPriceTweak       : stub.MarkupOrOverride              = scontext.icontext.gasPriceTweak
  val gasLimitTweak       : stub.MarkupOrOverride              = scontext.icontext.gasLimitTweak
  val pollPeriod          : Duration                           = scontext.icontext.pollPeriod
  val pollTimeout         : Duration                           = scontext.icontext.pollTimeout
  val httpTimeout         : Duration                           = scontext.icontext.httpTimeout
  val transactionApprover : stub.TransactionApprover           = scontext.icontext.transactionApprover
  val transactionLogger   : stub.TransactionLogger             = scontext.icontext.transactionLogger
  /**
   * Unlike the settings above, confirmations come from the stub context itself rather than its
   * invoker context.
   */
  val eventConfirmations  : Int                                = scontext.eventConfirmations
  val onTransactionSubmitted : Try[EthHash] => Unit            = scontext.onTransactionSubmitted

  /**
   * Alternate name for contractAddress.
   */
  def address : EthAddress = this.contractAddress

  /**
   * Declared implicit so Future combinators and invoker calls inside the class can find them; the
   * methods below still pass icontext and econtext explicitly to the invoker calls and their maps.
   */
  implicit val efactory  : Exchanger.Factory = scontext.icontext.efactory
  implicit val poller    : Poller            = scontext.icontext.poller
  implicit val econtext  : ExecutionContext  = scontext.icontext.econtext
  implicit val scheduler : Scheduler         = scontext.scheduler
  implicit val icontext  : Invoker.Context   = scontext.icontext

  /**
   * State-changing calls: each method encodes its arguments with the matching ABI function, signs
   * with the implicit Sender.Signing, sends no ether and returns transaction info rather than a
   * decoded result.
   */
  object transaction {
    /**
     * The nonce argument lets a caller pin the transaction's nonce; the two-argument overload
     * passes stub.Nonce.Auto instead.
     */
    def setOwner( node : sol.Bytes32, owner : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_setOwner_bytes32_address
      val reps = Seq( node, owner )
      // If the arguments cannot be encoded, .get throws here, so the failure escapes the call
      // itself instead of arriving as a failed Future.
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // The signer comes from the implicit sender, and the nonce is handed to the invoker as an
      // Option through toOption.
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      // The submission callback sees both success and failure of sending, so it learns the hash or
      // the send error before any receipt exists.
      futHash.onComplete( onTransactionSubmitted )
      // The outer Future completes as soon as the hash is known; the receipt is fetched as a
      // separate inner Future inside TransactionInfo.Async, so callers wait twice to learn that
      // the transaction was mined.
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def setOwner( node : sol.Bytes32, owner : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = this.setOwner( node, owner, stub.Nonce.Auto )
    /**
     * Same send path as setOwner, encoding the node and resolver address with the setResolver ABI
     * function.
     */
    def setResolver( node : sol.Bytes32, resolver : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_setResolver_bytes32_address
      val reps = Seq( node, resolver )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def setResolver( node : sol.Bytes32, resolver : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = this.setResolver( node, resolver, stub.Nonce.Auto )
    /**
     * Sends ttl as a signed transaction, so any value the function returns is not decoded;
     * constant.ttl is the path that reads the value.
     */
    def ttl( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_ttl_bytes32
      val reps = Seq( node )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def ttl( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = this.ttl( node, stub.Nonce.Auto )
    def setTTL( node : sol.Bytes32, ttl : sol.UInt64, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_setTTL_bytes32_uint64
      // The UInt64 ttl is converted to a BigInt before encoding, the form the encoder takes for
      // integers; the node passes through as is.
      val reps = Seq( node, stub.Utilities.anyIntegralToBigInt( ttl ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def setTTL( node : sol.Bytes32, ttl : sol.UInt64 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      this.setTTL( node, ttl, stub.Nonce.Auto )
    }
    /**
     * Arguments are encoded in the order node, label, owner, which must match the ABI signature of
     * setSubnodeOwner.
     */
    def setSubnodeOwner( node : sol.Bytes32, label : sol.Bytes32, owner : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_setSubnodeOwner_bytes32_bytes32_address
      val reps = Seq( node, label, owner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def setSubnodeOwner( node : sol.Bytes32, label : sol.Bytes32, owner : sol.Address )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      this.setSubnodeOwner( node, label, owner, stub.Nonce.Auto )
    }
    /**
     * Sends the owner lookup as a paid, signed transaction; the owner address itself is only
     * obtainable through constant.owner.
     */
    def owner( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_owner_bytes32
      val reps = Seq( node )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def owner( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = this.owner( node, stub.Nonce.Auto )
    /**
     * Like owner above, a signed transaction whose return value is not decoded.
     */
    def resolver( node : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_resolver_bytes32
      val reps = Seq( node )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )
      val futTransactionInfoAsync = futHash.map( hash => stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext ) )( econtext )
      futTransactionInfoAsync
    }
    def resolver( node : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : Future[stub.TransactionInfo.Async] = this.resolver( node, stub.Nonce.Auto )
  }

  /**
   * Read-only calls: each sends an unsigned call from the sender's address, decodes the reply with
   * the same ABI function and yields the first return value.
   */
  object constant {
    /**
     * Example: a reply holding the single integer 3600 decodes to a one-element vector, whose head
     * becomes sol.UInt64(3600) after conversion through BigInt.
     */
    def ttl( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[sol.UInt64] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_ttl_bytes32
      val reps = Seq( node )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      // Only sender.address is used here, so any stub.Sender works and nothing is signed or sent
      // with value.
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      // A decoding failure throws from .get inside map, which turns it into a failed Future rather
      // than an exception at the call site.
      val futDecodedReps = futDecodedReturnValues.map( failable => failable.get.map( _.value ).toVector )( econtext )
      // Only the head is read; a reply that decodes to no values makes head throw, which also
      // fails the Future.
      val futOut = futDecodedReps.map( decodedReps => sol.UInt64( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) )( econtext )
      futOut
    }
    def owner( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[sol.Address] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_owner_bytes32
      val reps = Seq( node )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( failable => failable.get.map( _.value ).toVector )( econtext )
      // The decoded value is cast rather than converted, so a reply of another type fails the
      // Future with a ClassCastException.
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Address] )( econtext )
      futOut
    }
    /**
     * Same decoding path as owner, using the resolver ABI function.
     */
    def resolver( node : sol.Bytes32 )( implicit sender : stub.Sender ) : Future[sol.Address] = {
      val payment = stub.Payment.None
      val fcn = ENSUtilities.Function_resolver_bytes32
      val reps = Seq( node )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )( econtext )
      val futDecodedReps = futDecodedReturnValues.map( failable => failable.get.map( _.value ).toVector )( econtext )
      val futOut = futDecodedReps.map( decodedReps => decodedReps.head.asInstanceOf[sol.Address] )( econtext )
      futOut
    }
  }

  // confirmed logs of this contract -> decoded stub events -> ENS events
  private lazy val eventProcessor = {
    // Because this is a lazy val, one URL is taken from the load balancer when the first
    // subscriber arrives, and the whole feed keeps using it; the filter limits logs to this
    // contract and waits the configured number of confirmations.
    val eventsPublisher = new ConfirmedLogPublisher( 
      icontext.loadBalancer.nextURL().toExternalForm, 
      jsonrpc.Client.Log.Filter.Query(addresses = contractAddress :: Nil),
      eventConfirmations
    )
    // The first stage decodes raw logs with the registry ABI; the second maps those decoded stub
    // events to AsyncENS.Event values.
    val baseProcessor = new StubEventProcessor( ENSUtilities.ContractAbi )
    val finalProcessor = new ENSUtilities.Event.Processor
    // Each stage subscribes to the previous one, so logs flow publisher, then base processor, then
    // final processor.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    // Only the last stage is returned, so external subscribers see ENS events and never the raw
    // logs or stub events.
    finalProcessor
  }

  /**
   * The first call forces the lazy chain into being, and later subscribers share that same chain
   * and its single log source.
   */
  def subscribe( subscriber : Subscriber[_ >: AsyncENS.Event] ) = eventProcessor.subscribe( subscriber )

  /**
   * Short aliases: view for the read-only calls and txn for the signed transactions.
   */
  val view = constant
  val txn  = transaction
}
