/*
 * Wraps one deployed contract at a fixed address as a typed Scala client, with a companion that
 * builds it from a JSON-RPC URL or a load balancer. Every call encodes its arguments with the ABI
 * definitions in DeedUtilities. It then either signs and sends a transaction through
 * Invoker.transaction (exposed as txn) or runs a read-only call through Invoker.constant (exposed
 * as view), and blocks the caller until the result is ready. All network settings and execution
 * resources come from the single stub Context given at construction. The class is also a
 * reactive-streams Publisher of decoded contract events, and its log pipeline is built lazily on
 * the first subscription.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v2.concurrent.{Poller,Scheduler}
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.{LoadBalancer,URLSource}
import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum.{ethabi,EthAddress,EthChainId,EthHash}
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Client,Invoker}
import com.mchange.sc.v1.consuela.ethereum.rxblocks
import com.mchange.sc.v1.consuela.ethereum.stub
import stub.{sol, MarkupOrOverride, Nonce, Payment, Sender, TransactionApprover, TransactionInfo, TransactionLogger}
import stub.Context

import com.mchange.sc.v3.failable._

import org.reactivestreams.{Publisher, Subscriber}

import scala.collection._

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.Duration

import scala.util.Try

object Deed {
  /**
   * Re-exports the event companion and type from DeedUtilities so that Deed.Event names both, as
   * the Publisher type parameter and the subscribe signature below require.
   */
  val Event = DeedUtilities.Event
  type Event = DeedUtilities.Event

  /**
   * Converts any address-like value that has an EthAddress.Source instance, and takes the stub
   * Context implicitly from the caller rather than building one.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : Context ) : Deed = {
    new Deed( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )
  }

  /**
   * Convenience form for a single endpoint: it wraps the URL in LoadBalancer.Single and delegates
   * to buildLoadBalanced with the same settings. The implicits are passed on explicitly so the T
   * context bound and the caller-supplied resources reach the delegate as given.
   */
  def build[T: EthAddress.Source, U : URLSource](
    jsonRpcUrl           : U,
    contractAddress      : T,
    chainId              : Option[EthChainId]     = Context.Default.ChainId,
    gasPriceTweak        : MarkupOrOverride       = Context.Default.GasPriceTweak,
    gasLimitTweak        : MarkupOrOverride       = Context.Default.GasLimitTweak,
    pollPeriod           : Duration               = Context.Default.PollPeriod,
    pollTimeout          : Duration               = Context.Default.PollTimeout,
    httpTimeout          : Duration               = Context.Default.HttpTimeout,
    transactionApprover  : TransactionApprover    = Context.Default.TransactionApprover,
    transactionLogger    : TransactionLogger      = Context.Default.TransactionLogger,
    eventConfirmations   : Int                    = Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit = Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : Deed = {
    buildLoadBalanced (
      LoadBalancer.Single( jsonRpcUrl  ),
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
   * Every optional setting defaults to Context.Default, and the four implicits fall back to the
   * library defaults and the global execution context when the caller supplies none.
   */
  def buildLoadBalanced[T: EthAddress.Source](
    loadBalancer         : LoadBalancer,
    contractAddress      : T,
    chainId              : Option[EthChainId]     = Context.Default.ChainId,
    gasPriceTweak        : MarkupOrOverride       = Context.Default.GasPriceTweak,
    gasLimitTweak        : MarkupOrOverride       = Context.Default.GasLimitTweak,
    pollPeriod           : Duration               = Context.Default.PollPeriod,
    pollTimeout          : Duration               = Context.Default.PollTimeout,
    httpTimeout          : Duration               = Context.Default.HttpTimeout,
    transactionApprover  : TransactionApprover    = Context.Default.TransactionApprover,
    transactionLogger    : TransactionLogger      = Context.Default.TransactionLogger,
    eventConfirmations   : Int                    = Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit = Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : Deed = {
    // Assembles the stub Context from which every later call on the Deed reads its chain id, gas
    // tweaks, timeouts, approver, logger and executors.
    val scontext = {
      Context.fromLoadBalancer (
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
    }
    // The address is converted only after the Context is built, and the Context is handed to the
    // constructor explicitly.
    new Deed( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }

}
/**
 * The constructor only reads from the Context; no network call happens until a method in
 * transaction or constant runs or a subscriber arrives.
 */
final class Deed( val contractAddress : EthAddress )( implicit scontext : Context ) extends Publisher[Deed.Event] {
  /**
   * These vals copy settings from the Context once, at construction. Of them,
   * onTransactionSubmitted and eventConfirmations are read by the methods below, while the
   * invocations take everything else through icontext.
   */
  val chainId              = scontext.icontext.chainId
  val gasPriceTweak        = scontext.icontext.gasPriceTweak
  val gasLimitTweak        = scontext.icontext.gasLimitTweak
  val pollPeriod           = scontext.icontext.pollPeriod
  val pollTimeout          = scontext.icontext.pollTimeout
  val httpTimeout          = scontext.icontext.httpTimeout
  val transactionApprover  = scontext.icontext.transactionApprover
  val transactionLogger    = scontext.icontext.transactionLogger
  val eventConfirmations   = scontext.eventConfirmations
  val onTransactionSubmitted = scontext.onTransactionSubmitted

  def address = this.contractAddress

  /**
   * Puts the Context's exchanger factory, poller, execution context and invoker context in
   * implicit scope. econtext in particular runs every Future map and onComplete callback in this
   * class.
   */
  implicit val efactory    = scontext.icontext.efactory
  implicit val poller      = scontext.icontext.poller
  implicit val econtext    = scontext.icontext.econtext
  implicit val scheduler   = scontext.scheduler // we specifically want the Context scheduler
  implicit val icontext    = scontext.icontext

  /**
   * Each method here signs and sends a state-changing transaction and blocks until a
   * TransactionInfo is ready, using the matching function definition from DeedUtilities.
   */
  object transaction {
    /**
     * Encodes newValue as a uint256 argument, sends it from the sender's signer with
     * payment.amountInWei attached, and waits. For example, setBalance(x) resolves to
     * setBalance(x, Payment.None, Nonce.Auto), so no value is attached and the nonce is left to
     * Nonce.Auto.
     */
    def setBalance( newValue : sol.UInt256, payment : Payment, nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val fcn      = DeedUtilities.Function_setBalance_uint256
      // widen and anyIntegralToBigInt turn the sol.UInt256 into the BigInt representation the ABI
      // encoder takes.
      val reps     = immutable.Seq( stub.Utilities.anyIntegralToBigInt( newValue.widen ) )
      // .get unwraps the encoding result, so an argument that cannot be encoded throws here,
      // before anything is sent.
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // The nonce is passed as an Option; the result is a future of the transaction hash.
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      // Reports the submission outcome, success or failure, to the Context's callback on econtext.
      // The callback runs alongside the blocking wait below, and its timing relative to this
      // method's return is not fixed.
      futHash.onComplete( onTransactionSubmitted )

      // A receipt future is requested only once the hash exists, so a failed submission fails this
      // future too and no receipt is fetched.
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      // Blocks with no timeout for the hash, then await on the async info waits for the receipt
      // future. Await.result rethrows a failed submission to the caller here.
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    /**
     * These shorthand overloads fill in Payment.None and/or Nonce.Auto and call the full form.
     */
    def setBalance( newValue : sol.UInt256 )(implicit sender : Sender.Signing) : TransactionInfo = this.setBalance( newValue, Payment.None, Nonce.Auto )( sender )
    def setBalance( newValue : sol.UInt256, payment : Payment )(implicit sender : Sender.Signing) : TransactionInfo = this.setBalance( newValue, payment, Nonce.Auto )( sender )
    def setBalance( newValue : sol.UInt256, nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = this.setBalance( newValue, Payment.None, nonce )( sender )

    /**
     * Uses the same send-and-wait sequence as setBalance, but payment is fixed to Payment.None, so
     * only the nonce can be chosen.
     */
    def setRegistrar( newRegistrar : sol.Address, nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_setRegistrar_address
      // An address is its own encoder representation, so unlike the uint256 arguments it needs no
      // conversion.
      val reps     = immutable.Seq( newRegistrar )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setRegistrar( newRegistrar : sol.Address )(implicit sender : Sender.Signing) : TransactionInfo = this.setRegistrar( newRegistrar, Nonce.Auto )( sender )

    /**
     * refundRatio is converted like setBalance's value, and no value is attached to the
     * transaction.
     */
    def closeDeed( refundRatio : sol.UInt256, nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_closeDeed_uint256
      val reps     = immutable.Seq( stub.Utilities.anyIntegralToBigInt( refundRatio.widen ) )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def closeDeed( refundRatio : sol.UInt256 )(implicit sender : Sender.Signing) : TransactionInfo = this.closeDeed( refundRatio, Nonce.Auto )( sender )

    /**
     * Sends owner as a signed transaction with no arguments. The returned TransactionInfo carries
     * the receipt rather than a decoded address; constant.owner returns the address.
     */
    def owner( nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_owner
      // Nil encodes an empty argument list, so the call data is just the function selector.
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def owner()(implicit sender : Sender.Signing) : TransactionInfo = this.owner( Nonce.Auto )( sender )

    /**
     * Like owner, this is a zero-argument function sent as a transaction; the returned
     * TransactionInfo does not decode the registrar address.
     */
    def registrar( nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_registrar
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def registrar()(implicit sender : Sender.Signing) : TransactionInfo = this.registrar( Nonce.Auto )( sender )

    /**
     * Encodes newOwner directly, as setRegistrar does, and blocks until the receipt is available.
     */
    def setOwner( newOwner : sol.Address, nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_setOwner_address
      val reps     = immutable.Seq( newOwner )
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setOwner( newOwner : sol.Address )(implicit sender : Sender.Signing) : TransactionInfo = this.setOwner( newOwner, Nonce.Auto )( sender )

    /**
     * A zero-argument transaction with no value attached; like the others, this wait has no
     * timeout of its own.
     */
    def destroyDeed( nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_destroyDeed
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def destroyDeed()(implicit sender : Sender.Signing) : TransactionInfo = this.destroyDeed( Nonce.Auto )( sender )

    /**
     * Another zero-argument transaction; constant.creationDate is the form that returns the value
     * itself.
     */
    def creationDate( nonce : Nonce )(implicit sender : Sender.Signing) : TransactionInfo = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_creationDate
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption )( icontext )
      futHash.onComplete( onTransactionSubmitted )

      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          TransactionInfo.Async.fromClientTransactionReceipt( hash, Invoker.futureTransactionReceipt( hash )( icontext ) )
        }
      }

      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def creationDate()(implicit sender : Sender.Signing) : TransactionInfo = this.creationDate( Nonce.Auto )( sender )
  }
  /**
   * Read-only calls: each sends call data from sender.address without signing, decodes the
   * returned bytes against the same ABI function, and blocks until the first return value is
   * converted.
   */
  object constant {
    /**
     * Decoding runs in three future steps: raw bytes, then a Failable of decoded values, then a
     * vector of plain values. A decoding failure throws at failable.get and an empty result throws
     * at head, and Await.result rethrows either one.
     */
    def owner()(implicit sender : Sender) : sol.Address = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_owner
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      // Here the sender needs only an address, not a signer, because no transaction is created.
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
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
          failable.get.map( _.value ).toVector
        }
      }
      val futOut = {
        for{
          decodedReps <- futDecodedReps
        } yield {
          // Only the first decoded value is used, and it is cast to EthAddress; a value of another
          // type fails with ClassCastException inside the future.
          decodedReps.head.asInstanceOf[EthAddress]
        }
      }
      Await.result( futOut, Duration.Inf )
    }
    /**
     * Same flow as owner, reading the registrar address instead.
     */
    def registrar()(implicit sender : Sender) : sol.Address = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_registrar
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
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
          failable.get.map( _.value ).toVector
        }
      }
      val futOut = {
        for{
          decodedReps <- futDecodedReps
        } yield {
          decodedReps.head.asInstanceOf[EthAddress]
        }
      }
      Await.result( futOut, Duration.Inf )
    }
    /**
     * Returns a uint256 by widening the first decoded integral value to BigInt and wrapping it as
     * sol.UInt256.
     */
    def creationDate()(implicit sender : Sender) : sol.UInt256 = {
      val payment  = Payment.None
      val fcn      = DeedUtilities.Function_creationDate
      val reps     = Nil
      val callData = ethabi.callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData )( icontext )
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
          failable.get.map( _.value ).toVector
        }
      }
      val futOut = {
        for{
          decodedReps <- futDecodedReps
        } yield {
          // For example, a decoded value of 1500000000 becomes BigInt(1500000000) and then a
          // sol.UInt256 holding that number.
          sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) )
        }
      }
      Await.result( futOut, Duration.Inf )
    }
  }

  /**
   * Built on first access, so no log subscription or node connection exists until the first
   * subscribe. The endpoint is taken once from the load balancer's nextURL, so all later
   * subscribers share that URL.
   */
  private lazy val eventProcessor : DeedUtilities.Event.Processor = {
    val eventsPublisher = {
      import Client.Log.Filter
      // Requests only logs emitted by this contract's address, using the Context's confirmation
      // count.
      new rxblocks.ConfirmedLogPublisher(
        url           = this.icontext.loadBalancer.nextURL.toExternalForm,
        filter        = Filter.Query( addresses = immutable.Seq( contractAddress ) ),
        confirmations = this.eventConfirmations
      )( efactory = this.efactory, scheduler = this.scheduler, econtext = this.econtext )
    }
    // Decodes raw logs against the contract ABI; the final processor then yields Deed.Event values
    // from them.
    val baseProcessor = {
      new rxblocks.StubEventProcessor( DeedUtilities.ContractAbi )( scheduler = this.scheduler, econtext = this.econtext )
    }
    val finalProcessor = new DeedUtilities.Event.Processor( scheduler = this.scheduler, econtext = this.econtext )

    // Wires the publisher to the base processor and the base processor to the final one. Only the
    // final stage is returned, so every external subscriber attaches at its end.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )

    finalProcessor
  }

  /**
   * Each subscriber joins the single shared pipeline, and the first call triggers its
   * construction.
   */
  def subscribe( subscriber : Subscriber[_ >: Deed.Event] ) : Unit = eventProcessor.subscribe( subscriber )

  /**
   * Aliases: view is the read-only constant object and txn is the transaction object.
   */
  val view = this.constant
  val txn  = this.transaction
}
