/*
 * Binds a fixed contract ABI and turns that contract's logs into typed Scala events. The ABI lists
 * registration functions such as commit, register, renew and rentPrice, plus four events. The ABI
 * is parsed once, function and event descriptors are picked from it by position, and hard-coded
 * signature topics identify each event. Each event case class has a companion whose apply checks
 * the topic and casts the decoded inputs. fetch pulls recorded logs over JSON-RPC, collect
 * extracts events from a transaction's info, and Publisher chains a ConfirmedLogPublisher, a
 * StubEventProcessor and a typed Processor into a reactive stream, with Event.apply routing each
 * decoded event by name.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela._
import com.mchange.sc.v1.consuela.ethereum._
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Abi, Client}
import Client.Log.Filter
import com.mchange.sc.v1.consuela.ethereum.specification.Types.ByteSeqExact32
import com.mchange.sc.v1.consuela.ethereum.ethabi.{Encoder,SolidityEvent}
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{SimpleProcessor, StubEventProcessor}
import com.mchange.sc.v1.consuela.ethereum.stub.{sol, Context, TransactionInfo, UnexpectedEventException, Utilities}
import com.mchange.sc.v1.log.MLevel._
import com.mchange.sc.v2.concurrent.Scheduler
import com.mchange.sc.v2.net.URLSource
import com.mchange.sc.v3.failable.Failable
import play.api.libs.json.Json
import scala.concurrent.{ExecutionContext, Future}
import scala.collection._
import java.nio.charset.StandardCharsets.UTF_8

object ControllerUtilities {

  /**
   * Lazy so the logger is built on first use; it is the implicit target of the WARNING.log calls
   * in each fetch.
   */
  private implicit lazy val logger = mlogger( this )

  /**
   * Parsed when the object is first initialized: play-json's as[Abi] throws if the text does not
   * read as an Abi, so a malformed edit fails at that point rather than later. It holds nineteen
   * functions, four events and a constructor, and it is the single ABI handed to collectForAbi and
   * to every StubEventProcessor below.
   */
  val ContractAbi : Abi = Json.parse("[{\"outputs\":[{\"name\":\"\",\"type\":\"uint256\"}],\"constant\":true,\"payable\":false,\"inputs\":[],\"name\":\"MIN_REGISTRATION_DURATION\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"bool\"}],\"constant\":true,\"payable\":false,\"inputs\":[{\"name\":\"name\",\"type\":\"string\"}],\"name\":\"available\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":false,\"inputs\":[{\"name\":\"commitment\",\"type\":\"bytes32\"}],\"name\":\"commit\",\"stateMutability\":\"nonpayable\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"uint256\"}],\"constant\":true,\"payable\":false,\"inputs\":[{\"name\":\"\",\"type\":\"bytes32\"}],\"name\":\"commitments\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"bool\"}],\"constant\":true,\"payable\":false,\"inputs\":[],\"name\":\"isOwner\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"bytes32\"}],\"constant\":true,\"payable\":false,\"inputs\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"owner\",\"type\":\"address\"},{\"name\":\"secret\",\"type\":\"bytes32\"}],\"name\":\"makeCommitment\",\"stateMutability\":\"pure\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"uint256\"}],\"constant\":true,\"payable\":false,\"inputs\":[],\"name\":\"maxCommitmentAge\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"uint256\"}],\"constant\":true,\"payable\":false,\"inputs\":[],\"name\":\"minCommitmentAge\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"address\"}],\"constant\":true,\"payable\":false,\"inputs\":[],\"name\":\"owner\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":true,\"inputs\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"owner\",\"type\":\"address\"},{\"name\":\"duration\",\"type\":\"uint256\"},{\"name\":\"secret\",\"type\":\"bytes32\"}],\"name\":\"register\",\"stateMutability\":\"payable\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":true,\"inputs\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"duration\",\"type\":\"uint256\"}],\"name\":\"renew\",\"stateMutability\":\"payable\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":false,\"inputs\":[],\"name\":\"renounceOwnership\",\"stateMutability\":\"nonpayable\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"uint256\"}],\"constant\":true,\"payable\":false,\"inputs\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"duration\",\"type\":\"uint256\"}],\"name\":\"rentPrice\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":false,\"inputs\":[{\"name\":\"_minCommitmentAge\",\"type\":\"uint256\"},{\"name\":\"_maxCommitmentAge\",\"type\":\"uint256\"}],\"name\":\"setCommitmentAges\",\"stateMutability\":\"nonpayable\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":false,\"inputs\":[{\"name\":\"_prices\",\"type\":\"address\"}],\"name\":\"setPriceOracle\",\"stateMutability\":\"nonpayable\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"bool\"}],\"constant\":true,\"payable\":false,\"inputs\":[{\"name\":\"interfaceID\",\"type\":\"bytes4\"}],\"name\":\"supportsInterface\",\"stateMutability\":\"pure\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":false,\"inputs\":[{\"name\":\"newOwner\",\"type\":\"address\"}],\"name\":\"transferOwnership\",\"stateMutability\":\"nonpayable\",\"type\":\"function\"},{\"outputs\":[{\"name\":\"\",\"type\":\"bool\"}],\"constant\":true,\"payable\":false,\"inputs\":[{\"name\":\"name\",\"type\":\"string\"}],\"name\":\"valid\",\"stateMutability\":\"view\",\"type\":\"function\"},{\"outputs\":[],\"constant\":false,\"payable\":false,\"inputs\":[],\"name\":\"withdraw\",\"stateMutability\":\"nonpayable\",\"type\":\"function\"},{\"inputs\":[{\"name\":\"name\",\"type\":\"string\",\"indexed\":false},{\"name\":\"label\",\"type\":\"bytes32\",\"indexed\":true},{\"name\":\"owner\",\"type\":\"address\",\"indexed\":true},{\"name\":\"cost\",\"type\":\"uint256\",\"indexed\":false},{\"name\":\"expires\",\"type\":\"uint256\",\"indexed\":false}],\"name\":\"NameRegistered\",\"anonymous\":false,\"type\":\"event\"},{\"inputs\":[{\"name\":\"name\",\"type\":\"string\",\"indexed\":false},{\"name\":\"label\",\"type\":\"bytes32\",\"indexed\":true},{\"name\":\"cost\",\"type\":\"uint256\",\"indexed\":false},{\"name\":\"expires\",\"type\":\"uint256\",\"indexed\":false}],\"name\":\"NameRenewed\",\"anonymous\":false,\"type\":\"event\"},{\"inputs\":[{\"name\":\"oracle\",\"type\":\"address\",\"indexed\":true}],\"name\":\"NewPriceOracle\",\"anonymous\":false,\"type\":\"event\"},{\"inputs\":[{\"name\":\"previousOwner\",\"type\":\"address\",\"indexed\":true},{\"name\":\"newOwner\",\"type\":\"address\",\"indexed\":true}],\"name\":\"OwnershipTransferred\",\"anonymous\":false,\"type\":\"event\"},{\"payable\":false,\"inputs\":[{\"name\":\"_base\",\"type\":\"address\"},{\"name\":\"_prices\",\"type\":\"address\"},{\"name\":\"_minCommitmentAge\",\"type\":\"uint256\"},{\"name\":\"_maxCommitmentAge\",\"type\":\"uint256\"}],\"stateMutability\":\"nonpayable\",\"type\":\"constructor\"}]").as[Abi]

  /**
   * Each name is bound by position alone, in the order of the JSON listing: index 0 is
   * MIN_REGISTRATION_DURATION, the first function written, and index 18 is withdraw, the last.
   * Adding, removing or reordering an entry in ContractAbi, or any change in how Abi orders its
   * functions, silently points these names at other functions.
   */
  val Function_withdraw = ContractAbi.functions(18)
  val Function_valid_string = ContractAbi.functions(17)
  val Function_transferOwnership_address = ContractAbi.functions(16)
  val Function_supportsInterface_bytes4 = ContractAbi.functions(15)
  val Function_setPriceOracle_address = ContractAbi.functions(14)
  val Function_setCommitmentAges_uint256_uint256 = ContractAbi.functions(13)
  val Function_rentPrice_string_uint256 = ContractAbi.functions(12)
  val Function_renounceOwnership = ContractAbi.functions(11)
  val Function_renew_string_uint256 = ContractAbi.functions(10)
  val Function_register_string_address_uint256_bytes32 = ContractAbi.functions(9)
  val Function_owner = ContractAbi.functions(8)
  val Function_minCommitmentAge = ContractAbi.functions(7)
  val Function_maxCommitmentAge = ContractAbi.functions(6)
  val Function_makeCommitment_string_address_bytes32 = ContractAbi.functions(5)
  val Function_isOwner = ContractAbi.functions(4)
  val Function_commitments_bytes32 = ContractAbi.functions(3)
  val Function_commit_bytes32 = ContractAbi.functions(2)
  val Function_available_string = ContractAbi.functions(1)
  val Function_MIN_REGISTRATION_DURATION = ContractAbi.functions(0)

  /**
   * These use the same positional binding as the functions, in JSON order. events(0) is
   * NameRegistered, listed first, and events(3) is OwnershipTransferred, listed last.
   */
  val Event_OwnershipTransferred_address_address = ContractAbi.events(3)
  val Event_NewPriceOracle_address = ContractAbi.events(2)
  val Event_NameRenewed_string_bytes32_uint256_uint256 = ContractAbi.events(1)
  val Event_NameRegistered_string_bytes32_address_uint256_uint256 = ContractAbi.events(0)

  /**
   * Each constant serves twice: the matching companion's apply requires
   * SolidityEvent.computeIdentifierTopic of its ABI event to equal it, and fetch and fromUrl use
   * it as the exact first-topic restriction. If a constant and the ABI entry disagreed, that
   * event's apply would throw on every call and its filters would match no logs from this ABI.
   */
  val EventSignatureTopic_OwnershipTransferred_address_address : ByteSeqExact32 = EthLogEntry.Topic( "8be0079c531659141344cd1fd0a4f28419497f9722a3daafe3b4186f6b6457e0".decodeHex )
  val EventSignatureTopic_NewPriceOracle_address : ByteSeqExact32 = EthLogEntry.Topic( "f261845a790fe29bbd6631e2ca4a5bdc83e6eed7c3271d9590d97287e00e9123".decodeHex )
  val EventSignatureTopic_NameRenewed_string_bytes32_uint256_uint256 : ByteSeqExact32 = EthLogEntry.Topic( "3da24c024582931cfaf8267d8ed24d13a82a8068d5bd337d30ec45cea4e506ae".decodeHex )
  val EventSignatureTopic_NameRegistered_string_bytes32_address_uint256_uint256 : ByteSeqExact32 = EthLogEntry.Topic( "ca6abbe9d7f11422cb6ca7629fbf6fe9efb1c621f71ce8f02b9f2a230097404f".decodeHex )

  /**
   * Sealed, so the four case classes inside Event are its only subtypes and a match over them can
   * be checked for exhaustiveness.
   */
  sealed trait Event extends stub.Event

  /**
   * Holds the four event types, each with its companion, plus the apply dispatcher and an untyped
   * Processor at the end.
   */
  object Event {
    /**
     * Decodes the logs in a transaction's info against ContractAbi and hands each one to the apply
     * dispatcher below, so an event whose name is not one of the four makes apply throw
     * UnexpectedEventException within this call.
     */
    def collect( info : TransactionInfo ) : immutable.Seq[Event] = stub.Event.collectForAbi( ContractAbi, info, apply )
    /**
     * Same as the synchronous overload, but works from the asynchronous TransactionInfo and yields
     * a Future on the given ExecutionContext.
     */
    def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Event]] = stub.Event.collectForAbi( ContractAbi, info, apply )

    /**
     * Only the first parameter list takes part in the case-class equals, hashCode and unapply, so
     * two events with equal fields but from different logs or blocks compare equal; metadata and
     * logEntry are still kept as vals.
     */
    final case class OwnershipTransferred(
      previousOwner : sol.Address,
  newOwner : sol.Address
    )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    /**
     * Companion carrying this event's validating constructor, its log fetching and collecting
     * helpers, and its reactive Publisher.
     */
    final object OwnershipTransferred {
      /**
       * Recomputes the identifier topic from the event's own ABI entry and requires it to match
       * the constant, so an event of another type fails with IllegalArgumentException before any
       * cast. Inputs are then read by position in ABI order, and a value of an unexpected runtime
       * type throws ClassCastException.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : OwnershipTransferred = {
        val abiEvent = solidityEvent.abiEvent
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require( solidityEventSignatureTopic == EventSignatureTopic_OwnershipTransferred_address_address, s"""OwnershipTransferred represents the following ABI event: 'Event({"inputs":[{"name":"previousOwner","type":"address","indexed":true},{"name":"newOwner","type":"address","indexed":true}],"name":"OwnershipTransferred","anonymous":false,"type":"event"})' SolidityEvent '${solidityEvent}' represents an ABI event that does not match.""" )

    // inputs(0) is previousOwner and inputs(1) is newOwner, the order in which the ABI lists them.
    new OwnershipTransferred( 
      solidityEvent.inputs(0).value.asInstanceOf[sol.Address],
  solidityEvent.inputs(1).value.asInstanceOf[sol.Address]
    )( metadata, solidityEvent.logEntry )
}

/**
 * Decodes one recorded log against this event's ABI entry, wraps the inputs with the log as a
 * Named event, then calls apply. A decoding failure stays a failed Failable, and apply is not
 * reached.
 */
private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[OwnershipTransferred] = {
  val event = Event_OwnershipTransferred_address_address
  val logEntry = recordedLog.ethLogEntry
  val metadata = stub.Event.Metadata( recordedLog )
  ( SolidityEvent.interpretLogEntryAsEvent( logEntry, event ) map (inputs => new SolidityEvent.Named( inputs, logEntry, event )) map (se => apply( se, metadata ) ) )
}

/**
 * Filters only on the signature topic, the contract addresses and the optional block bounds, then
 * decodes what comes back. Logs that are not Recorded, and logs that fail decoding, are logged at
 * WARNING and dropped, so the result can be shorter than what the node returned.
 */
def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : Context ) : Future[immutable.Seq[OwnershipTransferred]] = {
  // The Future combinators in the for-comprehension need this implicit ExecutionContext, taken
  // from the stub context.
  implicit val ec = scontext.icontext.econtext

  val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_OwnershipTransferred_address_address )
  val query = Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )

  for {
    flogs <- jsonrpc.Invoker.getLogs( query )( scontext.icontext )
  } yield {
    // Only Client.Log.Recorded values are turned into events, since fromLog builds
    // stub.Event.Metadata from a Recorded log; partition keeps the node's order within each side.
    val ( recorded, others ) = flogs.partition( _.isInstanceOf[Client.Log.Recorded] )
    others.foreach( o => WARNING.log( s"Ignored unrecorded log: $o" ) )
    // The cast cannot fail here because the partition above admitted only Recorded values.
    val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
    // fetched was mapped one-to-one from recorded, so zip pairs each result with its own log. With
    // three recorded logs where the second fails to decode, succeeded holds the first and third
    // pairs and failedLogs holds the second.
    val ( succeeded, failedLogs ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
    failedLogs.foreach { case ( failure, log ) =>
      val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a OwnershipTransferred, and will be skipped."
      // assertFailed exposes the failure's message and source for the warning; it is reached only
      // for results the partition marked as not succeeded.
      val failed = failure.assertFailed
      WARNING.log( logMe + s" Failure message: '${failed.message}', Failure source: '" + failed.source.toString() + "'" )
    }
    Failable.sequence( succeeded.map( _._1 ) ).get // we've filtered out the failures, should be safe to get
  }
}
/**
 * Runs the full dispatcher over the transaction's logs and keeps only this type. A transaction
 * that emitted NameRegistered and OwnershipTransferred yields just the OwnershipTransferred here.
 */
