/*
 * Binds one fixed contract ABI, parsed once from embedded JSON, to typed Scala values: function
 * and event handles picked by position, one topic constant per event, and a sealed Event family
 * with one case class per event. Decoded data reaches these classes in three ways. Event.collect
 * turns a transaction's logs into Events through Event.apply. Each event's fetch queries a node
 * for past logs filtered on that event's topic and decodes them through fromLog. Each Publisher
 * wires a confirmed-log stream through a StubEventProcessor into a per-event Processor. Every path
 * ends in a per-event apply that checks the computed topic against its constant before reading
 * inputs by position.
 */
package com.mchange.sc.v1.ethdocstore.contract

import java.nio.charset.StandardCharsets

import com.mchange.sc.v1.consuela._

import com.mchange.sc.v1.consuela.ethereum.stub

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthLogEntry}
import stub.{sol, Context, TransactionInfo, UnexpectedEventException}
import stub.Utilities._
import com.mchange.sc.v1.consuela.ethereum.specification.Types
import com.mchange.sc.v1.consuela.ethereum.jsonrpc, jsonrpc.{Abi, Client}
import com.mchange.sc.v1.consuela.ethereum.ethabi.SolidityEvent
import com.mchange.sc.v1.consuela.ethereum.rxblocks.{ConfirmedLogPublisher, SimpleProcessor, StubEventProcessor}

import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.concurrent.Scheduler

import scala.collection._

import scala.concurrent.{ExecutionContext, Future}

import com.mchange.sc.v3.failable._

import com.mchange.sc.v1.log.MLevel._

import play.api.libs.json._

object DocHashStoreUtilities {
  /**
   * Lazy and implicit so that every WARNING.log call in the fetch methods picks it up without
   * naming it.
   */
  private lazy implicit val logger = mlogger( this )

  /**
   * Parsed with play-json's as[Abi] when the object is first initialized, so a string that doesn't
   * parse or doesn't fit Abi throws at that moment. Every handle below indexes into this value, so
   * they depend on the order of its function and event entries.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[{"name":"","type":"address","internalType":"address"}],"constant":true,"payable":false,"inputs":[],"name":"admin","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"},{"name":"name","type":"string","internalType":"string"},{"name":"description","type":"string","internalType":"string"}],"name":"amend","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"filer","type":"address","internalType":"address"}],"name":"authorize","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"bool","internalType":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"","type":"address","internalType":"address"}],"name":"authorized","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool","internalType":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"user","type":"address","internalType":"address"}],"name":"canUpdate","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[],"name":"close","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint256","internalType":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"closeTime","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool","internalType":"bool"}],"constant":true,"payable":false,"inputs":[],"name":"closed","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"filer","type":"address","internalType":"address"}],"name":"deauthorize","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"string","internalType":"string"}],"constant":true,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"}],"name":"description","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bytes32","internalType":"bytes32"}],"constant":true,"payable":false,"inputs":[{"name":"","type":"uint256","internalType":"uint256"}],"name":"docHashes","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address","internalType":"address"}],"constant":true,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"}],"name":"filer","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool","internalType":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"}],"name":"isStored","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"string","internalType":"string"}],"constant":true,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"}],"name":"name","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"uint256","internalType":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"openTime","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"uint256","internalType":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"size","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"},{"name":"name","type":"string","internalType":"string"},{"name":"description","type":"string","internalType":"string"}],"name":"store","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint256","internalType":"uint256"}],"constant":true,"payable":false,"inputs":[{"name":"docHash","type":"bytes32","internalType":"bytes32"}],"name":"timestamp","stateMutability":"view","type":"function"},{"inputs":[{"name":"docHash","type":"bytes32","indexed":false,"internalType":"bytes32"},{"name":"name","type":"string","indexed":false,"internalType":"string"},{"name":"description","type":"string","indexed":false,"internalType":"string"},{"name":"updater","type":"address","indexed":false,"internalType":"address"},{"name":"priorUpdateBlockNumber","type":"uint256","indexed":false,"internalType":"uint256"}],"name":"Amended","anonymous":false,"type":"event"},{"inputs":[{"name":"user","type":"address","indexed":false,"internalType":"address"}],"name":"Authorized","anonymous":false,"type":"event"},{"inputs":[{"name":"closer","type":"address","indexed":false,"internalType":"address"},{"name":"timestamp","type":"uint256","indexed":false,"internalType":"uint256"}],"name":"Closed","anonymous":false,"type":"event"},{"inputs":[{"name":"user","type":"address","indexed":false,"internalType":"address"}],"name":"Deauthorized","anonymous":false,"type":"event"},{"inputs":[{"name":"admin","type":"address","indexed":false,"internalType":"address"},{"name":"timestamp","type":"uint256","indexed":false,"internalType":"uint256"}],"name":"Opened","anonymous":false,"type":"event"},{"inputs":[{"name":"docHash","type":"bytes32","indexed":false,"internalType":"bytes32"},{"name":"timestamp","type":"uint256","indexed":false,"internalType":"uint256"},{"name":"name","type":"string","indexed":false,"internalType":"string"},{"name":"description","type":"string","indexed":false,"internalType":"string"},{"name":"filer","type":"address","indexed":false,"internalType":"address"}],"name":"Stored","anonymous":false,"type":"event"},{"payable":false,"inputs":[],"stateMutability":"nonpayable","type":"constructor"}]""").as[Abi]

  /**
   * Handles are taken by position, not looked up by name. Index 0 is the first function object in
   * the JSON ('admin') and index 17 is the last ('timestamp'), so reordering, adding or removing
   * entries in the JSON can shift which function each name holds.
   */
  val Function_admin                     = ContractAbi.functions(0)
  val Function_amend_bytes32_string_string = ContractAbi.functions(1)
  val Function_authorize_address         = ContractAbi.functions(2)
  val Function_authorized_address        = ContractAbi.functions(3)
  val Function_canUpdate_address         = ContractAbi.functions(4)
  val Function_close                     = ContractAbi.functions(5)
  val Function_closeTime                 = ContractAbi.functions(6)
  val Function_closed                    = ContractAbi.functions(7)
  val Function_deauthorize_address       = ContractAbi.functions(8)
  val Function_description_bytes32       = ContractAbi.functions(9)
  val Function_docHashes_uint256         = ContractAbi.functions(10)
  val Function_filer_bytes32             = ContractAbi.functions(11)
  val Function_isStored_bytes32          = ContractAbi.functions(12)
  val Function_name_bytes32              = ContractAbi.functions(13)
  val Function_openTime                  = ContractAbi.functions(14)
  val Function_size                      = ContractAbi.functions(15)
  val Function_store_bytes32_string_string = ContractAbi.functions(16)
  val Function_timestamp_bytes32         = ContractAbi.functions(17)

