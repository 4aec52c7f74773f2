/*
 * Wraps one deployed contract at a fixed address as a Scala object with blocking read calls,
 * signed transaction calls and a reactive-streams publisher of its decoded events. The companion
 * turns either a single JSON-RPC URL or a LoadBalancer, plus the usual gas, polling, timeout and
 * approval settings, into a stub.Context and hands it to the class. The class copies that
 * context's settings into fields and re-exposes its exchanger factory, poller, execution context,
 * scheduler and invoker context as implicits, which every Invoker call and Future map below picks
 * up. Each call ABI-encodes its arguments against a function descriptor from ControllerUtilities
 * and blocks on the resulting Future. Events flow through a chain of processors that is built only
 * when the first subscriber arrives.
 */
package com.mchange.sc.v2.ens.contract;

import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Client.Log.Filter;

import com.mchange.sc.v2.jsonrpc.Exchanger;
import com.mchange.sc.v2.concurrent.{Poller,Scheduler};

import com.mchange.sc.v1.consuela.ethereum.{EthAddress,EthHash,EthChainId,rxblocks,stub};
import com.mchange.sc.v1.consuela._;
import com.mchange.sc.v1.consuela.ethereum.ethabi.{decodeReturnValuesForFunction, callDataForAbiFunctionFromEncoderRepresentations};
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Invoker
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Invoker.futureTransactionReceipt
import com.mchange.sc.v1.consuela.ethereum.stub.sol;

import com.mchange.sc.v2.net.{LoadBalancer,URLSource};

import org.reactivestreams.{Publisher,Subscriber}

import scala.collection.immutable.Seq
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.Duration
import scala.util.Try
import java.nio.charset.StandardCharsets

import ControllerUtilities._;

object Controller {

  /**
   * Re-exports the event companion from ControllerUtilities so callers can write Controller.Event
   * without importing ControllerUtilities themselves.
   */
  val Event = ControllerUtilities.Event;
  /**
   * Type alias matching the value above; Controller publishes exactly this type through subscribe.
   */
  type Event = ControllerUtilities.Event;

  /**
   * Converts any address representation that has an EthAddress.Source instance, such as a hex
   * string or an EthAddress, into an EthAddress, and binds it to a stub.Context that is already in
   * implicit scope.
   */
  def apply[U : EthAddress.Source]( contractAddress : U )( implicit scontext : stub.Context ) : Controller = {
    new Controller( implicitly[EthAddress.Source[U]].toEthAddress( contractAddress ) )( scontext )
  }