def collect( info : TransactionInfo ) : immutable.Seq[OwnershipTransferred] = Event.collect( info ).filter( _.isInstanceOf[OwnershipTransferred] ).map( _.asInstanceOf[OwnershipTransferred] )
/**
 * Waits for the asynchronous info to complete, then applies the synchronous collect to it.
 */
def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[OwnershipTransferred]] = info.future(ec).map( i => collect( i ) )

/**
 * Builds reactive-streams publishers of this event from live, confirmed logs.
 */
object Publisher {
  /**
   * Final stage of the pipeline: it narrows each (SolidityEvent, Metadata) pair produced upstream
   * to this event's type.
   */
  class Processor( implicit scheduler : Scheduler, executionContext : ExecutionContext ) extends SimpleProcessor[( SolidityEvent, stub.Event.Metadata ),OwnershipTransferred] {
    override def ftransform( pair : Tuple2[SolidityEvent, stub.Event.Metadata] ) : Failable[OwnershipTransferred] = {
      // assertNamedEvent and apply run before Failable.succeed, so an exception from either is
      // thrown from ftransform rather than returned as a failed Failable.
      Failable.succeed( OwnershipTransferred( Utilities.assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
    }
  }

  /**
   * Takes the URL from the context's load balancer afresh on each call, along with the context's
   * confirmation count, scheduler and execution context, and passes the implicits to fromUrl
   * explicitly.
   */
  def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil, previousOwner : Seq[sol.Address] = Nil, newOwner : Seq[sol.Address] = Nil )( implicit scontext : Context ) : org.reactivestreams.Publisher[OwnershipTransferred] = {
    fromUrl( scontext.icontext.loadBalancer.nextURL, address, previousOwner, newOwner, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], URLSource.URL, scontext.scheduler, scontext.icontext.econtext )
  }

