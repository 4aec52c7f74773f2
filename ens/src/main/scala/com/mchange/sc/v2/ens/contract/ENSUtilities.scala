/*
 * Decodes log events of the name registry into typed Scala values and exposes each entry of its
 * ABI as a named value for the bindings. A SolidityEvent and its metadata enter Event.apply, which
 * narrows it to a named event and routes on the name to one of four companion apply methods. Each
 * of those recomputes the signature topic from the ABI event, requires it to equal a fixed
 * constant, then casts or converts the decoded inputs into case class fields. Event.Processor runs
 * the same path over every element of a stream, and everything is built once when the object
 * initialises.
 */
package com.mchange.sc.v2.ens.contract

import com.mchange.sc.v1.consuela._

import com.mchange.sc.v1.consuela.ethereum.stub

import com.mchange.sc.v1.consuela.ethereum.EthLogEntry
import stub.{sol, UnexpectedEventException}
import stub.Utilities.{anyIntegralToBigInt, assertNamedEvent}
import com.mchange.sc.v1.consuela.ethereum.specification.Types
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Abi
import com.mchange.sc.v1.consuela.ethereum.ethabi.SolidityEvent
import com.mchange.sc.v1.consuela.ethereum.rxblocks.SimpleProcessor

import com.mchange.sc.v2.concurrent.Scheduler

import scala.collection.immutable

import scala.concurrent.ExecutionContext

import com.mchange.sc.v3.failable.Failable

import play.api.libs.json.Json

/**
 * ABI and typed events of the name registry, for ENS and AsyncENS.
 */
object ENSUtilities {

  /**
   * Only the functions the bindings call, as the deployed ENSRegistry declares them, plus the
   * events it emits from them. Parsed once when the object initialises; JSON that does not read as
   * an Abi throws there.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"owner","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"resolver","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"owner","type":"address"}],"name":"setOwner","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"resolver","type":"address"}],"name":"setResolver","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"label","type":"bytes32"},{"name":"owner","type":"address"}],"name":"setSubnodeOwner","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"ttl","type":"uint64"}],"name":"setTTL","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint64"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"ttl","stateMutability":"view","type":"function"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"label","type":"bytes32","indexed":true},{"name":"owner","type":"address","indexed":false}],"name":"NewOwner","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"resolver","type":"address","indexed":false}],"name":"NewResolver","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"ttl","type":"uint64","indexed":false}],"name":"NewTTL","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"owner","type":"address","indexed":false}],"name":"Transfer","anonymous":false,"type":"event"}]""").as[Abi]

  /**
   * These positional indices assume functions keeps the order of the function entries in the JSON
   * above:
   * owner, resolver, setOwner, setResolver, setSubnodeOwner, setTTL, ttl.
   * Reordering or adding an entry in the JSON silently shifts every name below.
   */
  val Function_owner_bytes32                           = ContractAbi.functions(0)
  /**
   * Function_resolver_bytes32 is slot 1 because resolver is the second function object in the
   * JSON; the event objects follow all functions there and do not count toward these slots.
   */
  val Function_resolver_bytes32                        = ContractAbi.functions(1)
  val Function_setOwner_bytes32_address                = ContractAbi.functions(2)
  val Function_setResolver_bytes32_address             = ContractAbi.functions(3)
  /**
   * The type suffix repeats the input order in the JSON, node then label then owner, so arguments
   * encoded against this record must come in that order.
   */
  val Function_setSubnodeOwner_bytes32_bytes32_address = ContractAbi.functions(4)
  /**
   * setTTL and ttl at slot 6 both use uint64 for the time-to-live, not the uint256 found elsewhere
   * in these ABIs.
   */
  val Function_setTTL_bytes32_uint64                   = ContractAbi.functions(5)
  val Function_ttl_bytes32                             = ContractAbi.functions(6)

  /**
   * Same positional rule for events, in JSON order:
   * NewOwner, NewResolver, NewTTL, Transfer.
   */
  val Event_NewOwner_bytes32_bytes32_address = ContractAbi.events(0)
  /**
   * NewResolver and Transfer share the parameter types (bytes32,address) and differ only in name;
   * their signature topics differ only because the name is part of the hashed signature.
   */
  val Event_NewResolver_bytes32_address      = ContractAbi.events(1)
  val Event_NewTTL_bytes32_uint64            = ContractAbi.events(2)
  val Event_Transfer_bytes32_address         = ContractAbi.events(3)