  /**
   * Same positional scheme for the six events: 0 is 'Amended' and 5 is 'Stored' in JSON order.
   * Each event's fromLog decodes with the matching handle from this group.
   */
  val Event_Amended_bytes32_string_string_address_uint256 = ContractAbi.events(0)
  val Event_Authorized_address                            = ContractAbi.events(1)
  val Event_Closed_address_uint256                        = ContractAbi.events(2)
  val Event_Deauthorized_address                          = ContractAbi.events(3)
  val Event_Opened_address_uint256                        = ContractAbi.events(4)
  val Event_Stored_bytes32_uint256_string_string_address  = ContractAbi.events(5)

  /**
   * One 32-byte topic constant per event, used twice. Each per-event apply requires
   * SolidityEvent.computeIdentifierTopic of the incoming ABI event to equal its constant, and
   * fetch and the Publishers restrict the node's first topic to the same value. The constant
   * therefore governs both which logs are requested and which decoded events are accepted.
   */
  val EventSignatureTopic_Amended_bytes32_string_string_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "abab2eaa7eab405146d87130f1cfa9d53037cae028e745d9d20b5f18ef57859b".decodeHex )
  val EventSignatureTopic_Authorized_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "dc84e3a4c83602050e3865df792a4e6800211a79ac60db94e703a820ce892924".decodeHex )
  val EventSignatureTopic_Closed_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "62e59356f995b616eafcc3bd0402c7c6f7c820e205c92ea61436902e30b4dc2e".decodeHex )
  val EventSignatureTopic_Deauthorized_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "dbe7a3286b1096c0287460d58edc1fd5442d153b999918dbf922c06d3cc567ac".decodeHex )
  val EventSignatureTopic_Opened_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "c4b27f09c64550fd678a5b3c3a00f454814732e346e0f1c79d0add8f980346de".decodeHex )
  val EventSignatureTopic_Stored_bytes32_uint256_string_string_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "3afe906808759a71353bf9cbb3ef0cd26e3d904f4fb187bd45d2fdf13351df38".decodeHex )

  /**
   * Sealed, so its only subtypes are the six case classes declared in the companion below, and a
   * match over them can be checked for exhaustiveness.
   */
  sealed trait Event extends stub.Event;
  object Event {
    /**
     * Delegates to stub.Event.collectForAbi with this ABI. It passes apply as the factory that
     * turns each decoded SolidityEvent and its metadata into a typed Event.
     */
    def collect( info : TransactionInfo ) : immutable.Seq[Event] = {
      stub.Event.collectForAbi( ContractAbi )( info )( apply )
    }

    /**
     * Asynchronous form of the method above, using the same ABI and factory. The result comes in a
     * Future that runs on the given ExecutionContext.
     */
    def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Event]] = {
      stub.Event.collectForAbi( ContractAbi )( info )( apply )
    }

    /**
     * assertNamedEvent yields a SolidityEvent.Named, and dispatch then uses only its name string.
     * The chosen companion's apply checks the full signature topic, so an event with a known name
     * but other parameter types fails in that require, not here. An unknown name throws
     * UnexpectedEventException, which carries the event and the metadata.
     */
    def apply( solidityEvent : SolidityEvent, metadata : stub.Event.Metadata ) : Event = {
      val named = assertNamedEvent( solidityEvent, metadata )
      named.name match {
        case "Amended" => Amended.apply( named, metadata )
        case "Authorized" => Authorized.apply( named, metadata )
        case "Closed" => Closed.apply( named, metadata )
        case "Deauthorized" => Deauthorized.apply( named, metadata )
        case "Opened" => Opened.apply( named, metadata )
        case "Stored" => Stored.apply( named, metadata )
        case _ => throw new UnexpectedEventException( named, metadata, s"Event with unexpected name (or, if overloaded, unexpected signature): ${named}" )
      }
    }

    /**
     * Only the first parameter list takes part in the case class's equals, hashCode, toString and
     * unapply. Two Amended values decoded from different logs with equal fields therefore compare
     * equal, even though their metadata and logEntry differ.
     */
    final case class Amended( docHash : sol.Bytes32, name : sol.String, description : sol.String, updater : sol.Address, priorUpdateBlockNumber : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Amended {

      /**
       * Throws IllegalArgumentException from require when the computed topic differs from
       * Amended's constant. Otherwise it reads inputs by position: 0 is docHash, 1 and 2 are name
       * and description, 3 is updater, 4 is priorUpdateBlockNumber. The casts expect a byte
       * sequence for bytes32 and string and an EthAddress for address; any other runtime type
       * throws ClassCastException.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Amended = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Amended_bytes32_string_string_address_uint256,
          s"Amended represents the following ABI event: 'Event(Amended,List(Parameter(docHash,bytes32,false,bytes32), Parameter(name,string,false,string), Parameter(description,string,false,string), Parameter(updater,address,false,address), Parameter(priorUpdateBlockNumber,uint256,false,uint256)),false)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The named arguments resolve to the case class's own synthetic apply, because this
        // overload takes a SolidityEvent.Named instead. The second list passes the metadata and
        // the raw log entry. new String with UTF_8 replaces malformed byte sequences with the
        // replacement character rather than failing.
        apply(
          docHash = sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          name = new String( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ),
          description = new String( solidityEvent.inputs(2).value.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ),
          updater = solidityEvent.inputs(3).value.asInstanceOf[EthAddress],
          priorUpdateBlockNumber = sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(4).value ) )
        )( metadata, solidityEvent.logEntry )
      }

      /**
       * Decodes a recorded log against the Amended ABI event, wraps the inputs with the log entry
       * and event as a Named event, then builds the case class. A decoding failure stays inside
       * the returned Failable, and fetch reports and skips it. Metadata comes from the recorded
       * log itself.
       */
      private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[Amended] = {
        val event    = Event_Amended_bytes32_string_string_address_uint256
        val logEntry = recordedLog.ethLogEntry
        val metadata = stub.Event.Metadata( recordedLog )
        SolidityEvent.interpretLogEntryAsEvent( logEntry )( event )
          .map( inputs => SolidityEvent.Named( inputs, logEntry, event ) )
          .map( se => apply( se, metadata ) )
      }

      /**
       * The query sends the given addresses and optional block bounds, with the first topic fixed
       * to Amended's constant. Example: the node returns 5 logs, 4 recorded and 1 not, and one of
       * the 4 fails to decode. The Future then holds the other 3 in the node's order, and two
       * warnings are logged.
       */
      def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : stub.Context ) : Future[immutable.Seq[Amended]] = {
        // The stub context's execution context runs the transformations below and is also passed
        // explicitly to the outer map.
        implicit val ec = scontext.icontext.econtext
        val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Amended_bytes32_string_string_address_uint256 )
        val query = Client.Log.Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )
        val flogs = jsonrpc.Invoker.getLogs( query )( scontext.icontext )
        // only recorded logs can be interpreted; the rest are just reported
        (flogs.map(_.partition(_.isInstanceOf[Client.Log.Recorded])) map { case ( recorded, others ) =>
          // Entries that are not Client.Log.Recorded are logged at WARNING and dropped from the
          // result.
          others.foreach( o => WARNING.log( s"Ignored unrecorded log: ${o}" ) )
          // The cast holds because recorded was split on exactly that type. fetched stays
          // index-aligned with recorded, which the zip on the next line needs.
          val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
          // Zipping pairs each Failable with the log it came from, so a warning can name the
          // offending log. partition keeps both halves in their original order.
          val ( succeeded, failed ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
          failed.foreach { pair =>
            val ( failure, log ) = pair
            val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a Amended, and will be skipped."
            // Every pair in failed came from the half where isSucceeded is false, so assertFailed
            // yields its failure, whose message and source go into the warning.
            val failedLog = failure.assertFailed
            WARNING.log( s"${logMe} Failure message: '${failedLog.message}', Failure source: '${failedLog.source.toString()}'" )
          }
          // Every element here succeeded, so sequence succeeds and get returns the decoded list.
          // With no recorded logs, or none that decode, the result is an empty sequence.
          Failable.sequence( succeeded.map( _._1 ) ).get
        })(ec)
      }

      /**
       * Runs the general decoder over all logs of the transaction and keeps only the Amended
       * instances, in the order Event.collect returns them; events of the other five types are
       * dropped.
       */
      def collect( info : TransactionInfo ) : immutable.Seq[Amended] = {
        Event.collect( info ).filter( _.isInstanceOf[Amended] ).map( _.asInstanceOf[Amended] )
      }

      /**
       * Waits for the transaction info's Future, then runs the synchronous collect on the
       * completed value.
       */
      def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Amended]] = {
        info.future(ec).map( i => collect( i ) )
      }

      /**
       * Builds Reactive Streams publishers of Amended events. The imports are local, so inside
       * this object the name Publisher means the org.reactivestreams interface, not this object.
       */
      object Publisher {
        import org.reactivestreams.Publisher
        import java.net.URL
        import com.mchange.sc.v2.net.URLSource, URLSource.toURL

        /**
         * Takes its node URL from loadBalancer.nextURL, read at call time, and takes the
         * confirmation count, scheduler and execution context from the stub context. The URLSource
         * for java.net.URL is passed explicitly because that type is fixed here.
         */
        def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil )( implicit scontext : stub.Context ) : Publisher[Amended] = {
          fromUrl( scontext.icontext.loadBalancer.nextURL, address, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], implicitly[URLSource[URL]], scontext.scheduler, scontext.icontext.econtext )
        }

        /**
         * Builds a chain of three stages. ConfirmedLogPublisher is given the URL, the query and
         * eventConfirmations. StubEventProcessor decodes each log with the whole ContractAbi into
         * (SolidityEvent, Metadata) pairs, and Processor turns each pair into Amended. The caller
         * gets back the last stage, so subscribers see only typed Amended values.
         */
        def fromUrl[T : EthAddress.Source, U : URLSource](
          jsonRpcUrl                            : U,
          address                               : Seq[T] = Nil,
          eventConfirmations                    : Int    = Context.Default.EventConfirmations
        )(implicit
          scheduler : Scheduler,
          executionContext : ExecutionContext
        ) : Publisher[Amended] = {

          // Each element is converted through its EthAddress.Source instance, so any type with
          // such an instance is accepted. The default Nil gives the query an empty address list.
          val addresses = address.map( a => implicitly[EthAddress.Source[T]].toEthAddress( a ) )
          // toExternalForm turns the java.net.URL back into the string form that
          // ConfirmedLogPublisher takes.
          val url = toURL[U]( jsonRpcUrl ).toExternalForm()

          val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Amended_bytes32_string_string_address_uint256 )
          // Unlike fetch, this query has no block bounds, only the addresses and the first-topic
          // restriction.
          val query = Client.Log.Filter.Query( addresses = addresses, restriction1 = signatureRestriction )

          val eventsPublisher   = new ConfirmedLogPublisher( url, query, eventConfirmations )( Exchanger.Factory.Default, scheduler, executionContext )
          val baseProcessor     = new StubEventProcessor( ContractAbi )
          val finalProcessor    = new Processor()

          // The stages are linked from upstream to downstream, so the chain is complete before any
          // caller subscribes to the returned processor.
          eventsPublisher.subscribe( baseProcessor )
          baseProcessor.subscribe( finalProcessor )

          finalProcessor
        }

        /**
         * The last stage for one event type assumes every pair reaching it is an Amended event.
         * The upstream query admits only logs whose first topic is Amended's constant; any other
         * event would fail the require in Amended.apply.
         */
        class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Amended] {
          override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Amended] = Failable.succeed( Amended( assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
        }
      }
    }

    /**
     * Has the same layout as Amended but a single address field. Equality likewise ignores
     * metadata and logEntry.
     */
    final case class Authorized( user : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Authorized {

      /**
       * Reads a single input: position 0, cast to EthAddress. Deauthorized has the same
       * single-address shape but a different constant, so passing its ABI event here fails the
       * require and doesn't produce a misread Authorized.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Authorized = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Authorized_address,
          s"Authorized represents the following ABI event: 'Event(Authorized,List(Parameter(user,address,false,address)),false)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        apply(
          user = solidityEvent.inputs(0).value.asInstanceOf[EthAddress]
        )( metadata, solidityEvent.logEntry )
      }

      /**
       * Decodes against the Authorized ABI event handle. As with the other event types, a decoding
       * failure is returned rather than thrown.
       */
      private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[Authorized] = {
        val event    = Event_Authorized_address
        val logEntry = recordedLog.ethLogEntry
        val metadata = stub.Event.Metadata( recordedLog )
        SolidityEvent.interpretLogEntryAsEvent( logEntry )( event )
          .map( inputs => SolidityEvent.Named( inputs, logEntry, event ) )
          .map( se => apply( se, metadata ) )
      }

      /**
       * Same flow as Amended.fetch, filtered on Authorized's constant: non-recorded logs and logs
       * that fail to decode are warned about and skipped, and the rest keep the node's order.
       */
      def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : stub.Context ) : Future[immutable.Seq[Authorized]] = {
        implicit val ec = scontext.icontext.econtext
        val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Authorized_address )
        val query = Client.Log.Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )
        val flogs = jsonrpc.Invoker.getLogs( query )( scontext.icontext )
        // only recorded logs can be interpreted; the rest are just reported
        (flogs.map(_.partition(_.isInstanceOf[Client.Log.Recorded])) map { case ( recorded, others ) =>
          // Non-recorded entries are logged at WARNING and dropped from the result.
          others.foreach( o => WARNING.log( s"Ignored unrecorded log: ${o}" ) )
          val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
          // Pairs each outcome with its source log for the warning below, keeping order in both
          // halves.
          val ( succeeded, failed ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
          failed.foreach { pair =>
            val ( failure, log ) = pair
            val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a Authorized, and will be skipped."
            val failedLog = failure.assertFailed
            WARNING.log( s"${logMe} Failure message: '${failedLog.message}', Failure source: '${failedLog.source.toString()}'" )
          }
          // Only successes remain, so get returns them directly; no matching logs gives an empty
          // sequence.
          Failable.sequence( succeeded.map( _._1 ) ).get
        })(ec)
      }

      /**
       * Keeps only the Authorized values from the general decoder; events of the other five types
       * in the same transaction are discarded.
       */
      def collect( info : TransactionInfo ) : immutable.Seq[Authorized] = {
        Event.collect( info ).filter( _.isInstanceOf[Authorized] ).map( _.asInstanceOf[Authorized] )
      }

      /**
       * Waits for the transaction info's Future, then filters as the synchronous collect does.
       */
      def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Authorized]] = {
        info.future(ec).map( i => collect( i ) )
      }

      object Publisher {
        import org.reactivestreams.Publisher
        import java.net.URL
        import com.mchange.sc.v2.net.URLSource, URLSource.toURL

        /**
         * Reads nextURL from the context's load balancer on each call, so each publisher is bound
         * to the URL returned at that moment.
         */
        def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil )( implicit scontext : stub.Context ) : Publisher[Authorized] = {
          fromUrl( scontext.icontext.loadBalancer.nextURL, address, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], implicitly[URLSource[URL]], scontext.scheduler, scontext.icontext.econtext )
        }

        /**
         * Wires the same three stages as the Amended publisher, with the first topic fixed to
         * Authorized's constant.
         */
        def fromUrl[T : EthAddress.Source, U : URLSource](
          jsonRpcUrl                            : U,
          address                               : Seq[T] = Nil,
          eventConfirmations                    : Int    = Context.Default.EventConfirmations
        )(implicit
          scheduler : Scheduler,
          executionContext : ExecutionContext
        ) : Publisher[Authorized] = {

          val addresses = address.map( a => implicitly[EthAddress.Source[T]].toEthAddress( a ) )
          val url = toURL[U]( jsonRpcUrl ).toExternalForm()

          val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Authorized_address )
          val query = Client.Log.Filter.Query( addresses = addresses, restriction1 = signatureRestriction )

          val eventsPublisher   = new ConfirmedLogPublisher( url, query, eventConfirmations )( Exchanger.Factory.Default, scheduler, executionContext )
          val baseProcessor     = new StubEventProcessor( ContractAbi )
          val finalProcessor    = new Processor()

          // Links the stages from upstream to downstream before the chain is handed out.
          eventsPublisher.subscribe( baseProcessor )
          baseProcessor.subscribe( finalProcessor )

          finalProcessor
        }

        /**
         * Assumes every incoming pair is Authorized, which the topic-restricted query upstream
         * provides.
         */
        class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Authorized] {
          override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Authorized] = Failable.succeed( Authorized( assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
        }
      }
    }

    /**
     * Holds two fields, closer and timestamp; only these take part in equality.
     */
    final case class Closed( closer : sol.Address, timestamp : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Closed {

      /**
       * Reads input 0 as the closer address and input 1 through anyIntegralToBigInt into
       * sol.UInt256. Opened has the same address-then-uint256 shape but a different constant, so
       * an Opened event fails the require here.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Closed = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Closed_address_uint256,
          s"Closed represents the following ABI event: 'Event(Closed,List(Parameter(closer,address,false,address), Parameter(timestamp,uint256,false,uint256)),false)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        apply(
          closer = solidityEvent.inputs(0).value.asInstanceOf[EthAddress],
          timestamp = sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(1).value ) )
        )( metadata, solidityEvent.logEntry )
      }

      /**
       * Decodes against the Closed ABI event handle; failures are returned to fetch, which skips
       * them.
       */
      private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[Closed] = {
        val event    = Event_Closed_address_uint256
        val logEntry = recordedLog.ethLogEntry
        val metadata = stub.Event.Metadata( recordedLog )
        SolidityEvent.interpretLogEntryAsEvent( logEntry )( event )
          .map( inputs => SolidityEvent.Named( inputs, logEntry, event ) )
          .map( se => apply( se, metadata ) )
      }

      /**
       * Same fetch flow, filtered on Closed's constant. Example: 2 recorded logs where both decode
       * give a two-element result in node order.
       */
      def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : stub.Context ) : Future[immutable.Seq[Closed]] = {
        implicit val ec = scontext.icontext.econtext
        val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Closed_address_uint256 )
        val query = Client.Log.Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )
        val flogs = jsonrpc.Invoker.getLogs( query )( scontext.icontext )
        // only recorded logs can be interpreted; the rest are just reported
        (flogs.map(_.partition(_.isInstanceOf[Client.Log.Recorded])) map { case ( recorded, others ) =>
          // Non-recorded entries are logged at WARNING and dropped from the result.
          others.foreach( o => WARNING.log( s"Ignored unrecorded log: ${o}" ) )
          val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
          // Keeps each Failable beside its log so that failures can name the log that caused them.
          val ( succeeded, failed ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
          failed.foreach { pair =>
            val ( failure, log ) = pair
            val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a Closed, and will be skipped."
            val failedLog = failure.assertFailed
            WARNING.log( s"${logMe} Failure message: '${failedLog.message}', Failure source: '${failedLog.source.toString()}'" )
          }
          // All remaining elements succeeded, so get cannot hit a failure here.
          Failable.sequence( succeeded.map( _._1 ) ).get
        })(ec)
      }

      /**
       * Keeps only Closed values from the transaction's decoded events.
       */
      def collect( info : TransactionInfo ) : immutable.Seq[Closed] = {
        Event.collect( info ).filter( _.isInstanceOf[Closed] ).map( _.asInstanceOf[Closed] )
      }

      /**
       * Waits for the transaction info's Future, then applies the same filter.
       */
      def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Closed]] = {
        info.future(ec).map( i => collect( i ) )
      }

      object Publisher {
        import org.reactivestreams.Publisher
        import java.net.URL
        import com.mchange.sc.v2.net.URLSource, URLSource.toURL

        /**
         * Reads the URL, confirmation count, scheduler and execution context from the stub context
         * and delegates to fromUrl.
         */
        def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil )( implicit scontext : stub.Context ) : Publisher[Closed] = {
          fromUrl( scontext.icontext.loadBalancer.nextURL, address, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], implicitly[URLSource[URL]], scontext.scheduler, scontext.icontext.econtext )
        }

        /**
         * Same three-stage chain, with the first topic fixed to Closed's constant and no block
         * bounds.
         */
        def fromUrl[T : EthAddress.Source, U : URLSource](
          jsonRpcUrl                            : U,
          address                               : Seq[T] = Nil,
          eventConfirmations                    : Int    = Context.Default.EventConfirmations
        )(implicit
          scheduler : Scheduler,
          executionContext : ExecutionContext
        ) : Publisher[Closed] = {

          val addresses = address.map( a => implicitly[EthAddress.Source[T]].toEthAddress( a ) )
          val url = toURL[U]( jsonRpcUrl ).toExternalForm()

          val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Closed_address_uint256 )
          val query = Client.Log.Filter.Query( addresses = addresses, restriction1 = signatureRestriction )

          val eventsPublisher   = new ConfirmedLogPublisher( url, query, eventConfirmations )( Exchanger.Factory.Default, scheduler, executionContext )
          val baseProcessor     = new StubEventProcessor( ContractAbi )
          val finalProcessor    = new Processor()

          // Links the stages upstream first, then returns the downstream end.
          eventsPublisher.subscribe( baseProcessor )
          baseProcessor.subscribe( finalProcessor )

          finalProcessor
        }

        /**
         * Turns each decoded pair into Closed; it relies on the upstream topic filter, since other
         * events fail Closed.apply's require.
         */
        class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Closed] {
          override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Closed] = Failable.succeed( Closed( assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
        }
      }
    }

    /**
     * Has a single user address field, the same shape as Authorized; the two differ only in their
     * topic constants and companion objects.
     */
    final case class Deauthorized( user : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Deauthorized {

      /**
       * Requires the Deauthorized constant, then casts input 0 to EthAddress. An Authorized event,
       * whose topic differs, fails the require.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Deauthorized = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Deauthorized_address,
          s"Deauthorized represents the following ABI event: 'Event(Deauthorized,List(Parameter(user,address,false,address)),false)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        apply(
          user = solidityEvent.inputs(0).value.asInstanceOf[EthAddress]
        )( metadata, solidityEvent.logEntry )
      }

      /**
       * Decodes against the Deauthorized ABI event handle and wraps the inputs as a Named event
       * before building the case class.
       */
      private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[Deauthorized] = {
        val event    = Event_Deauthorized_address
        val logEntry = recordedLog.ethLogEntry
        val metadata = stub.Event.Metadata( recordedLog )
        SolidityEvent.interpretLogEntryAsEvent( logEntry )( event )
          .map( inputs => SolidityEvent.Named( inputs, logEntry, event ) )
          .map( se => apply( se, metadata ) )
      }

      /**
       * Same fetch flow, filtered on Deauthorized's constant; the result keeps the node's order
       * for the logs that decoded.
       */
      def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : stub.Context ) : Future[immutable.Seq[Deauthorized]] = {
        implicit val ec = scontext.icontext.econtext
        val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Deauthorized_address )
        val query = Client.Log.Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )
        val flogs = jsonrpc.Invoker.getLogs( query )( scontext.icontext )
        // only recorded logs can be interpreted; the rest are just reported
        (flogs.map(_.partition(_.isInstanceOf[Client.Log.Recorded])) map { case ( recorded, others ) =>
          // Non-recorded entries are logged at WARNING and dropped from the result.
          others.foreach( o => WARNING.log( s"Ignored unrecorded log: ${o}" ) )
          val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
          // Each outcome stays paired with its source log so the warning can name it.
          val ( succeeded, failed ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
          failed.foreach { pair =>
            val ( failure, log ) = pair
            val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a Deauthorized, and will be skipped."
            val failedLog = failure.assertFailed
            WARNING.log( s"${logMe} Failure message: '${failedLog.message}', Failure source: '${failedLog.source.toString()}'" )
          }
          // Only successes are sequenced, so get returns them; no matching logs gives an empty
          // sequence.
          Failable.sequence( succeeded.map( _._1 ) ).get
        })(ec)
      }

      /**
       * Keeps only Deauthorized values from the general decoder.
       */
      def collect( info : TransactionInfo ) : immutable.Seq[Deauthorized] = {
        Event.collect( info ).filter( _.isInstanceOf[Deauthorized] ).map( _.asInstanceOf[Deauthorized] )
      }

      /**
       * Waits for the transaction info's Future, then filters its events.
       */
      def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Deauthorized]] = {
        info.future(ec).map( i => collect( i ) )
      }

      object Publisher {
        import org.reactivestreams.Publisher
        import java.net.URL
        import com.mchange.sc.v2.net.URLSource, URLSource.toURL

        /**
         * Binds to the URL that loadBalancer.nextURL returns at call time, together with the
         * context's confirmation count, scheduler and execution context.
         */
        def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil )( implicit scontext : stub.Context ) : Publisher[Deauthorized] = {
          fromUrl( scontext.icontext.loadBalancer.nextURL, address, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], implicitly[URLSource[URL]], scontext.scheduler, scontext.icontext.econtext )
        }

        /**
         * Same chain of three stages, with the first topic fixed to Deauthorized's constant.
         */
        def fromUrl[T : EthAddress.Source, U : URLSource](
          jsonRpcUrl                            : U,
          address                               : Seq[T] = Nil,
          eventConfirmations                    : Int    = Context.Default.EventConfirmations
        )(implicit
          scheduler : Scheduler,
          executionContext : ExecutionContext
        ) : Publisher[Deauthorized] = {

          val addresses = address.map( a => implicitly[EthAddress.Source[T]].toEthAddress( a ) )
          val url = toURL[U]( jsonRpcUrl ).toExternalForm()

          val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Deauthorized_address )
          val query = Client.Log.Filter.Query( addresses = addresses, restriction1 = signatureRestriction )

          val eventsPublisher   = new ConfirmedLogPublisher( url, query, eventConfirmations )( Exchanger.Factory.Default, scheduler, executionContext )
          val baseProcessor     = new StubEventProcessor( ContractAbi )
          val finalProcessor    = new Processor()

          // Links the stages from upstream to downstream before the chain is returned.
          eventsPublisher.subscribe( baseProcessor )
          baseProcessor.subscribe( finalProcessor )

          finalProcessor
        }

        /**
         * Assumes every incoming pair is Deauthorized, as the topic filter upstream provides.
         */
        class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Deauthorized] {
          override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Deauthorized] = Failable.succeed( Deauthorized( assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
        }
      }
    }

    /**
     * Holds two fields, admin and timestamp; equality ignores metadata and logEntry.
     */
    final case class Opened( admin : sol.Address, timestamp : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Opened {

      /**
       * Reads input 0 as the admin address and input 1 as the timestamp integer. Closed has the
       * same shape but a different constant, so a Closed event fails the require here.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Opened = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Opened_address_uint256,
          s"Opened represents the following ABI event: 'Event(Opened,List(Parameter(admin,address,false,address), Parameter(timestamp,uint256,false,uint256)),false)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        apply(
          admin = solidityEvent.inputs(0).value.asInstanceOf[EthAddress],
          timestamp = sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(1).value ) )
        )( metadata, solidityEvent.logEntry )
      }

      /**
       * Decodes against the Opened ABI event handle; failures return to fetch as values.
       */
      private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[Opened] = {
        val event    = Event_Opened_address_uint256
        val logEntry = recordedLog.ethLogEntry
        val metadata = stub.Event.Metadata( recordedLog )
        SolidityEvent.interpretLogEntryAsEvent( logEntry )( event )
          .map( inputs => SolidityEvent.Named( inputs, logEntry, event ) )
          .map( se => apply( se, metadata ) )
      }

      /**
       * Same fetch flow, filtered on Opened's constant.
       */
      def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : stub.Context ) : Future[immutable.Seq[Opened]] = {
        implicit val ec = scontext.icontext.econtext
        val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Opened_address_uint256 )
        val query = Client.Log.Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )
        val flogs = jsonrpc.Invoker.getLogs( query )( scontext.icontext )
        // only recorded logs can be interpreted; the rest are just reported
        (flogs.map(_.partition(_.isInstanceOf[Client.Log.Recorded])) map { case ( recorded, others ) =>
          // Non-recorded entries are logged at WARNING and dropped from the result.
          others.foreach( o => WARNING.log( s"Ignored unrecorded log: ${o}" ) )
          val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
          // Each outcome stays paired with its log so that failed decodes can be named in
          // warnings.
          val ( succeeded, failed ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
          failed.foreach { pair =>
            val ( failure, log ) = pair
            val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a Opened, and will be skipped."
            val failedLog = failure.assertFailed
            WARNING.log( s"${logMe} Failure message: '${failedLog.message}', Failure source: '${failedLog.source.toString()}'" )
          }
          // Every sequenced element succeeded, so get returns the list; no matching logs gives an
          // empty list.
          Failable.sequence( succeeded.map( _._1 ) ).get
        })(ec)
      }

      /**
       * Keeps only Opened values from the transaction's events.
       */
      def collect( info : TransactionInfo ) : immutable.Seq[Opened] = {
        Event.collect( info ).filter( _.isInstanceOf[Opened] ).map( _.asInstanceOf[Opened] )
      }

      /**
       * Waits for the transaction info's Future, then filters as the synchronous collect does.
       */
      def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Opened]] = {
        info.future(ec).map( i => collect( i ) )
      }

      object Publisher {
        import org.reactivestreams.Publisher
        import java.net.URL
        import com.mchange.sc.v2.net.URLSource, URLSource.toURL

        /**
         * Reads the URL, confirmation count, scheduler and execution context from the stub context
         * and delegates to fromUrl.
         */
        def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil )( implicit scontext : stub.Context ) : Publisher[Opened] = {
          fromUrl( scontext.icontext.loadBalancer.nextURL, address, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], implicitly[URLSource[URL]], scontext.scheduler, scontext.icontext.econtext )
        }

        /**
         * Same three-stage chain, with the first topic fixed to Opened's constant.
         */
        def fromUrl[T : EthAddress.Source, U : URLSource](
          jsonRpcUrl                            : U,
          address                               : Seq[T] = Nil,
          eventConfirmations                    : Int    = Context.Default.EventConfirmations
        )(implicit
          scheduler : Scheduler,
          executionContext : ExecutionContext
        ) : Publisher[Opened] = {

          val addresses = address.map( a => implicitly[EthAddress.Source[T]].toEthAddress( a ) )
          val url = toURL[U]( jsonRpcUrl ).toExternalForm()

          val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Opened_address_uint256 )
          val query = Client.Log.Filter.Query( addresses = addresses, restriction1 = signatureRestriction )

          val eventsPublisher   = new ConfirmedLogPublisher( url, query, eventConfirmations )( Exchanger.Factory.Default, scheduler, executionContext )
          val baseProcessor     = new StubEventProcessor( ContractAbi )
          val finalProcessor    = new Processor()

          // Links the stages upstream first, then returns the last one.
          eventsPublisher.subscribe( baseProcessor )
          baseProcessor.subscribe( finalProcessor )

          finalProcessor
        }

        /**
         * Assumes every incoming pair is Opened, which the topic-restricted query upstream
         * provides.
         */
        class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Opened] {
          override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Opened] = Failable.succeed( Opened( assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
        }
      }
    }

    /**
     * A general last stage, unlike the per-event Processors: it sends each pair through
     * Event.apply, which dispatches on the name. It therefore accepts any of the six events, and a
     * pair with an unknown name raises UnexpectedEventException.
     */
    class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Event] {
      override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Event] = Failable.succeed( Event( pair._1, pair._2 ) )
    }

    /**
     * Fields are in the order docHash, timestamp, name, description, filer. This differs from
     * Amended, where name follows docHash directly, so input positions can't be copied between the
     * two.
     */
    final case class Stored( docHash : sol.Bytes32, timestamp : sol.UInt256, name : sol.String, description : sol.String, filer : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Stored {

      /**
       * Reads 0 as docHash bytes, 1 as timestamp through anyIntegralToBigInt, 2 and 3 as UTF-8
       * name and description, and 4 as the filer address. With a matching topic, a value of the
       * wrong runtime type at any position throws ClassCastException.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Stored = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Stored_bytes32_uint256_string_string_address,
          s"Stored represents the following ABI event: 'Event(Stored,List(Parameter(docHash,bytes32,false,bytes32), Parameter(timestamp,uint256,false,uint256), Parameter(name,string,false,string), Parameter(description,string,false,string), Parameter(filer,address,false,address)),false)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        apply(
          docHash = sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          timestamp = sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(1).value ) ),
          name = new String( solidityEvent.inputs(2).value.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ),
          description = new String( solidityEvent.inputs(3).value.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 ),
          filer = solidityEvent.inputs(4).value.asInstanceOf[EthAddress]
        )( metadata, solidityEvent.logEntry )
      }

      /**
       * Decodes against the Stored ABI event handle; a failure stays in the Failable for fetch to
       * report and skip.
       */
      private def fromLog( recordedLog : Client.Log.Recorded ) : Failable[Stored] = {
        val event    = Event_Stored_bytes32_uint256_string_string_address
        val logEntry = recordedLog.ethLogEntry
        val metadata = stub.Event.Metadata( recordedLog )
        SolidityEvent.interpretLogEntryAsEvent( logEntry )( event )
          .map( inputs => SolidityEvent.Named( inputs, logEntry, event ) )
          .map( se => apply( se, metadata ) )
      }

      /**
       * Same fetch flow, filtered on Stored's constant. Example: 3 recorded logs, the second
       * undecodable, yield the first and third in that order and one warning.
       */
      def fetch( addresses : Seq[EthAddress], fromBlock : Option[stub.BlockNumber], toBlock : Option[stub.BlockNumber] )( implicit scontext : stub.Context ) : Future[immutable.Seq[Stored]] = {
        implicit val ec = scontext.icontext.econtext
        val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Stored_bytes32_uint256_string_string_address )
        val query = Client.Log.Filter.Query( addresses, fromBlock, toBlock, signatureRestriction )
        val flogs = jsonrpc.Invoker.getLogs( query )( scontext.icontext )
        // only recorded logs can be interpreted; the rest are just reported
        (flogs.map(_.partition(_.isInstanceOf[Client.Log.Recorded])) map { case ( recorded, others ) =>
          // Non-recorded entries are logged at WARNING and dropped from the result.
          others.foreach( o => WARNING.log( s"Ignored unrecorded log: ${o}" ) )
          val fetched = recorded.map( rec => fromLog( rec.asInstanceOf[Client.Log.Recorded] ) )
          // Pairs each Failable with its log; partition keeps the order within each half.
          val ( succeeded, failed ) = fetched.zip( recorded ).partition( _._1.isSucceeded )
          failed.foreach { pair =>
            val ( failure, log ) = pair
            val logMe = s"Despite a topic indicating a matching event name and types, log '${log}' could not be interpreted as a Stored, and will be skipped."
            val failedLog = failure.assertFailed
            WARNING.log( s"${logMe} Failure message: '${failedLog.message}', Failure source: '${failedLog.source.toString()}'" )
          }
          // Only successes remain, so get returns them; no recorded logs gives an empty sequence.
          Failable.sequence( succeeded.map( _._1 ) ).get
        })(ec)
      }

      /**
       * Keeps only Stored values from the general decoder.
       */
      def collect( info : TransactionInfo ) : immutable.Seq[Stored] = {
        Event.collect( info ).filter( _.isInstanceOf[Stored] ).map( _.asInstanceOf[Stored] )
      }

      /**
       * Waits for the transaction info's Future, then filters its events.
       */
      def collect( info : TransactionInfo.Async )( implicit ec : ExecutionContext ) : Future[immutable.Seq[Stored]] = {
        info.future(ec).map( i => collect( i ) )
      }

      object Publisher {
        import org.reactivestreams.Publisher
        import java.net.URL
        import com.mchange.sc.v2.net.URLSource, URLSource.toURL

        /**
         * Binds to the URL that loadBalancer.nextURL returns at call time and to the context's
         * confirmation count, scheduler and execution context.
         */
        def fromStubContext[T : EthAddress.Source]( address : Seq[T] = Nil )( implicit scontext : stub.Context ) : Publisher[Stored] = {
          fromUrl( scontext.icontext.loadBalancer.nextURL, address, scontext.eventConfirmations )( implicitly[EthAddress.Source[T]], implicitly[URLSource[URL]], scontext.scheduler, scontext.icontext.econtext )
        }

        /**
         * Same chain of three stages, with the first topic fixed to Stored's constant and no block
         * bounds.
         */
        def fromUrl[T : EthAddress.Source, U : URLSource](
          jsonRpcUrl                            : U,
          address                               : Seq[T] = Nil,
          eventConfirmations                    : Int    = Context.Default.EventConfirmations
        )(implicit
          scheduler : Scheduler,
          executionContext : ExecutionContext
        ) : Publisher[Stored] = {

          val addresses = address.map( a => implicitly[EthAddress.Source[T]].toEthAddress( a ) )
          val url = toURL[U]( jsonRpcUrl ).toExternalForm()

          val signatureRestriction = Client.Log.Filter.TopicRestriction.Exact( EventSignatureTopic_Stored_bytes32_uint256_string_string_address )
          val query = Client.Log.Filter.Query( addresses = addresses, restriction1 = signatureRestriction )

          val eventsPublisher   = new ConfirmedLogPublisher( url, query, eventConfirmations )( Exchanger.Factory.Default, scheduler, executionContext )
          val baseProcessor     = new StubEventProcessor( ContractAbi )
          val finalProcessor    = new Processor()

          // Links the stages from upstream to downstream before handing out the last stage.
          eventsPublisher.subscribe( baseProcessor )
          baseProcessor.subscribe( finalProcessor )

          finalProcessor
        }

        /**
         * Assumes every incoming pair is Stored, as the topic filter upstream provides; any other
         * event would fail Stored.apply's require.
         */
        class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Stored] {
          override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Stored] = Failable.succeed( Stored( assertNamedEvent( pair._1, pair._2 ), pair._2 ) )
        }
      }
    }

  }
}