  /**
   * Every filter Seq defaults to Nil, and the confirmation count defaults to
   * Context.Default.EventConfirmations. No block bounds are set, so the range is left to
   * ConfirmedLogPublisher.
   */
  def fromUrl[T : EthAddress.Source, U : URLSource]( jsonRpcUrl : U, address : Seq[T] = Nil, previousOwner : Seq[sol.Address] = Nil, newOwner : Seq[sol.Address] = Nil, eventConfirmations : Int = Context.Default.EventConfirmations )( implicit scheduler : Scheduler, executionContext : ExecutionContext ) : org.reactivestreams.Publisher[OwnershipTransferred] = {
    val addresses = address.map( implicitly[EthAddress.Source[T]].toEthAddress )
    val url = URLSource.toURL( jsonRpcUrl ).toExternalForm()
    
    val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_OwnershipTransferred_address_address )
    // Each address is ABI-encoded as Solidity "address" into a 32-byte topic. The .get calls throw
    // if no encoder exists for the type or if encoding fails.
    val previousOwnerRestriction = Utilities.topicRestriction( previousOwner.map( value => EthLogEntry.Topic( Encoder.encoderForSolidityType( "address" ).get.encodeUntyped( value ).get ) ) : _* )
    val newOwnerRestriction = Utilities.topicRestriction( newOwner.map( value => EthLogEntry.Topic( Encoder.encoderForSolidityType( "address" ).get.encodeUntyped( value ).get ) ) : _* )
    // Restrictions follow topic positions: the signature first, then the indexed parameters in ABI
    // order, previousOwner then newOwner. Swapping them would filter each owner list on the wrong
    // topic.
    val query = Filter.Query( addresses, None, None, signatureRestriction, previousOwnerRestriction, newOwnerRestriction )