  /**
   * Convenience builder for a single endpoint; it wraps the URL in LoadBalancer.Single and
   * otherwise passes every argument unchanged to buildLoadBalanced, so the defaults and behaviour
   * of the two builders stay identical.
   */
  def build[T : EthAddress.Source, U : URLSource]( 
    jsonRpcUrl             : U,
    contractAddress        : T,
    chainId                : Option[EthChainId]               = stub.Context.Default.ChainId,
    gasPriceTweak          : stub.MarkupOrOverride            = stub.Context.Default.GasPriceTweak,
    gasLimitTweak          : stub.MarkupOrOverride            = stub.Context.Default.GasLimitTweak,
    pollPeriod             : Duration                         = stub.Context.Default.PollPeriod,
    pollTimeout            : Duration                         = stub.Context.Default.PollTimeout,
    httpTimeout            : Duration                         = stub.Context.Default.HttpTimeout,
    transactionApprover    : stub.TransactionApprover         = stub.Context.Default.TransactionApprover,
    transactionLogger      : stub.TransactionLogger           = stub.Context.Default.TransactionLogger,
    eventConfirmations     : Int                              = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit             = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : Controller = {
    // The context-bound evidence for T takes the first slot of the implicit list, so it is passed
    // ahead of the four named implicits; changing the order of those implicits here or in
    // buildLoadBalanced would break this explicit call.
    buildLoadBalanced[T]( LoadBalancer.Single( jsonRpcUrl ), contractAddress, chainId, gasPriceTweak, gasLimitTweak, pollPeriod, pollTimeout, httpTimeout, transactionApprover, transactionLogger, eventConfirmations, onTransactionSubmitted )( implicitly[EthAddress.Source[T]], efactory, poller, scheduler, econtext )
  }

  /**
   * Main builder: all settings, including the per-transaction callback and the number of
   * confirmations that events must wait for, end up in one stub.Context that the Controller reads
   * from.
   */
  def buildLoadBalanced[T : EthAddress.Source](
    loadBalancer           : LoadBalancer,
    contractAddress        : T,
    chainId                : Option[EthChainId]               = stub.Context.Default.ChainId,
    gasPriceTweak          : stub.MarkupOrOverride            = stub.Context.Default.GasPriceTweak,
    gasLimitTweak          : stub.MarkupOrOverride            = stub.Context.Default.GasLimitTweak,
    pollPeriod             : Duration                         = stub.Context.Default.PollPeriod,
    pollTimeout            : Duration                         = stub.Context.Default.PollTimeout,
    httpTimeout            : Duration                         = stub.Context.Default.HttpTimeout,
    transactionApprover    : stub.TransactionApprover         = stub.Context.Default.TransactionApprover,
    transactionLogger      : stub.TransactionLogger           = stub.Context.Default.TransactionLogger,
    eventConfirmations     : Int                              = stub.Context.Default.EventConfirmations,
    onTransactionSubmitted : Try[EthHash] => Unit             = stub.Context.Default.OnTransactionSubmitted
  )(implicit
    efactory  : Exchanger.Factory = Exchanger.Factory.Default,
    poller    : Poller            = Poller.Default,
    scheduler : Scheduler         = Scheduler.Default,
    econtext  : ExecutionContext  = ExecutionContext.global
  ) : Controller = {
    // The context is built here with the implicit infrastructure passed explicitly, so the values
    // given to this builder are the ones used and not whatever happens to be in scope at the call
    // site.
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
    // The contract address is resolved once, at construction; contractAddress is fixed for the
    // whole life of the Controller.
    new Controller( implicitly[EthAddress.Source[T]].toEthAddress( contractAddress ) )( scontext )
  }
}
/**
 * A Publisher of Controller events, so any reactive-streams Subscriber can attach through
 * subscribe; the implicit context supplies both the settings and the infrastructure used by every
 * call.
 */
final class Controller( val contractAddress : EthAddress )( implicit scontext : stub.Context ) extends Publisher[Controller.Event] {

  // stub.Context
  val chainId                : Option[EthChainId]       = scontext.icontext.chainId;
  /**
   * The fields from here down are read once from the context at construction and exposed for
   * callers to inspect; later changes to the context object would not be reflected in them.
   */
  val gasPriceTweak          : stub.MarkupOrOverride    = scontext.icontext.gasPriceTweak;
  val gasLimitTweak          : stub.MarkupOrOverride    = scontext.icontext.gasLimitTweak;
  val pollPeriod             : Duration                 = scontext.icontext.pollPeriod;
  val pollTimeout            : Duration                 = scontext.icontext.pollTimeout;
  val httpTimeout            : Duration                 = scontext.icontext.httpTimeout;
  val transactionApprover    : stub.TransactionApprover = scontext.icontext.transactionApprover;
  val transactionLogger      : stub.TransactionLogger   = scontext.icontext.transactionLogger;
  /**
   * Unlike the fields above, this and the next field come from the outer stub.Context and not from
   * icontext; this one sets how many confirmations the event pipeline waits for before it
   * publishes a log.
   */
  val eventConfirmations     : Int                      = scontext.eventConfirmations;
  /**
   * Invoked by every transaction method as soon as sending finishes, with Success of the
   * transaction hash or the Failure from sending, before any receipt is awaited.
   */
  val onTransactionSubmitted : Try[EthHash] => Unit     = scontext.onTransactionSubmitted;

  /**
   * Alias returning the same EthAddress as contractAddress.
   */
  def address = contractAddress;

  /**
   * These three implicits are what Invoker.constant.sendMessage, Invoker.transaction.sendMessage
   * and the Future map and for calls below resolve; removing one would change which instance the
   * compiler finds or stop it compiling.
   */
  implicit val efactory : Exchanger.Factory = scontext.icontext.efactory;
  implicit val poller   : Poller            = scontext.icontext.poller;
  implicit val econtext : ExecutionContext  = scontext.icontext.econtext;

  /**
   * The scheduler and the invoker context are made implicit with inferred types; icontext also
   * supplies the load balancer from which the event publisher takes its URL.
   */
  implicit val scheduler = scontext.scheduler;
  implicit val icontext  = scontext.icontext;