  /**
   * keccak-256 of each canonical event signature, e.g. NewOwner(bytes32,bytes32,address). Each
   * apply below requires computeIdentifierTopic of its ABI event to equal its constant.
   */
  val EventSignatureTopic_NewOwner_bytes32_bytes32_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "ce0457fe73731f824cc272376169235128c118b49d344817417c6d108d155e82".decodeHex )
  val EventSignatureTopic_NewResolver_bytes32_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "335721b01866dc23fbee8b6b2c7b1e14d6f05c28cd35a2c934239f94095602a0".decodeHex )
  val EventSignatureTopic_NewTTL_bytes32_uint64 : Types.ByteSeqExact32 = EthLogEntry.Topic( "1d4f9bbfc9cab89d66e1a1562f2233ccbf1308cb4f63de2ead5787adddb8fa68".decodeHex )
  /**
   * This Transfer is the (bytes32,address) form; RegistrarUtilities holds a separate constant for
   * its (address,address,uint256) Transfer, so the same name never maps to one shared topic.
   */
  val EventSignatureTopic_Transfer_bytes32_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "d4735d920b0f87494915f556dd9b54c8f309026070caea5c737245152564d266".decodeHex )

  /**
   * Sealed, so the 4 case classes in this file are the only Events.
   */
  sealed trait Event extends stub.Event
  /**
   * Holds the router, the stream processor and, for each event, a case class plus a companion
   * whose apply builds it from a named SolidityEvent.
   */
  object Event {
    /**
     * Dispatch is by name alone, which is enough because no two events in this ABI share a name.
     * Any other name throws UnexpectedEventException.
     */
    def apply( solidityEvent : SolidityEvent, metadata : stub.Event.Metadata ) : Event = {
      // The companion apply methods accept only SolidityEvent.Named, so the narrowing has to
      // happen before any routing by name.
      val named = assertNamedEvent( solidityEvent, metadata )
      // Matching is on the whole, case-sensitive string; an event named "newOwner" falls through
      // to the default case.
      named.name match {
        case "NewOwner" => NewOwner.apply( named, metadata )
        case "NewResolver" => NewResolver.apply( named, metadata )
        case "NewTTL" => NewTTL.apply( named, metadata )
        case "Transfer" => Transfer.apply( named, metadata )
        // The exception is thrown, not returned, so every caller of apply, Processor.ftransform
        // included, sees it as an exception.
        case _ => throw new UnexpectedEventException( named, metadata, s"Event with unexpected name (or, if overloaded, unexpected signature): ${named}" )
      }
    }

    /**
     * Untyped processor for streams that carry every event of this contract, dispatching through
     * Event.apply above.
     */
    class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Event] {
      /**
       * Event.apply runs before Failable.succeed receives its result, so an unknown name, a failed
       * require or a failed cast leaves ftransform as a thrown exception rather than as a failed
       * Failable.
       */
      override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Event] = Failable.succeed( Event( pair._1, pair._2 ) )
    }

    /**
     * Case class equality, hashCode and pattern matching use only the first parameter list, so two
     * NewOwner values with the same node, label and owner are equal even if their metadata or
     * logEntry differ.
     */
    final case class NewOwner( node : sol.Bytes32, label : sol.Bytes32, owner : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NewOwner {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NewOwner = {
        val abiEvent = solidityEvent.abiEvent

        // The topic is recomputed from the ABI event's name and parameter types; an event named
        // NewOwner but declared with other types hashes differently, require throws
        // IllegalArgumentException, and no NewOwner is built.
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NewOwner_bytes32_bytes32_address,
          s"NewOwner represents the following ABI event: 'NewOwner(bytes32 indexed node, bytes32 indexed label, address owner)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // Inputs are read by declaration position, indexed or not: slot 0 node, slot 1 label, slot
        // 2 owner. The cast to immutable.Seq[Byte] checks only that the value is an immutable Seq,
        // because the element type is erased; the address cast throws ClassCastException on any
        // other type.
        new NewOwner(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.Bytes32( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(2).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    final case class NewResolver( node : sol.Bytes32, resolver : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NewResolver {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NewResolver = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NewResolver_bytes32_address,
          s"NewResolver represents the following ABI event: 'NewResolver(bytes32 indexed node, address resolver)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // Same positional reading with two inputs: node at slot 0, resolver at slot 1.
        new NewResolver(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    final case class NewTTL( node : sol.Bytes32, ttl : sol.UInt64 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NewTTL {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NewTTL = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NewTTL_bytes32_uint64,
          s"NewTTL represents the following ABI event: 'NewTTL(bytes32 indexed node, uint64 ttl)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The ttl goes through anyIntegralToBigInt instead of a cast, so that conversion, not the
        // cast, decides which integral types the decoder may deliver for the uint64 before it is
        // wrapped in sol.UInt64.
        new NewTTL(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.UInt64( anyIntegralToBigInt( solidityEvent.inputs(1).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * This Transfer carries a bytes32 node and an address, unlike the Transfer in
     * RegistrarUtilities, which carries two addresses and a tokenId.
     */
    final case class Transfer( node : sol.Bytes32, owner : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Transfer {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Transfer = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Transfer_bytes32_address,
          s"Transfer represents the following ABI event: 'Transfer(bytes32 indexed node, address owner)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        new Transfer(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }
  }
}