    // Emits logs matching the query only once they have the requested number of confirmations.
    val eventsPublisher = new com.mchange.sc.v1.consuela.ethereum.rxblocks.ConfirmedLogPublisher( url, query, eventConfirmations )
    val baseProcessor = new StubEventProcessor( ContractAbi )
    val finalProcessor = new Processor()
    // The stages are wired in stream order: confirmed logs feed the StubEventProcessor, which
    // decodes against ContractAbi into the pairs that the typed Processor consumes.
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    // The returned Processor is the end of the chain, and subscribers to it receive typed events.
    finalProcessor
  }
}

  }
    // The single field is the indexed oracle address.
    final case class NewPriceOracle(
      oracle : sol.Address
    )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    final object NewPriceOracle {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NewPriceOracle = {
        val abiEvent = solidityEvent.abiEvent
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        // The same topic check as the other companions, against this event's own constant.
        require( solidityEventSignatureTopic == EventSignatureTopic_NewPriceOracle_address, s"""NewPriceOracle represents the following ABI event: 'Event({"inputs":[{"name":"oracle","type":"address","indexed":true}],"name":"NewPriceOracle","anonymous":false,"type":"event"})' SolidityEvent '${solidityEvent}' represents an ABI event that does not match.""" )

    // inputs(0) is oracle, the event's only input.
    new NewPriceOracle( 
      solidityEvent.inputs(0).value.asInstanceOf[sol.Address]
    )( metadata, solidityEvent.logEntry )
}

/**
 * Same decode-then-apply path as the other fromLog methods, using this event's ABI entry.
 */
private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[NewPriceOracle] = {
  val event = Event_NewPriceOracle_address
  val logEntry = recordedLog.ethLogEntry
  val metadata = stub.Event.Metadata( recordedLog )
  ( SolidityEvent.interpretLogEntryAsEvent( logEntry, event ) map (inputs => new SolidityEvent.Named( inputs, logEntry, event )) map (se => apply( se, metadata ) ) )
}

/**
 * Same flow as the other fetch methods: filter by signature topic and the bounds, decode, and log
 * and drop both unrecorded and undecodable logs.
 */
def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : Context ) : Future[immutable.Seq[NewPriceOracle]] = {
  implicit val ec = scontext.icontext.econtext

  val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_NewPriceOracle_address )
  val query = Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )

  for {
    flogs <- jsonrpc.Invoker.getLogs( query )( scontext.icontext )
  } yield {
    val ( recorded, others ) = flogs.partition( _.isInstanceOf[Client.Log.Recorded] )
    others.foreach( o => WARNING.log( s"Ignored unrecorded log: $o" ) )
    val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
    val ( succeeded, failedLogs ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
    failedLogs.foreach { case ( failure, log ) =>
      val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a NewPriceOracle, and will be skipped."
      val failed = failure.assertFailed
      WARNING.log( logMe + s" Failure message: '${failed.message}', Failure source: '" + failed.source.toString() + "'" )
    }
    Failable.sequence( succeeded.map( _._1 ) ).get // we've filtered out the failures, should be safe to get
  }
}
/**
 * Keeps only NewPriceOracle from the full dispatcher's output.
 */
