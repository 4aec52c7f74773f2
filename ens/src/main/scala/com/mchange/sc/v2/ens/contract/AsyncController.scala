/*
 * Wraps one deployed contract, identified by its address, in an asynchronous client. The companion
 * builds a Context from a JSON-RPC URL or a load balancer plus defaults, and the class copies that
 * Context's settings into fields and implicits used by every call. The transaction object encodes
 * arguments against ABI function definitions from ControllerUtilities, signs and sends a message,
 * reports the submission to a callback, and returns transaction info whose receipt arrives later.
 * The constant object sends the same encodings as read-only calls and decodes the first return
 * value into a sol type. As a reactive-streams Publisher, the class lazily chains a confirmed-log
 * publisher through two processors, so subscribers receive decoded contract events.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela._

import com.mchange.sc.v1.consuela.ethereum.{EthAddress,EthChainId,EthHash}
import com.mchange.sc.v1.consuela.ethereum.ethabi
import com.mchange.sc.v1.consuela.ethereum.stub.{sol, Context, MarkupOrOverride, Nonce, Payment, Sender, TransactionApprover, TransactionInfo, TransactionLogger, Utilities}
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Client,Invoker}
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{ConfirmedLogPublisher,StubEventProcessor}

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}

import java.nio.charset.StandardCharsets
import scala.collection.immutable
import scala.concurrent.{ExecutionContext,Future}
import scala.concurrent.duration.Duration
import scala.util.Try

import org.reactivestreams.{Publisher,Subscriber}

object AsyncController {
  /**
   * Re-exports the event companion from ControllerUtilities so callers can reach it as
   * AsyncController.Event.
   */
  val Event = ControllerUtilities.Event

  /**
   * Type alias paired with the value above; it is this publisher's element type, and subscribe
   * accepts any Subscriber of it or a supertype.
   */
  type Event = ControllerUtilities.Event

  /**
   * Builds a controller against an already configured Context. The EthAddress.Source type class
   * lets the address be given in any supported form, and it is converted once here so the instance
   * stores a plain EthAddress.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : Context ) : AsyncController = {
    // The Context is passed explicitly to the constructor's implicit parameter list, so the one
    // given to this method is the one the instance keeps.
    new AsyncController( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Convenience builder for a single JSON-RPC endpoint. Every explicit parameter defaults to the
   * matching Context.Default value and every implicit one to a library default, so only the URL
   * and the address are required. The URL is accepted through the URLSource type class.
   */
  def build[T : EthAddress.Source, U : URLSource](
    jsonRpcUrl            : U,
    contractAddress       : T,
    chainId               : Option[EthChainId]            = Context.Default.ChainId,
    gasPriceTweak         : MarkupOrOverride              = Context.Default.GasPriceTweak,
    gasLimitTweak         : MarkupOrOverride              = Context.Default.GasLimitTweak,
    pollPeriod            : Duration                      = Context.Default.PollPeriod,
    pollTimeout           : Duration                      = Context.Default.PollTimeout,
    httpTimeout           : Duration                      = Context.Default.HttpTimeout,
    transactionApprover   : TransactionApprover           = Context.Default.TransactionApprover,
    transactionLogger     : TransactionLogger             = Context.Default.TransactionLogger,
    eventConfirmations    : Int                           = Context.Default.EventConfirmations,
    onTransactionSubmitted: Try[EthHash] => Unit          = Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : AsyncController = {

    // Wraps the one URL in a single-member load balancer, so construction follows the same path as
    // buildLoadBalanced.
    val loadBalancer = LoadBalancer.Single( jsonRpcUrl )

    // Forwards each setting by name and passes the implicits explicitly. This includes the address
    // type-class evidence captured by this method's context bound, which buildLoadBalanced needs
    // for its own bound.
    buildLoadBalanced(
      loadBalancer           = loadBalancer,
      contractAddress        = contractAddress,
      chainId                = chainId,
      gasPriceTweak          = gasPriceTweak,
      gasLimitTweak          = gasLimitTweak,
      pollPeriod             = pollPeriod,
      pollTimeout            = pollTimeout,
      httpTimeout            = httpTimeout,
      transactionApprover    = transactionApprover,
      transactionLogger      = transactionLogger,
      eventConfirmations     = eventConfirmations,
      onTransactionSubmitted = onTransactionSubmitted
    )( implicitly[EthAddress.Source[T]], efactory, poller, scheduler, econtext )
  }

  /**
   * Builds a controller whose Context draws endpoints from the given load balancer. Its defaults
   * repeat those of build, so a change to one parameter list needs the same change in the other to
   * keep the two entry points consistent.
   */
  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer          : LoadBalancer,
    contractAddress       : T,
    chainId               : Option[EthChainId]            = Context.Default.ChainId,
    gasPriceTweak         : MarkupOrOverride              = Context.Default.GasPriceTweak,
    gasLimitTweak         : MarkupOrOverride              = Context.Default.GasLimitTweak,
    pollPeriod            : Duration                      = Context.Default.PollPeriod,
    pollTimeout           : Duration                      = Context.Default.PollTimeout,
    httpTimeout           : Duration                      = Context.Default.HttpTimeout,
    transactionApprover   : TransactionApprover           = Context.Default.TransactionApprover,
    transactionLogger     : TransactionLogger             = Context.Default.TransactionLogger,
    eventConfirmations    : Int                           = Context.Default.EventConfirmations,
    onTransactionSubmitted: Try[EthHash] => Unit          = Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : AsyncController = {

    // All settings and the four implicits are combined into one Context here. The controller later
    // reads them back through scontext and scontext.icontext.
    val scontext = {
      // The implicits go in a separate parameter list and are passed positionally: exchanger
      // factory, poller, scheduler, then execution context.
      Context.fromLoadBalancer(
        loadBalancer           = loadBalancer,
        chainId                = chainId,
        gasPriceTweak          = gasPriceTweak,
        gasLimitTweak          = gasLimitTweak,
        pollPeriod             = pollPeriod,
        pollTimeout            = pollTimeout,
        httpTimeout            = httpTimeout,
        transactionApprover    = transactionApprover,
        transactionLogger      = transactionLogger,
        eventConfirmations     = eventConfirmations,
        onTransactionSubmitted = onTransactionSubmitted
      )( efactory, poller, scheduler, econtext )
    }
    // The address is converted only after the Context exists. The new controller receives that
    // Context as its implicit second parameter list.
    new AsyncController( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * Each instance is bound to one contract address and one Context for its lifetime. The transaction
 * and constant objects below share the fields derived from that Context, and the class itself
 * publishes decoded contract events to reactive-streams subscribers.
 */
final class AsyncController( val contractAddress : EthAddress )( implicit scontext : Context ) extends Publisher[AsyncController.Event] {
  import AsyncController._

  // Context members

  val chainId               = scontext.icontext.chainId
  /**
   * These public vals are evaluated once, at construction, from the Context's icontext. They
   * expose the settings in use without the caller having to reach into scontext.
   */
  val gasPriceTweak         = scontext.icontext.gasPriceTweak
  val gasLimitTweak         = scontext.icontext.gasLimitTweak
  val pollPeriod            = scontext.icontext.pollPeriod
  val pollTimeout           = scontext.icontext.pollTimeout
  val httpTimeout           = scontext.icontext.httpTimeout
  val transactionApprover   = scontext.icontext.transactionApprover
  val transactionLogger     = scontext.icontext.transactionLogger
  /**
   * Unlike the settings above, the confirmation count and the submission callback come from the
   * Context itself rather than its icontext. eventConfirmations configures the log publisher, and
   * onTransactionSubmitted is attached to every transaction call below.
   */
  val eventConfirmations    = scontext.eventConfirmations
  val onTransactionSubmitted    = scontext.onTransactionSubmitted

  /**
   * Declared implicit so that implicit parameters in this class, such as the ExecutionContext
   * required by the Future combinators, resolve from this Context. icontext is also passed
   * explicitly to each Invoker call.
   */
  implicit val efactory  = scontext.icontext.efactory
  implicit val poller    = scontext.icontext.poller
  implicit val econtext  = scontext.icontext.econtext
  implicit val scheduler = scontext.scheduler
  implicit val icontext  = scontext.icontext

  /**
   * Alias for contractAddress.
   */
  def address = this.contractAddress

  /**
   * Each method here sends a signed transaction calling the contract function with the same name.
   * The overload with a Nonce parameter does the work, and the shorter overloads supply
   * Nonce.Auto, plus Payment.None where a payment is accepted. The returned Future completes once
   * the transaction hash is known, not when the transaction is mined; the receipt is a separate
   * Future inside TransactionInfo.Async.
   */
  object transaction {
    /**
     * withdraw has no parameters, so the encoder receives an empty representation list. Under the
     * standard ABI the call data then reduces to the function selector.
     */
    def withdraw( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      // Sends zero value. Only renew and register in this object accept a caller-supplied Payment.
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_withdraw
      val reps     = Nil
      // Encoding runs eagerly, and .get throws if the representations do not fit the function's
      // parameters. Such an error reaches the caller as a thrown exception rather than as a failed
      // Future.
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // Signs with the sender's signer and submits to the contract address. The wei amount comes
      // from the payment, and the Nonce is handed to the Invoker as an Option.
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      // The callback receives the submission outcome as a Try: Success with the hash, or the
      // Failure. It is registered independently of whoever consumes the returned Future and runs
      // on the implicit execution context.
      futHash.onComplete( onTransactionSubmitted )

      // If submission fails, the failure propagates into the returned Future and no receipt lookup
      // is started.
      for {
        hash <- futHash
      } yield {
        // The receipt lookup starts only after the hash exists and is handed over unresolved.
        // Callers can therefore wait for mining separately from submission.
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    /**
     * Shorthand that passes Nonce.Auto.
     */
    def withdraw( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = withdraw( Nonce.Auto )( sender )
    /**
     * The string argument is encoded as its UTF-8 bytes: "abc" becomes three bytes, while a name
     * containing "é" uses two bytes for that one character. The byte length can therefore exceed
     * the character count.
     */
    def valid( name : sol.String, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_valid_string
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def valid( name : sol.String )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = valid( name, Nonce.Auto )( sender )
    /**
     * The sol.Address goes into the representation list unchanged, with no conversion like the one
     * applied to strings and integers.
     */
    def transferOwnership( newOwner : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_transferOwnership_address
      val reps     = immutable.Seq(newOwner)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def transferOwnership( newOwner : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = transferOwnership( newOwner, Nonce.Auto )( sender )
    /**
     * Sending this as a transaction does not decode the boolean the function returns.
     * constant.supportsInterface reads it instead. The four-byte identifier is encoded unchanged.
     */
    def supportsInterface( interfaceID : sol.Bytes4, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_supportsInterface_bytes4
      val reps     = immutable.Seq(interfaceID)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = supportsInterface( interfaceID, Nonce.Auto )( sender )
    /**
     * The single address parameter is encoded unchanged and follows the same submit-then-receipt
     * path as the other calls.
     */
    def setPriceOracle( _prices : sol.Address, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_setPriceOracle_address
      val reps     = immutable.Seq(_prices)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def setPriceOracle( _prices : sol.Address )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = setPriceOracle( _prices, Nonce.Auto )( sender )
    /**
     * Both sol.UInt256 values are widened to BigInt with Utilities.anyIntegralToBigInt before
     * encoding. They are placed in parameter order, minimum then maximum, so swapping the
     * arguments swaps the ABI slots that receive them.
     */
    def setCommitmentAges( _minCommitmentAge : sol.UInt256, _maxCommitmentAge : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_setCommitmentAges_uint256_uint256
      val reps     = immutable.Seq(Utilities.anyIntegralToBigInt(_minCommitmentAge), Utilities.anyIntegralToBigInt(_maxCommitmentAge))
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def setCommitmentAges( _minCommitmentAge : sol.UInt256, _maxCommitmentAge : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = setCommitmentAges( _minCommitmentAge, _maxCommitmentAge, Nonce.Auto )( sender )
    /**
     * Mixes two encodings, UTF-8 bytes for the name followed by a BigInt for the duration. The
     * computed price is not decoded on this path; constant.rentPrice returns it.
     */
    def rentPrice( name : sol.String, duration : sol.UInt256, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_rentPrice_string_uint256
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq, Utilities.anyIntegralToBigInt(duration))
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def rentPrice( name : sol.String, duration : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = rentPrice( name, duration, Nonce.Auto )( sender )
    /**
     * Takes no arguments; like withdraw, it encodes an empty representation list and attaches no
     * value.
     */
    def renounceOwnership( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_renounceOwnership
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def renounceOwnership( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = renounceOwnership( Nonce.Auto )( sender )
    /**
     * One of the two calls here that take a Payment: its amountInWei is the value sent with the
     * transaction, in place of the fixed Payment.None used elsewhere.
     */
    def renew( name : sol.String, duration : sol.UInt256, payment : Payment, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {

      val fcn      = ControllerUtilities.Function_renew_string_uint256
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq, Utilities.anyIntegralToBigInt(duration))
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    /**
     * Sends no value and lets the nonce be chosen automatically. Use an overload taking a Payment
     * to attach wei.
     */
    def renew( name : sol.String, duration : sol.UInt256 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = renew( name, duration, Payment.None, Nonce.Auto )( sender )
    /**
     * Keeps the caller's payment and defaults only the nonce.
     */
    def renew( name : sol.String, duration : sol.UInt256, payment : Payment )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = renew( name, duration, payment, Nonce.Auto )( sender )
    /**
     * Keeps the caller's nonce and sends no value.
     */
    def renew( name : sol.String, duration : sol.UInt256, nonce : Nonce)( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = renew( name, duration, Payment.None, nonce )( sender )
    /**
     * Encodes four parameters in ABI order: the name as UTF-8 bytes, the owner address, the
     * duration widened to BigInt, and the 32-byte secret. The wei attached comes from payment.
     */
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32, payment : Payment, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {

      val fcn      = ControllerUtilities.Function_register_string_address_uint256_bytes32
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq, owner, Utilities.anyIntegralToBigInt(duration), secret)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    /**
     * The three shorter overloads default the payment, the nonce or both. The two five-argument
     * forms are told apart by whether the fifth argument is a Payment or a Nonce.
     */
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] =
      register( name, owner, duration, secret, Payment.None, Nonce.Auto )( sender )
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32, payment : Payment )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] =
      register( name, owner, duration, secret, payment, Nonce.Auto )( sender )
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] =
      register( name, owner, duration, secret, Payment.None, nonce )( sender )
    /**
     * As a transaction this only submits the call; the address the function returns is not decoded
     * here, and constant.owner reads it.
     */
    def owner( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_owner
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def owner( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = owner( Nonce.Auto )( sender )
    /**
     * Zero-argument call that attaches no value. The integer it returns is available only through
     * constant.minCommitmentAge.
     */
    def minCommitmentAge( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_minCommitmentAge
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def minCommitmentAge( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = minCommitmentAge( Nonce.Auto )( sender )
    /**
     * Same zero-argument path as minCommitmentAge, with a different function definition.
     */
    def maxCommitmentAge( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_maxCommitmentAge
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def maxCommitmentAge( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = maxCommitmentAge( Nonce.Auto )( sender )
    /**
     * Encodes the name bytes, the owner and the secret in that order. The Bytes32 the function
     * returns is decoded only by constant.makeCommitment.
     */
    def makeCommitment( name : sol.String, owner : sol.Address, secret : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_makeCommitment_string_address_bytes32
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq, owner, secret)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def makeCommitment( name : sol.String, owner : sol.Address, secret : sol.Bytes32 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = makeCommitment( name, owner, secret, Nonce.Auto )( sender )
    /**
     * The boolean result is not decoded on this path; constant.isOwner returns it.
     */
    def isOwner( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_isOwner
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def isOwner( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = isOwner( Nonce.Auto )( sender )
    /**
     * The single Bytes32 argument is encoded unchanged and no value is attached.
     */
    def commitments( arg1 : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_commitments_bytes32
      val reps     = immutable.Seq(arg1)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def commitments( arg1 : sol.Bytes32 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = commitments( arg1, Nonce.Auto )( sender )
    /**
     * Sends the given Bytes32 commitment unchanged, with zero value.
     */
    def commit( commitment : sol.Bytes32, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_commit_bytes32
      val reps     = immutable.Seq(commitment)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def commit( commitment : sol.Bytes32 )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = commit( commitment, Nonce.Auto )( sender )
    /**
     * Uses the same UTF-8 name encoding as valid and rentPrice. The boolean result is read through
     * constant.available.
     */
    def available( name : sol.String, nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_available_string
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def available( name : sol.String )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = available( name, Nonce.Auto )( sender )
    /**
     * Keeps the contract function's name as it stands. As a transaction it carries no arguments,
     * and its value is read through the constant object.
     */
    def MIN_REGISTRATION_DURATION( nonce : Nonce )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_MIN_REGISTRATION_DURATION
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )

      futHash.onComplete( onTransactionSubmitted )

      for {
        hash <- futHash
      } yield {
        TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )( econtext )
      }
    }
    def MIN_REGISTRATION_DURATION( )( implicit sender : Sender.Signing ) : Future[TransactionInfo.Async] = MIN_REGISTRATION_DURATION( Nonce.Auto )( sender )
  }

  /**
   * Read-only calls. Each method encodes arguments exactly as its transaction counterpart does,
   * but sends them through Invoker.constant from sender.address, with no signer, no nonce and no
   * submission callback. Any Sender works, not only a signing one. The function's return bytes are
   * then decoded and the first output is converted to the declared sol type.
   */
  object constant {
    def valid( name : sol.String )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_valid_string
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // Only the sender's address is passed, with zero value, so nothing is signed.
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      // Decoding uses the same function definition as encoding, so that definition's declared
      // outputs determine how the bytes are split.
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      // This .get runs inside map, so a decoding failure becomes a failed Future rather than a
      // thrown exception. Each decoded value is then unwrapped to its plain value.
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        // Only the first output is used. An empty result makes head fail the Future, and a value
        // of another type fails it with a ClassCastException.
        decodedReps.head.asInstanceOf[sol.Bool]
      }
    }
    /**
     * Same read path as valid, with the four-byte identifier encoded unchanged and the first
     * output cast to sol.Bool.
     */
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_supportsInterface_bytes4
      val reps     = immutable.Seq(interfaceID)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        decodedReps.head.asInstanceOf[sol.Bool]
      }
    }
    /**
     * Encodes the name as UTF-8 bytes and the duration as BigInt, exactly as the transaction form
     * does.
     */
    def rentPrice( name : sol.String, duration : sol.UInt256 )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_rentPrice_string_uint256
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq, Utilities.anyIntegralToBigInt(duration))
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        // Integral outputs are normalized through BigInt before wrapping, so any integral
        // representation produced by the decoder becomes a sol.UInt256.
        sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
      }
    }
    /**
     * Zero-argument read whose single output is cast to sol.Address.
     */
    def owner( )( implicit sender : Sender ) : Future[sol.Address] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_owner
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        decodedReps.head.asInstanceOf[sol.Address]
      }
    }
    /**
     * The output is widened through BigInt into sol.UInt256, as in maxCommitmentAge, commitments
     * and MIN_REGISTRATION_DURATION.
     */
    def minCommitmentAge( )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_minCommitmentAge
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
      }
    }
    /**
     * Identical to minCommitmentAge except for the function definition used to encode and decode.
     */
    def maxCommitmentAge( )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_maxCommitmentAge
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
      }
    }
    /**
     * Arguments are encoded in the same order as in the transaction form, so both paths produce
     * the same call data for the same inputs.
     */
    def makeCommitment( name : sol.String, owner : sol.Address, secret : sol.Bytes32 )( implicit sender : Sender ) : Future[sol.Bytes32] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_makeCommitment_string_address_bytes32
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq, owner, secret)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        // The decoded bytes32 is cast to an immutable byte sequence and rewrapped as sol.Bytes32;
        // a different decoded representation would fail the Future at the cast.
        sol.Bytes32( decodedReps.head.asInstanceOf[immutable.Seq[Byte]] )
      }
    }
    /**
     * Zero-argument read sent from sender.address, which is the only input that differs from one
     * caller to another.
     */
    def isOwner( )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_isOwner
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        decodedReps.head.asInstanceOf[sol.Bool]
      }
    }
    /**
     * Reads with the given Bytes32 as the single argument and returns the first output as
     * sol.UInt256.
     */
    def commitments( arg1 : sol.Bytes32 )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_commitments_bytes32
      val reps     = immutable.Seq(arg1)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
      }
    }
    /**
     * Same UTF-8 name encoding as the transaction form, with the first output cast to sol.Bool.
     */
    def available( name : sol.String )( implicit sender : Sender ) : Future[sol.Bool] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_available_string
      val reps     = immutable.Seq(name.getBytes(StandardCharsets.UTF_8).toImmutableSeq)
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        decodedReps.head.asInstanceOf[sol.Bool]
      }
    }
    /**
     * Zero-argument read; its single output becomes a sol.UInt256 through BigInt.
     */
    def MIN_REGISTRATION_DURATION( )( implicit sender : Sender ) : Future[sol.UInt256] = {
      val payment = Payment.None

      val fcn      = ControllerUtilities.Function_MIN_REGISTRATION_DURATION
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
      val futDecodedReturnValues = futRetBytes.map( bytes => ethabi.decodeReturnValuesForFunction( bytes, fcn ) )
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector )

      for {
        decodedReps <- futDecodedReps
      } yield {
        sol.UInt256( Utilities.anyIntegralToBigInt( decodedReps.head ) )
      }
    }
  }

  // confirmed logs of this contract -> stub events decoded by the ABI -> controller events
  private lazy val eventProcessor = {
    // The publisher is bound to one URL, taken from the load balancer once when the pipeline is
    // first built, and its query filters logs to this contract's address. It is also handed
    // eventConfirmations from the Context.
    val eventsPublisher  = new ConfirmedLogPublisher( icontext.loadBalancer.nextURL.toExternalForm, Client.Log.Filter.Query( List( contractAddress ) ), eventConfirmations )
    // Decodes raw logs against the contract ABI into stub events.
    val baseProcessor    = new StubEventProcessor( ControllerUtilities.ContractAbi )
    // Converts stub events into AsyncController.Event values; subscribers attach to this final
    // stage.
    val finalProcessor   = new ControllerUtilities.Event.Processor

    // Connects the stages in source-to-sink order. Because the val is lazy, none of this happens
    // until the first subscribe call, and later subscribers share this one pipeline.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }
  /**
   * Implements Publisher by forcing the lazy pipeline and attaching the subscriber to its final
   * processor. Every subscriber of one controller therefore receives events from the same stream.
   */
  def subscribe( subscriber : Subscriber[_ >: AsyncController.Event] ) = eventProcessor.subscribe( subscriber )

  /**
   * Aliases: view refers to the read-only constant calls and txn to the transaction calls.
   */
  val view = constant
  val txn  = transaction
}
