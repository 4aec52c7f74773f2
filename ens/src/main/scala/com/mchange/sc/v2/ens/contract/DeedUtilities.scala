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
 * ABI and typed events of a deed, for Deed and AsyncDeed.
 */
object DeedUtilities {

  /**
   * The deed functions the bindings call and the deed's two events. Parsed once when the object
   * initialises; JSON that does not read as an Abi throws there.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"refundRatio","type":"uint256"}],"name":"closeDeed","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"creationDate","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[],"name":"destroyDeed","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[],"name":"owner","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[],"name":"registrar","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":true,"inputs":[{"name":"newValue","type":"uint256"}],"name":"setBalance","stateMutability":"payable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"newOwner","type":"address"}],"name":"setOwner","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"newRegistrar","type":"address"}],"name":"setRegistrar","stateMutability":"nonpayable","type":"function"},{"inputs":[],"name":"DeedClosed","anonymous":false,"type":"event"},{"inputs":[{"name":"newOwner","type":"address","indexed":false}],"name":"OwnerChanged","anonymous":false,"type":"event"}]""").as[Abi]

  /**
   * These positional indices assume functions keeps the order of the function entries in the JSON
   * above:
   * closeDeed, creationDate, destroyDeed, owner, registrar, setBalance, setOwner, setRegistrar.
   * Reordering or adding an entry in the JSON silently shifts every name below.
   */
  val Function_closeDeed_uint256    = ContractAbi.functions(0)
  val Function_creationDate         = ContractAbi.functions(1)
  val Function_destroyDeed          = ContractAbi.functions(2)
  val Function_owner                = ContractAbi.functions(3)
  val Function_registrar            = ContractAbi.functions(4)
  val Function_setBalance_uint256   = ContractAbi.functions(5)
  val Function_setOwner_address     = ContractAbi.functions(6)
  val Function_setRegistrar_address = ContractAbi.functions(7)

  /**
   * Same positional rule for events, in JSON order:
   * DeedClosed, OwnerChanged.
   */
  val Event_DeedClosed           = ContractAbi.events(0)
  val Event_OwnerChanged_address = ContractAbi.events(1)

  /**
   * keccak-256 of each canonical event signature, e.g. DeedClosed(). Each apply below requires
   * computeIdentifierTopic of its ABI event to equal its constant.
   */
  val EventSignatureTopic_DeedClosed : Types.ByteSeqExact32 = EthLogEntry.Topic( "bb2ce2f51803bba16bc85282b47deeea9a5c6223eabea1077be696b3f265cf13".decodeHex )
  val EventSignatureTopic_OwnerChanged_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "a2ea9883a321a3e97b8266c2b078bfeec6d50c711ed71f874a90d500ae2eaf36".decodeHex )

  /**
   * Sealed, so the 2 case classes in this file are the only Events.
   */
  sealed trait Event extends stub.Event
  object Event {
    /**
     * Dispatch is by name alone, which is enough because no two events in this ABI share a name.
     * Any other name throws UnexpectedEventException.
     */
    def apply( solidityEvent : SolidityEvent, metadata : stub.Event.Metadata ) : Event = {
      val named = assertNamedEvent( solidityEvent, metadata )
      named.name match {
        case "DeedClosed" => DeedClosed.apply( named, metadata )
        case "OwnerChanged" => OwnerChanged.apply( named, metadata )
        case _ => throw new UnexpectedEventException( named, metadata, s"Event with unexpected name (or, if overloaded, unexpected signature): ${named}" )
      }
    }

    /**
     * Untyped processor for streams that carry every event of this contract, dispatching through
     * Event.apply above. Deed names its arguments (scheduler, econtext) while AsyncDeed takes both
     * from the implicit scope; the auxiliary constructor serves the latter, DummyImplicit only
     * keeps its erased signature apart from the primary one.
     */
    class Processor( scheduler : Scheduler, econtext : ExecutionContext ) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Event]()( scheduler, econtext ) {
      def this()( implicit scheduler : Scheduler, econtext : ExecutionContext, d : DummyImplicit ) = this( scheduler, econtext )

      override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Event] = Failable.succeed( Event( pair._1, pair._2 ) )
    }

    final case class DeedClosed()( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object DeedClosed {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : DeedClosed = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_DeedClosed,
          s"DeedClosed represents the following ABI event: 'DeedClosed()' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        new DeedClosed()( metadata, solidityEvent.logEntry )
      }
    }

    final case class OwnerChanged( newOwner : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object OwnerChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : OwnerChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_OwnerChanged_address,
          s"OwnerChanged represents the following ABI event: 'OwnerChanged(address newOwner)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        new OwnerChanged(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }
  }
}