def collect( info : TransactionInfo ) : immutable.Seq[NewPriceOracle] = Event.collect( info ).filter( _.isInstanceOf[NewPriceOracle] ).map( _.asInstanceOf[NewPriceOracle] )
/**
 * Waits for the asynchronous info to complete, then applies the synchronous collect to it.
 */
def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[NewPriceOracle]] = info.future(ec).map( i => collect( i ) )

object Publisher {
  /**
   * Narrows decoded pairs to NewPriceOracle; exceptions from apply propagate out of ftransform, as
   * in the other Processors.
   */
  class Processor( implicit scheduler : Scheduler, executionContext : ExecutionContext ) extends SimpleProcessor[( SolidityEvent, stub.Event.Metadata ),NewPriceOracle] {
    override def ftransform( pair : Tuple2[SolidityEvent, stub.Event.Metadata] ) : Failable[NewPriceOracle] = {
      Failable.succeed( NewPriceOracle( Utilities.assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
    }
  }

  /**
   * oracle is the only indexed input, so it is the only value filter besides the contract
   * addresses.
   */
  def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil, oracle : Seq[sol.Address] = Nil )( implicit scontext : Context ) : org.reactivestreams.Publisher[NewPriceOracle] = {
    fromUrl( scontext.icontext.loadBalancer.nextURL, address, oracle, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], URLSource.URL, scontext.scheduler, scontext.icontext.econtext )
  }