  /**
   * Read-only calls: each method sends a call message with no payment, decodes the contract's
   * return bytes and returns the first decoded value, blocking the calling thread until the result
   * is known.
   */
  object constant {
    /**
     * Encodes the name as the single string argument, runs the call from sender.address and
     * returns the contract's Boolean answer.
     */
    def valid( name : sol.String )( implicit sender : stub.Sender ) : sol.Bool = {
      val payment = stub.Payment.None;
      val fcn = Function_valid_string;

      // A Solidity string is handed to the encoder as its UTF-8 bytes in an immutable Seq; for
      // example "abc" becomes the three bytes 0x61 0x62 0x63.
      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      // callDataForAbiFunctionFromEncoderRepresentations returns a Try, and get throws at once,
      // before anything is sent, if the arguments do not fit the function's parameter types.
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;

      // A constant call is only evaluated by the node and does not create a transaction; the
      // sender is used only as the from address of the call.
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      // Decoding yields a Try; the get on the next line throws inside the Future if the bytes do
      // not match the function's outputs, so the Future fails and Await.result rethrows that
      // exception to the caller.
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      // Only the first decoded value is used; if the call returned no values, head throws and the
      // error surfaces through Await.
      val futOut = futDecodedReps.map { decodedReps => decodedReps.head.asInstanceOf[sol.Bool] }

      // Duration.Inf sets no limit at this level, so any timeout comes only from the context's
      // HTTP settings.
      Await.result( futOut, Duration.Inf )
    }
    /**
     * The four-byte interface id is widened to a plain byte sequence before encoding; the answer
     * is the contract's Boolean result.
     */
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : stub.Sender ) : sol.Bool = {
      val payment = stub.Payment.None;
      val fcn = Function_supportsInterface_bytes4;

      val reps = Seq( interfaceID.widen );
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;

      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => decodedReps.head.asInstanceOf[sol.Bool] }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * Two arguments in ABI order: the name as UTF-8 bytes, then the duration widened and converted
     * to BigInt, which is the representation the uint256 encoder takes.
     */
    def rentPrice( name : sol.String, duration : sol.UInt256 )( implicit sender : stub.Sender ) : sol.UInt256 = {
      val payment = stub.Payment.None;
      val fcn = Function_rentPrice_string_uint256;

      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, stub.Utilities.anyIntegralToBigInt( duration.widen ) )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      // The decoded integral value is turned into a BigInt and wrapped in sol.UInt256, so callers
      // always get the Solidity integer type back whatever type the decoder produced.
      val futOut = futDecodedReps.map { decodedReps => sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * Takes no arguments, so the call data consists only of the function selector; the result is
     * the address stored as owner.
     */
    def owner()( implicit sender : stub.Sender ) : sol.Address = {
      val payment = stub.Payment.None;
      val fcn = Function_owner;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      // The first decoded value is cast straight to sol.Address; a value of another type would
      // fail the Future with a ClassCastException.
      val futOut = futDecodedReps.map( _.head.asInstanceOf[sol.Address] );

      Await.result( futOut, Duration.Inf )
    }
    /**
     * No-argument call returning the contract's minimum commitment age as a uint256.
     */
    def minCommitmentAge()( implicit sender : stub.Sender ) : sol.UInt256 = {
      val payment = stub.Payment.None;
      val fcn = Function_minCommitmentAge;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * No-argument call returning the contract's maximum commitment age as a uint256.
     */
    def maxCommitmentAge()( implicit sender : stub.Sender ) : sol.UInt256 = {
      val payment = stub.Payment.None;
      val fcn = Function_maxCommitmentAge;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * Asks the contract to compute a commitment from the name, owner and secret and returns it
     * without sending a transaction; the result can then be passed to transaction.commit.
     */
    def makeCommitment( name : sol.String, owner : sol.Address, secret : sol.Bytes32 )( implicit sender : stub.Sender ) : sol.Bytes32 = {
      val payment = stub.Payment.None;
      val fcn = Function_makeCommitment_string_address_bytes32;

      // The owner address is passed as it stands, while the secret is widened to a byte sequence;
      // order follows the function signature: string, address, bytes32.
      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, owner, secret.widen )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      // The decoded bytes are cast to Seq[Byte] and wrapped back into a 32-byte Solidity value.
      val futOut = futDecodedReps.map { decodedReps => sol.Bytes32( decodedReps.head.asInstanceOf[Seq[Byte]] ) }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * No-argument call; the answer is computed with sender.address as the caller of the call.
     */
    def isOwner()( implicit sender : stub.Sender ) : sol.Bool = {
      val payment = stub.Payment.None;
      val fcn = Function_isOwner;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => decodedReps.head.asInstanceOf[sol.Bool] }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * Looks up the commitment value as a uint256, keyed by the given 32-byte commitment.
     */
    def commitments( arg1 : sol.Bytes32 )( implicit sender : stub.Sender ) : sol.UInt256 = {
      val payment = stub.Payment.None;
      val fcn = Function_commitments_bytes32;

      val reps = Seq( arg1.widen );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * Encodes the name as UTF-8 bytes and returns the contract's Boolean availability answer.
     */
    def available( name : sol.String )( implicit sender : stub.Sender ) : sol.Bool = {
      val payment = stub.Payment.None;
      val fcn = Function_available_string;

      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => decodedReps.head.asInstanceOf[sol.Bool] }

      Await.result( futOut, Duration.Inf )
    }
    /**
     * No-argument call returning the contract's minimum registration duration as a uint256.
     */
    def MIN_REGISTRATION_DURATION()( implicit sender : stub.Sender ) : sol.UInt256 = {
      val payment = stub.Payment.None;
      val fcn = Function_MIN_REGISTRATION_DURATION;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futRetBytes = Invoker.constant.sendMessage( sender.address, contractAddress, payment.amountInWei, callData );
      val futDecodedReturnValues = futRetBytes.map( bytes => decodeReturnValuesForFunction( bytes, fcn ) );
      val futDecodedReps = futDecodedReturnValues.map( _.get.map( _.value ).toVector );

      val futOut = futDecodedReps.map { decodedReps => sol.UInt256( stub.Utilities.anyIntegralToBigInt( decodedReps.head ) ) }

      Await.result( futOut, Duration.Inf )
    }
  }
  /**
   * Signed calls: every method here sends a real transaction and returns transaction info rather
   * than the function's return value, even for functions that the constant object also offers;
   * each overload without a nonce passes stub.Nonce.Auto.
   */
  object transaction {
    /**
     * Sends withdraw with no arguments and no payment, signed by the sender's signer.
     */
    def withdraw( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_withdraw;

      val reps = Nil;

      // The get throws before signing or sending if the arguments cannot be encoded, so no
      // transaction is submitted in that case.
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      // findSigner supplies the signing key for the sender; the nonce goes to Invoker as an
      // Option, and no ether is attached because payment is None.
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      // The callback runs asynchronously once sending finishes, on success or failure; it is not
      // awaited, so it may run before or after this method returns.
      futHash.onComplete( onTransactionSubmitted );
      // The receipt Future is created only after the hash is known; TransactionInfo.Async pairs
      // that hash with the still-pending receipt.
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      // The first wait ends once the transaction is submitted and rethrows any sending failure;
      // await on the async info then waits for the receipt, so the method returns only with full
      // transaction info.
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    /**
     * Same transaction with stub.Nonce.Auto as the nonce.
     */
    def withdraw()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      withdraw( stub.Nonce.Auto )
    }
    /**
     * Sends valid as a transaction; the Boolean result is not returned, only the transaction info.
     */
    def valid( name : sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_valid_string;

      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )
      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def valid( name : sol.String )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      valid( name, stub.Nonce.Auto )
    }
    /**
     * Sends transferOwnership with the new owner address as its only argument and no payment.
     */
    def transferOwnership( newOwner : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_transferOwnership_address;

      val reps = Seq( newOwner );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    /**
     * Same transfer with stub.Nonce.Auto as the nonce.
     */
    def transferOwnership( newOwner : sol.Address )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      transferOwnership( newOwner, stub.Nonce.Auto )
    }
    /**
     * Sends supportsInterface as a transaction; the interface id is widened to bytes exactly as in
     * the constant version.
     */
    def supportsInterface( interfaceID : sol.Bytes4, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_supportsInterface_bytes4;

      val reps = Seq( interfaceID.widen );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def supportsInterface( interfaceID : sol.Bytes4 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      supportsInterface( interfaceID, stub.Nonce.Auto )
    }
    /**
     * Sends setPriceOracle with the given address as its only argument and no payment.
     */
    def setPriceOracle( _prices : sol.Address, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_setPriceOracle_address;

      val reps = Seq( _prices );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setPriceOracle( _prices : sol.Address )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      setPriceOracle( _prices, stub.Nonce.Auto )
    }
    /**
     * Sends setCommitmentAges; both ages are converted to BigInt and encoded in the order minimum,
     * then maximum, so swapping the arguments swaps the values on chain.
     */
    def setCommitmentAges( _minCommitmentAge : sol.UInt256, _maxCommitmentAge : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_setCommitmentAges_uint256_uint256;

      val reps = Seq( stub.Utilities.anyIntegralToBigInt( _minCommitmentAge.widen ), stub.Utilities.anyIntegralToBigInt( _maxCommitmentAge.widen ) );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def setCommitmentAges( _minCommitmentAge : sol.UInt256, _maxCommitmentAge : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      setCommitmentAges( _minCommitmentAge, _maxCommitmentAge, stub.Nonce.Auto )
    }
    /**
     * Sends rentPrice as a transaction; the computed price is not returned, only the transaction
     * info.
     */
    def rentPrice( name : sol.String, duration : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_rentPrice_string_uint256;

      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, stub.Utilities.anyIntegralToBigInt( duration.widen ) )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def rentPrice( name : sol.String, duration : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      rentPrice( name, duration, stub.Nonce.Auto )
    }
    /**
     * Sends renounceOwnership with no arguments and no payment.
     */
    def renounceOwnership( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_renounceOwnership;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def renounceOwnership()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      renounceOwnership( stub.Nonce.Auto )
    }
    /**
     * One of the two transaction families that take a payment; payment.amountInWei is sent as the
     * transaction's value together with the encoded name and duration.
     */
    def renew( name : sol.String, duration : sol.UInt256, payment : stub.Payment, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val fcn = Function_renew_string_uint256;

      // Name as UTF-8 bytes, then the duration as a BigInt, matching the string and uint256
      // parameters of the function.
      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, stub.Utilities.anyIntegralToBigInt( duration.widen ) )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Sends no payment and lets the nonce be chosen automatically, via the full four-argument
     * overload.
     */
    def renew( name : sol.String, duration : sol.UInt256 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      renew( name, duration, stub.Payment.None, stub.Nonce.Auto )
    }

    /**
     * Uses the given payment with an automatic nonce.
     */
    def renew( name : sol.String, duration : sol.UInt256, payment : stub.Payment )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      renew( name, duration, payment, stub.Nonce.Auto )
    }

    /**
     * Uses an explicit nonce but attaches no payment.
     */
    def renew( name : sol.String, duration : sol.UInt256, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      renew( name, duration, stub.Payment.None, nonce )
    }

    /**
     * Sends register with the given payment as the transaction value; arguments are encoded in the
     * order name, owner, duration, secret, which must match the function signature.
     */
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32, payment : stub.Payment, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val fcn = Function_register_string_address_uint256_bytes32;

      // Each argument is converted to its encoder representation: UTF-8 bytes, the address itself,
      // a BigInt, then the secret widened to bytes.
      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, owner, stub.Utilities.anyIntegralToBigInt( duration.widen ), secret.widen )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }

    /**
     * Registers with no payment and an automatic nonce.
     */
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      register( name, owner, duration, secret, stub.Payment.None, stub.Nonce.Auto )
    }