  def fromUrl[T : EthAddress.Source, U : URLSource]( jsonRpcUrl : U, address : Seq[T] = Nil, oracle : Seq[sol.Address] = Nil, eventConfirmations : Int = Context.Default.EventConfirmations )( implicit scheduler : Scheduler, executionContext : ExecutionContext ) : org.reactivestreams.Publisher[NewPriceOracle] = {
    val addresses = address.map( implicitly[EthAddress.Source[T]].toEthAddress )
    val url = URLSource.toURL( jsonRpcUrl ).toExternalForm()
    
    val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_NewPriceOracle_address )
    // The oracle addresses become the restriction on the topic after the signature.
    val oracleRestriction = Utilities.topicRestriction( oracle.map( value => EthLogEntry.Topic( Encoder.encoderForSolidityType( "address" ).get.encodeUntyped( value ).get ) ) : _* )
    val query = Filter.Query( addresses, None, None, signatureRestriction, oracleRestriction )

    val eventsPublisher = new com.mchange.sc.v1.consuela.ethereum.rxblocks.ConfirmedLogPublisher( url, query, eventConfirmations )
    val baseProcessor = new StubEventProcessor( ContractAbi )
    val finalProcessor = new Processor()
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }
}

  }
    // name, cost and expires are not indexed and come from the log data; label is indexed, so it
    // comes from a topic.
    final case class NameRenewed(
      name : sol.String,
      label : sol.Bytes32,
      cost : sol.UInt256,
      expires : sol.UInt256
    )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    final object NameRenewed {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NameRenewed = {
        val abiEvent = solidityEvent.abiEvent
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        // The same topic check as the other companions, against NameRenewed's constant.
        require( solidityEventSignatureTopic == EventSignatureTopic_NameRenewed_string_bytes32_uint256_uint256, s"""NameRenewed represents the following ABI event: 'Event({"inputs":[{"name":"name","type":"string","indexed":false},{"name":"label","type":"bytes32","indexed":true},{"name":"cost","type":"uint256","indexed":false},{"name":"expires","type":"uint256","indexed":false}],"name":"NameRenewed","anonymous":false,"type":"event"})' SolidityEvent '${solidityEvent}' represents an ABI event that does not match.""" )

    // name arrives as raw bytes and is decoded as UTF-8. Both uint256 fields may arrive as any
    // integral type and are widened to BigInt by anyIntegralToBigInt before being wrapped as
    // sol.UInt256.
    new NameRenewed( 
      new String( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]].toArray, UTF_8 ),
  sol.Bytes32( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]] ),
  sol.UInt256( Utilities.anyIntegralToBigInt( solidityEvent.inputs(2).value ) ),
  sol.UInt256( Utilities.anyIntegralToBigInt( solidityEvent.inputs(3).value ) )
    )( metadata, solidityEvent.logEntry )
}

/**
 * Same decode-then-apply path as the other fromLog methods, using NameRenewed's ABI entry.
 */
private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[NameRenewed] = {
  val event = Event_NameRenewed_string_bytes32_uint256_uint256
  val logEntry = recordedLog.ethLogEntry
  val metadata = stub.Event.Metadata( recordedLog )
  ( SolidityEvent.interpretLogEntryAsEvent( logEntry, event ) map (inputs => new SolidityEvent.Named( inputs, logEntry, event )) map (se => apply( se, metadata ) ) )
}

/**
 * Same fetch flow as the other events, matching only the NameRenewed signature topic.
 */
def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : Context ) : Future[immutable.Seq[NameRenewed]] = {
  implicit val ec = scontext.icontext.econtext

  val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_NameRenewed_string_bytes32_uint256_uint256 )
  val query = Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )

  for {
    flogs <- jsonrpc.Invoker.getLogs( query )( scontext.icontext )
  } yield {
    val ( recorded, others ) = flogs.partition( _.isInstanceOf[Client.Log.Recorded] )
    others.foreach( o => WARNING.log( s"Ignored unrecorded log: $o" ) )
    val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
    val ( succeeded, failedLogs ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
    failedLogs.foreach { case ( failure, log ) =>
      val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a NameRenewed, and will be skipped."
      val failed = failure.assertFailed
      WARNING.log( logMe + s" Failure message: '${failed.message}', Failure source: '" + failed.source.toString() + "'" )
    }
    Failable.sequence( succeeded.map( _._1 ) ).get // we've filtered out the failures, should be safe to get
  }
}
/**
 * Keeps only NameRenewed from the full dispatcher's output.
 */
def collect( info : TransactionInfo ) : immutable.Seq[NameRenewed] = Event.collect( info ).filter( _.isInstanceOf[NameRenewed] ).map( _.asInstanceOf[NameRenewed] )
/**
 * Waits for the asynchronous info to complete, then applies the synchronous collect to it.
 */
def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[NameRenewed]] = info.future(ec).map( i => collect( i ) )

object Publisher {
  /**
   * Narrows decoded pairs to NameRenewed.
   */
  class Processor( implicit scheduler : Scheduler, executionContext : ExecutionContext ) extends SimpleProcessor[( SolidityEvent, stub.Event.Metadata ),NameRenewed] {
    override def ftransform( pair : Tuple2[SolidityEvent, stub.Event.Metadata] ) : Failable[NameRenewed] = {
      Failable.succeed( NameRenewed( Utilities.assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
    }
  }

  /**
   * Only label can be filtered, because name, cost and expires are not indexed and so have no
   * topics.
   */
  def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil, label : Seq[sol.Bytes32] = Nil )( implicit scontext : Context ) : org.reactivestreams.Publisher[NameRenewed] = {
    fromUrl( scontext.icontext.loadBalancer.nextURL, address, label, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], URLSource.URL, scontext.scheduler, scontext.icontext.econtext )
  }

  def fromUrl[T : EthAddress.Source, U : URLSource]( jsonRpcUrl : U, address : Seq[T] = Nil, label : Seq[sol.Bytes32] = Nil, eventConfirmations : Int = Context.Default.EventConfirmations )( implicit scheduler : Scheduler, executionContext : ExecutionContext ) : org.reactivestreams.Publisher[NameRenewed] = {
    val addresses = address.map( implicitly[EthAddress.Source[T]].toEthAddress )
    val url = URLSource.toURL( jsonRpcUrl ).toExternalForm()
    
    val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_NameRenewed_string_bytes32_uint256_uint256 )
    // Each Bytes32 is widened to its bytes and encoded as Solidity "bytes32", forming the
    // restriction on the topic after the signature.
    val labelRestriction = Utilities.topicRestriction( label.map( value => EthLogEntry.Topic( Encoder.encoderForSolidityType( "bytes32" ).get.encodeUntyped( value.widen ).get ) ) : _* )
    val query = Filter.Query( addresses, None, None, signatureRestriction, labelRestriction )

    val eventsPublisher = new com.mchange.sc.v1.consuela.ethereum.rxblocks.ConfirmedLogPublisher( url, query, eventConfirmations )
    val baseProcessor = new StubEventProcessor( ContractAbi )
    val finalProcessor = new Processor()
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }
}

  }
    // label and owner are the indexed inputs, in that order; name, cost and expires come from the
    // log data.
    final case class NameRegistered(
      name : sol.String,
      label : sol.Bytes32,
      owner : sol.Address,
  cost : sol.UInt256,
  expires : sol.UInt256
    )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    final object NameRegistered {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NameRegistered = {
        val abiEvent = solidityEvent.abiEvent
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        // The same topic check as the other companions, against NameRegistered's constant.
        require( solidityEventSignatureTopic == EventSignatureTopic_NameRegistered_string_bytes32_address_uint256_uint256, s"""NameRegistered represents the following ABI event: 'Event({"inputs":[{"name":"name","type":"string","indexed":false},{"name":"label","type":"bytes32","indexed":true},{"name":"owner","type":"address","indexed":true},{"name":"cost","type":"uint256","indexed":false},{"name":"expires","type":"uint256","indexed":false}],"name":"NameRegistered","anonymous":false,"type":"event"})' SolidityEvent '${solidityEvent}' represents an ABI event that does not match.""" )

    // The positions follow the ABI: 0 name as UTF-8 bytes, 1 label, 2 owner cast directly to an
    // address, 3 cost and 4 expires widened to BigInt.
    new NameRegistered( 
      new String( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]].toArray, UTF_8 ),
  sol.Bytes32( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]] ),
  solidityEvent.inputs(2).value.asInstanceOf[sol.Address],
  sol.UInt256( Utilities.anyIntegralToBigInt( solidityEvent.inputs(3).value ) ),
  sol.UInt256( Utilities.anyIntegralToBigInt( solidityEvent.inputs(4).value ) )
    )( metadata, solidityEvent.logEntry )
}

/**
 * Same decode-then-apply path as the other fromLog methods, using NameRegistered's ABI entry.
 */
private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[NameRegistered] = {
  val event = Event_NameRegistered_string_bytes32_address_uint256_uint256
  val logEntry = recordedLog.ethLogEntry
  val metadata = stub.Event.Metadata( recordedLog )
  ( SolidityEvent.interpretLogEntryAsEvent( logEntry, event ) map (inputs => new SolidityEvent.Named( inputs, logEntry, event )) map (se => apply( se, metadata ) ) )
}

/**
 * Same fetch flow as the other events, matching only the NameRegistered signature topic.
 */
def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : Context ) : Future[immutable.Seq[NameRegistered]] = {
  implicit val ec = scontext.icontext.econtext

  val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_NameRegistered_string_bytes32_address_uint256_uint256 )
  val query = Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )

  for {
    flogs <- jsonrpc.Invoker.getLogs( query )( scontext.icontext )
  } yield {
    val ( recorded, others ) = flogs.partition( _.isInstanceOf[Client.Log.Recorded] )
    others.foreach( o => WARNING.log( s"Ignored unrecorded log: $o" ) )
    val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
    val ( succeeded, failedLogs ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
    failedLogs.foreach { case ( failure, log ) =>
      val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a NameRegistered, and will be skipped."
      val failed = failure.assertFailed
      WARNING.log( logMe + s" Failure message: '${failed.message}', Failure source: '" + failed.source.toString() + "'" )
    }
    Failable.sequence( succeeded.map( _._1 ) ).get // we've filtered out the failures, should be safe to get
  }
}
/**
 * Keeps only NameRegistered from the full dispatcher's output.
 */