    /**
     * Registers with the given payment and an automatic nonce.
     */
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32, payment : stub.Payment )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      register( name, owner, duration, secret, payment, stub.Nonce.Auto )
    }

    /**
     * Registers with an explicit nonce and no payment.
     */
    def register( name : sol.String, owner : sol.Address, duration : sol.UInt256, secret : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      register( name, owner, duration, secret, stub.Payment.None, nonce )
    }

    /**
     * Sends owner as a transaction; the owner address is not returned, only the transaction info.
     */
    def owner( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_owner;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def owner()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      owner( stub.Nonce.Auto )
    }
    /**
     * Sends minCommitmentAge as a transaction, with no arguments and no payment.
     */
    def minCommitmentAge( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_minCommitmentAge;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def minCommitmentAge()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      minCommitmentAge( stub.Nonce.Auto )
    }
    /**
     * Sends maxCommitmentAge as a transaction, with no arguments and no payment.
     */
    def maxCommitmentAge( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_maxCommitmentAge;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def maxCommitmentAge()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      maxCommitmentAge( stub.Nonce.Auto )
    }
    /**
     * Sends makeCommitment as a transaction; the computed commitment is not returned, so
     * constant.makeCommitment is the way to obtain it.
     */
    def makeCommitment( name : sol.String, owner : sol.Address, secret : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_makeCommitment_string_address_bytes32;

      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq, owner, secret.widen )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def makeCommitment( name : sol.String, owner : sol.Address, secret : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      makeCommitment( name, owner, secret, stub.Nonce.Auto )
    }
    /**
     * Sends isOwner as a transaction, with no arguments and no payment.
     */
    def isOwner( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_isOwner;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def isOwner()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      isOwner( stub.Nonce.Auto )
    }
    /**
     * Sends commitments as a transaction, keyed by the given 32-byte value.
     */
    def commitments( arg1 : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_commitments_bytes32;

      val reps = Seq( arg1.widen );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def commitments( arg1 : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      commitments( arg1, stub.Nonce.Auto )
    }
    /**
     * Sends commit with the 32-byte commitment as its only argument and no payment.
     */
    def commit( commitment : sol.Bytes32, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_commit_bytes32;

      val reps = Seq( commitment.widen );

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    /**
     * Same commit with stub.Nonce.Auto as the nonce.
     */
    def commit( commitment : sol.Bytes32 )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      commit( commitment, stub.Nonce.Auto )
    }
    /**
     * Sends available as a transaction; the Boolean answer is not returned.
     */
    def available( name : sol.String, nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_available_string;

      val reps = Seq( name.getBytes( StandardCharsets.UTF_8 ).toImmutableSeq )

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def available( name : sol.String )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      available( name, stub.Nonce.Auto )
    }
    /**
     * Sends MIN_REGISTRATION_DURATION as a transaction, with no arguments and no payment.
     */
    def MIN_REGISTRATION_DURATION( nonce : stub.Nonce )( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      val payment = stub.Payment.None;
      val fcn = Function_MIN_REGISTRATION_DURATION;

      val reps = Nil;

      val callData = callDataForAbiFunctionFromEncoderRepresentations( reps, fcn ).get;
      val futHash = Invoker.transaction.sendMessage( sender.findSigner(), contractAddress, payment.amountInWei, callData, nonce.toOption );
      futHash.onComplete( onTransactionSubmitted );
      val futTransactionInfoAsync = {
        for {
          hash <- futHash
        } yield {
          stub.TransactionInfo.Async.fromClientTransactionReceipt( hash, futureTransactionReceipt( hash ) );
        }
      }
      Await.result( futTransactionInfoAsync, Duration.Inf ).await
    }
    def MIN_REGISTRATION_DURATION()( implicit sender : stub.Sender.Signing ) : stub.TransactionInfo = {
      MIN_REGISTRATION_DURATION( stub.Nonce.Auto )
    }
  }

  // confirmed logs of this contract are decoded into stub events, then into Controller events
  lazy private val eventProcessor : Event.Processor = {
    // The URL is taken from the load balancer once, when the pipeline is first built; logs are
    // filtered to this contract's address only and released after eventConfirmations
    // confirmations.
    val eventsPublisher = new rxblocks.ConfirmedLogPublisher( icontext.loadBalancer.nextURL.toExternalForm, new Filter.Query( contractAddress :: Nil ), eventConfirmations )
    // Decodes raw logs into stub events using the contract ABI from ControllerUtilities.
    val baseProcessor   = new rxblocks.StubEventProcessor( ControllerUtilities.ContractAbi ) 
    // Turns decoded stub events into Controller events; this last stage is what subscribers attach
    // to.
    val finalProcessor  = new ControllerUtilities.Event.Processor
    // Links the stages in order: log publisher, then ABI decoder, then Controller event processor.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }
  /**
   * The first subscribe forces the lazy pipeline to be built; every later subscriber attaches to
   * the same final processor instead of starting a new publisher.
   */
  override def subscribe( subscriber : Subscriber[_ >: Event] ) : Unit = eventProcessor.subscribe( subscriber );

  /**
   * Alternative names for the constant and transaction objects; they refer to the same objects.
   */
  val view = constant;
  val txn = transaction;
}