def collect( info : TransactionInfo ) : immutable.Seq[NameRegistered] = Event.collect( info ).filter( _.isInstanceOf[NameRegistered] ).map( _.asInstanceOf[NameRegistered] )
/**
 * Waits for the asynchronous info to complete, then applies the synchronous collect to it.
 */
def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[NameRegistered]] = info.future(ec).map( i => collect( i ) )

object Publisher {
  /**
   * Narrows decoded pairs to NameRegistered.
   */
  class Processor( implicit scheduler : Scheduler, executionContext : ExecutionContext ) extends SimpleProcessor[( SolidityEvent, stub.Event.Metadata ),NameRegistered] {
    override def ftransform( pair : Tuple2[SolidityEvent, stub.Event.Metadata] ) : Failable[NameRegistered] = {
      Failable.succeed( NameRegistered( Utilities.assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
    }
  }

  /**
   * Filters by label and owner, the two indexed inputs.
   */
  def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil, label : Seq[sol.Bytes32] = Nil, owner : Seq[sol.Address] = Nil )( implicit scontext : Context ) : org.reactivestreams.Publisher[NameRegistered] = {
    fromUrl( scontext.icontext.loadBalancer.nextURL, address, label, owner, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], URLSource.URL, scontext.scheduler, scontext.icontext.econtext )
  }

  def fromUrl[T : EthAddress.Source, U : URLSource]( jsonRpcUrl : U, address : Seq[T] = Nil, label : Seq[sol.Bytes32] = Nil, owner : Seq[sol.Address] = Nil, eventConfirmations : Int = Context.Default.EventConfirmations )( implicit scheduler : Scheduler, executionContext : ExecutionContext ) : org.reactivestreams.Publisher[NameRegistered] = {
    val addresses = address.map( implicitly[EthAddress.Source[T]].toEthAddress )
    val url = URLSource.toURL( jsonRpcUrl ).toExternalForm()
    
    val signatureRestriction = Filter.TopicRestriction.Exact( EventSignatureTopic_NameRegistered_string_bytes32_address_uint256_uint256 )
    // Label values become the restriction on the topic after the signature.
    val labelRestriction = Utilities.topicRestriction( label.map( value => EthLogEntry.Topic( Encoder.encoderForSolidityType( "bytes32" ).get.encodeUntyped( value.widen ).get ) ) : _* )
    // Owner values become the next topic restriction after label, matching owner's place after
    // label among the indexed inputs.
    val ownerRestriction = Utilities.topicRestriction( owner.map( value => EthLogEntry.Topic( Encoder.encoderForSolidityType( "address" ).get.encodeUntyped( value ).get ) ) : _* )
    val query = Filter.Query( addresses, None, None, signatureRestriction, labelRestriction, ownerRestriction )

    val eventsPublisher = new com.mchange.sc.v1.consuela.ethereum.rxblocks.ConfirmedLogPublisher( url, query, eventConfirmations )
    val baseProcessor = new StubEventProcessor( ContractAbi )
    val finalProcessor = new Processor()
    eventsPublisher.subscribe( baseProcessor )
    baseProcessor.subscribe( finalProcessor )
    finalProcessor
  }
}

  }

    // Dispatches on the event name alone. Each name occurs once in ContractAbi, so the name
    // settles the type, and the companion's topic check still guards against a same-named event
    // with another signature. An unrecognized name throws UnexpectedEventException carrying the
    // event and its metadata.
    def apply( solidityEvent : SolidityEvent, metadata : stub.Event.Metadata ) : Event = {
      val named = Utilities.assertNamedEvent( solidityEvent, metadata )
      named.name match {
        case "OwnershipTransferred" => Event.OwnershipTransferred( named, metadata )
case "NewPriceOracle" => Event.NewPriceOracle( named, metadata )
case "NameRenewed" => Event.NameRenewed( named, metadata )
case "NameRegistered" => Event.NameRegistered( named, metadata )
        case _ => throw new UnexpectedEventException( named, metadata, s"Event with unexpected name (or, if overloaded, unexpected signature): ${named}" )
      }
    }
    // Untyped counterpart of the per-event Processors: it emits every recognized event as an
    // Event, and exceptions from the dispatcher propagate rather than becoming failed Failables.
    class Processor( implicit scheduler : Scheduler, executionContext : ExecutionContext ) extends SimpleProcessor[( SolidityEvent, stub.Event.Metadata ),Event] {
      override def ftransform( pair : Tuple2[SolidityEvent, stub.Event.Metadata] ) : Failable[Event] = Failable.succeed( Event.apply( pair._1, pair._2 ) )
    }
  }
}
