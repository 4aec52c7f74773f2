/*
 * Decodes log events of the base registrar into typed Scala values and exposes each entry of its
 * ABI as a named value for the bindings. A SolidityEvent and its metadata enter Event.apply, which
 * narrows it to a named event and routes on its name to one of nine companion apply methods. Each
 * of those recomputes the signature topic from the ABI event, requires it to match a fixed
 * constant, then casts or converts the decoded inputs into case class fields. Event.Processor
 * applies the same path to every element of a stream. Everything is immutable and built when the
 * object initialises, so if the JSON fails to parse, the first use of any member throws.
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
 * ABI and typed events of the base registrar, for Registrar and AsyncRegistrar.
 */
object RegistrarUtilities {

  /**
   * Only the functions the bindings call, as the deployed BaseRegistrarImplementation declares
   * them, plus the events it emits from them. Parsed once when the object initialises; JSON that
   * does not read as an Abi throws there.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[{"name":"","type":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"GRACE_PERIOD","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"MIGRATION_LOCK_PERIOD","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"label","type":"bytes32"},{"name":"deed","type":"address"},{"name":"","type":"uint256"}],"name":"acceptRegistrarTransfer","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"controller","type":"address"}],"name":"addController","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"to","type":"address"},{"name":"tokenId","type":"uint256"}],"name":"approve","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"id","type":"uint256"}],"name":"available","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":true,"payable":false,"inputs":[{"name":"owner","type":"address"}],"name":"balanceOf","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bytes32"}],"constant":true,"payable":false,"inputs":[],"name":"baseNode","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"","type":"address"}],"name":"controllers","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[],"name":"ens","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[{"name":"tokenId","type":"uint256"}],"name":"getApproved","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"owner","type":"address"},{"name":"operator","type":"address"}],"name":"isApprovedForAll","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[],"name":"isOwner","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":true,"payable":false,"inputs":[{"name":"id","type":"uint256"}],"name":"nameExpires","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[],"name":"owner","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[{"name":"tokenId","type":"uint256"}],"name":"ownerOf","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[],"name":"previousRegistrar","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"id","type":"uint256"},{"name":"owner","type":"address"}],"name":"reclaim","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":false,"payable":false,"inputs":[{"name":"id","type":"uint256"},{"name":"owner","type":"address"},{"name":"duration","type":"uint256"}],"name":"register","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"controller","type":"address"}],"name":"removeController","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":false,"payable":false,"inputs":[{"name":"id","type":"uint256"},{"name":"duration","type":"uint256"}],"name":"renew","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[],"name":"renounceOwnership","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"from","type":"address"},{"name":"to","type":"address"},{"name":"tokenId","type":"uint256"}],"name":"safeTransferFrom","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"from","type":"address"},{"name":"to","type":"address"},{"name":"tokenId","type":"uint256"},{"name":"_data","type":"bytes"}],"name":"safeTransferFrom","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"to","type":"address"},{"name":"approved","type":"bool"}],"name":"setApprovalForAll","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"resolver","type":"address"}],"name":"setResolver","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"interfaceID","type":"bytes4"}],"name":"supportsInterface","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"from","type":"address"},{"name":"to","type":"address"},{"name":"tokenId","type":"uint256"}],"name":"transferFrom","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"newOwner","type":"address"}],"name":"transferOwnership","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"uint256"}],"constant":true,"payable":false,"inputs":[],"name":"transferPeriodEnds","stateMutability":"view","type":"function"},{"inputs":[{"name":"owner","type":"address","indexed":true},{"name":"approved","type":"address","indexed":true},{"name":"tokenId","type":"uint256","indexed":true}],"name":"Approval","anonymous":false,"type":"event"},{"inputs":[{"name":"owner","type":"address","indexed":true},{"name":"operator","type":"address","indexed":true},{"name":"approved","type":"bool","indexed":false}],"name":"ApprovalForAll","anonymous":false,"type":"event"},{"inputs":[{"name":"controller","type":"address","indexed":true}],"name":"ControllerAdded","anonymous":false,"type":"event"},{"inputs":[{"name":"controller","type":"address","indexed":true}],"name":"ControllerRemoved","anonymous":false,"type":"event"},{"inputs":[{"name":"id","type":"uint256","indexed":true},{"name":"owner","type":"address","indexed":true},{"name":"expires","type":"uint256","indexed":false}],"name":"NameMigrated","anonymous":false,"type":"event"},{"inputs":[{"name":"id","type":"uint256","indexed":true},{"name":"owner","type":"address","indexed":true},{"name":"expires","type":"uint256","indexed":false}],"name":"NameRegistered","anonymous":false,"type":"event"},{"inputs":[{"name":"id","type":"uint256","indexed":true},{"name":"expires","type":"uint256","indexed":false}],"name":"NameRenewed","anonymous":false,"type":"event"},{"inputs":[{"name":"previousOwner","type":"address","indexed":true},{"name":"newOwner","type":"address","indexed":true}],"name":"OwnershipTransferred","anonymous":false,"type":"event"},{"inputs":[{"name":"from","type":"address","indexed":true},{"name":"to","type":"address","indexed":true},{"name":"tokenId","type":"uint256","indexed":true}],"name":"Transfer","anonymous":false,"type":"event"}]""").as[Abi]

  /**
   * These positional indices assume functions keeps the order of the function entries in the JSON
   * above:
   * GRACE_PERIOD, MIGRATION_LOCK_PERIOD, acceptRegistrarTransfer, addController, approve,
   * available, balanceOf, baseNode, controllers, ens, getApproved, isApprovedForAll, isOwner,
   * nameExpires, owner, ownerOf, previousRegistrar, reclaim, register, removeController, renew,
   * renounceOwnership, safeTransferFrom(address,address,uint256),
   * safeTransferFrom(address,address,uint256,bytes), setApprovalForAll, setResolver,
   * supportsInterface, transferFrom, transferOwnership, transferPeriodEnds.
   * Reordering or adding an entry in the JSON silently shifts every name below.
   */
  val Function_GRACE_PERIOD                                    = ContractAbi.functions(0)
  /**
   * MIGRATION_LOCK_PERIOD, like GRACE_PERIOD at slot 0, takes no input and returns a single
   * uint256.
   */
  val Function_MIGRATION_LOCK_PERIOD                           = ContractAbi.functions(1)
  /**
   * The third input has an empty name in the JSON, so the uint256 in this val name is its only
   * label; callers must pass it by position, after label and deed.
   */
  val Function_acceptRegistrarTransfer_bytes32_address_uint256 = ContractAbi.functions(2)
  val Function_addController_address                           = ContractAbi.functions(3)
  val Function_approve_address_uint256                         = ContractAbi.functions(4)
  val Function_available_uint256                               = ContractAbi.functions(5)
  val Function_balanceOf_address                               = ContractAbi.functions(6)
  val Function_baseNode                                        = ContractAbi.functions(7)
  /**
   * controllers takes a single unnamed address input and returns bool, so this input, too, is
   * identified only by position.
   */
  val Function_controllers_address                             = ContractAbi.functions(8)
  val Function_ens                                             = ContractAbi.functions(9)
  val Function_getApproved_uint256                             = ContractAbi.functions(10)
  val Function_isApprovedForAll_address_address                = ContractAbi.functions(11)
  val Function_isOwner                                         = ContractAbi.functions(12)
  val Function_nameExpires_uint256                             = ContractAbi.functions(13)
  /**
   * Function_owner takes no input and returns the contract's owner address; ownerOf at slot 15 is
   * a different record that takes a uint256 tokenId.
   */
  val Function_owner                                           = ContractAbi.functions(14)
  val Function_ownerOf_uint256                                 = ContractAbi.functions(15)
  val Function_previousRegistrar                               = ContractAbi.functions(16)
  val Function_reclaim_uint256_address                         = ContractAbi.functions(17)
  /**
   * register, and renew at slot 20, are the only non-constant functions in this ABI that declare
   * an output, in each case a single uint256.
   */
  val Function_register_uint256_address_uint256                = ContractAbi.functions(18)
  val Function_removeController_address                        = ContractAbi.functions(19)
  val Function_renew_uint256_uint256                           = ContractAbi.functions(20)
  val Function_renounceOwnership                               = ContractAbi.functions(21)
  /**
   * safeTransferFrom is declared twice: slot 22 is the three-argument form and slot 23 adds a
   * trailing bytes _data. The two share a name but not a selector, and only the type suffix on
   * these val names tells them apart.
   */
  val Function_safeTransferFrom_address_address_uint256        = ContractAbi.functions(22)
  val Function_safeTransferFrom_address_address_uint256_bytes  = ContractAbi.functions(23)
  val Function_setApprovalForAll_address_bool                  = ContractAbi.functions(24)
  val Function_setResolver_address                             = ContractAbi.functions(25)
  val Function_supportsInterface_bytes4                        = ContractAbi.functions(26)
  /**
   * transferFrom has the same three parameter types as the first safeTransferFrom but a different
   * name, so it has its own slot and its own selector.
   */
  val Function_transferFrom_address_address_uint256            = ContractAbi.functions(27)
  val Function_transferOwnership_address                       = ContractAbi.functions(28)
  /**
   * Slots run from 0 to 29, one per function object in the JSON, 30 in all; removing an entry
   * would leave slot 29 out of range when the object initialises.
   */
  val Function_transferPeriodEnds                              = ContractAbi.functions(29)

  /**
   * Same positional rule for events, in JSON order:
   * Approval, ApprovalForAll, ControllerAdded, ControllerRemoved, NameMigrated, NameRegistered,
   * NameRenewed, OwnershipTransferred, Transfer.
   */
  val Event_Approval_address_address_uint256       = ContractAbi.events(0)
  /**
   * ApprovalForAll indexes owner and operator but not approved, so the bool is carried in the
   * log's data rather than in its topics.
   */
  val Event_ApprovalForAll_address_address_bool    = ContractAbi.events(1)
  val Event_ControllerAdded_address                = ContractAbi.events(2)
  val Event_ControllerRemoved_address              = ContractAbi.events(3)
  /**
   * NameMigrated and NameRegistered in the next slot have identical parameter types and indexing
   * (uint256 id and address owner indexed, uint256 expires not), so only their names separate
   * them.
   */
  val Event_NameMigrated_uint256_address_uint256   = ContractAbi.events(4)
  val Event_NameRegistered_uint256_address_uint256 = ContractAbi.events(5)
  val Event_NameRenewed_uint256_uint256            = ContractAbi.events(6)
  val Event_OwnershipTransferred_address_address   = ContractAbi.events(7)
  /**
   * This Transfer indexes all three parameters, tokenId included, unlike the (bytes32,address)
   * Transfer in ENSUtilities.
   */
  val Event_Transfer_address_address_uint256       = ContractAbi.events(8)

  /**
   * keccak-256 of each canonical event signature, e.g. Approval(address,address,uint256). Each
   * apply below requires computeIdentifierTopic of its ABI event to equal its constant.
   */
  val EventSignatureTopic_Approval_address_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "8c5be1e5ebec7d5bd14f71427d1e84f3dd0314c0f7b2291e5b200ac8c7c3b925".decodeHex )
  val EventSignatureTopic_ApprovalForAll_address_address_bool : Types.ByteSeqExact32 = EthLogEntry.Topic( "17307eab39ab6107e8899845ad3d59bd9653f200f220920489ca2b5937696c31".decodeHex )
  val EventSignatureTopic_ControllerAdded_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "0a8bb31534c0ed46f380cb867bd5c803a189ced9a764e30b3a4991a9901d7474".decodeHex )
  val EventSignatureTopic_ControllerRemoved_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "33d83959be2573f5453b12eb9d43b3499bc57d96bd2f067ba44803c859e81113".decodeHex )
  val EventSignatureTopic_NameMigrated_uint256_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "ea3d7e1195a15d2ddcd859b01abd4c6b960fa9f9264e499a70a90c7f0c64b717".decodeHex )
  val EventSignatureTopic_NameRegistered_uint256_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "b3d987963d01b2f68493b4bdb130988f157ea43070d4ad840fee0466ed9370d9".decodeHex )
  val EventSignatureTopic_NameRenewed_uint256_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "9b87a00e30f1ac65d898f070f8a3488fe60517182d0a2098e1b4b93a54aa9bd6".decodeHex )
  val EventSignatureTopic_OwnershipTransferred_address_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "8be0079c531659141344cd1fd0a4f28419497f9722a3daafe3b4186f6b6457e0".decodeHex )
  /**
   * This Transfer topic and the one in ENSUtilities hash different type lists under the same name,
   * which is why each object's require rejects the other contract's Transfer even though routing
   * by name would send it there.
   */
  val EventSignatureTopic_Transfer_address_address_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "ddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef".decodeHex )

  /**
   * Sealed, so the 9 case classes in this file are the only Events.
   */
  sealed trait Event extends stub.Event
  /**
   * For each event this holds a case class whose first parameter list carries the decoded
   * arguments and whose second carries metadata and the log entry, next to the router and the
   * stream processor.
   */
  object Event {
    /**
     * Dispatch is by name alone, which is enough because no two events in this ABI share a name.
     * Any other name throws UnexpectedEventException.
     */
    def apply( solidityEvent : SolidityEvent, metadata : stub.Event.Metadata ) : Event = {
      // The companion apply methods accept only SolidityEvent.Named, so the narrowing must come
      // first; whatever assertNamedEvent does with an unnamed event happens here, before any name
      // is read.
      val named = assertNamedEvent( solidityEvent, metadata )
      named.name match {
        // Cases compare whole, case-sensitive strings, so "Approval" never catches an
        // ApprovalForAll event, and the order of these cases does not affect the result.
        case "Approval" => Approval.apply( named, metadata )
        case "ApprovalForAll" => ApprovalForAll.apply( named, metadata )
        case "ControllerAdded" => ControllerAdded.apply( named, metadata )
        case "ControllerRemoved" => ControllerRemoved.apply( named, metadata )
        case "NameMigrated" => NameMigrated.apply( named, metadata )
        case "NameRegistered" => NameRegistered.apply( named, metadata )
        case "NameRenewed" => NameRenewed.apply( named, metadata )
        case "OwnershipTransferred" => OwnershipTransferred.apply( named, metadata )
        case "Transfer" => Transfer.apply( named, metadata )
        // Reached for any name other than the nine above, e.g. NewOwner, which belongs to
        // ENSUtilities; the exception is thrown to the caller, not returned.
        case _ => throw new UnexpectedEventException( named, metadata, s"Event with unexpected name (or, if overloaded, unexpected signature): ${named}" )
      }
    }

    /**
     * Untyped processor for streams that carry every event of this contract, dispatching through
     * Event.apply above.
     */
    class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Event] {
      /**
       * The pair's first element is the event to decode and its second the metadata, passed
       * through unchanged; any exception from Event.apply escapes ftransform instead of becoming a
       * failed Failable.
       */
      override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Event] = Failable.succeed( Event( pair._1, pair._2 ) )
    }

    /**
     * Equality and pattern matching use only the first parameter list, so two Approval values with
     * the same owner, approved and tokenId compare equal even when their metadata or logEntry
     * differ.
     */
    final case class Approval( owner : sol.Address, approved : sol.Address, tokenId : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Approval {
      /**
       * Event.apply calls this after routing by name, but any holder of a named event may call it
       * directly; in either case the require below is the only check on the event's shape.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Approval = {
        val abiEvent = solidityEvent.abiEvent

        // The topic is recomputed from the ABI event's name and parameter types; e.g. an event
        // named Approval but declared with (address,address,bool) hashes to another topic, so
        // require throws IllegalArgumentException and nothing is built.
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Approval_address_address_uint256,
          s"Approval represents the following ABI event: 'Approval(address indexed owner, address indexed approved, uint256 indexed tokenId)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // Inputs are read by declaration position, whether indexed or not. Addresses are cast
        // directly, throwing ClassCastException on any other type, while tokenId goes through
        // anyIntegralToBigInt before sol.UInt256, so that conversion decides which integral types
        // the decoder may deliver.
        new Approval(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address],
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(2).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * approved is the only sol.Bool field among these events, and the only ApprovalForAll field
     * that is not indexed.
     */
    final case class ApprovalForAll( owner : sol.Address, operator : sol.Address, approved : sol.Bool )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object ApprovalForAll {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : ApprovalForAll = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_ApprovalForAll_address_address_bool,
          s"ApprovalForAll represents the following ABI event: 'ApprovalForAll(address indexed owner, address indexed operator, bool approved)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The bool at slot 2 is cast straight to sol.Bool with no conversion step, so the decoded
        // value must already have that type or the cast throws ClassCastException.
        new ApprovalForAll(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(2).value.asInstanceOf[sol.Bool]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * ControllerAdded and ControllerRemoved both hold a single indexed address; as different case
     * classes, values of the two never compare equal, even for the same controller.
     */
    final case class ControllerAdded( controller : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object ControllerAdded {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : ControllerAdded = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_ControllerAdded_address,
          s"ControllerAdded represents the following ABI event: 'ControllerAdded(address indexed controller)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        new ControllerAdded(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * Decoded exactly like ControllerAdded; only the name routing in Event.apply and the topic
     * check decide which of the two is built.
     */
    final case class ControllerRemoved( controller : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object ControllerRemoved {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : ControllerRemoved = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_ControllerRemoved_address,
          s"ControllerRemoved represents the following ABI event: 'ControllerRemoved(address indexed controller)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        new ControllerRemoved(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * id and expires are both sol.UInt256; in NameMigrated, id and owner are indexed and expires
     * is not.
     */
    final case class NameMigrated( id : sol.UInt256, owner : sol.Address, expires : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NameMigrated {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NameMigrated = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NameMigrated_uint256_address_uint256,
          s"NameMigrated represents the following ABI event: 'NameMigrated(uint256 indexed id, address indexed owner, uint256 expires)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The uint256 inputs at slots 0 and 2 both go through anyIntegralToBigInt; only the
        // address at slot 1 is a plain cast.
        new NameMigrated(
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(0).value ) ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address],
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(2).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * Same fields as NameMigrated, but a NameRegistered never equals a NameMigrated with the same
     * id, owner and expires, because case class equality also requires the same class.
     */
    final case class NameRegistered( id : sol.UInt256, owner : sol.Address, expires : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NameRegistered {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NameRegistered = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NameRegistered_uint256_address_uint256,
          s"NameRegistered represents the following ABI event: 'NameRegistered(uint256 indexed id, address indexed owner, uint256 expires)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        new NameRegistered(
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(0).value ) ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address],
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(2).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * NameRenewed carries no owner; its fields are the indexed id and the non-indexed expires.
     */
    final case class NameRenewed( id : sol.UInt256, expires : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NameRenewed {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NameRenewed = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NameRenewed_uint256_uint256,
          s"NameRenewed represents the following ABI event: 'NameRenewed(uint256 indexed id, uint256 expires)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // Both inputs are uint256 and both are converted, slot 0 to id and slot 1 to expires;
        // since they share a type, swapping the indices would exchange the two numbers with no
        // error.
        new NameRenewed(
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(0).value ) ),
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(1).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * Both addresses are indexed, previousOwner at slot 0 and newOwner at slot 1.
     */
    final case class OwnershipTransferred( previousOwner : sol.Address, newOwner : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object OwnershipTransferred {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : OwnershipTransferred = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_OwnershipTransferred_address_address,
          s"OwnershipTransferred represents the following ABI event: 'OwnershipTransferred(address indexed previousOwner, address indexed newOwner)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The two inputs share a type, so only their positions keep previousOwner and newOwner
        // apart; both are plain casts.
        new OwnershipTransferred(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * Distinct from ENSUtilities.Event.Transfer despite the same simple name; code that imports
     * both Event objects must qualify one of them.
     */
    final case class Transfer( from : sol.Address, to : sol.Address, tokenId : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object Transfer {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : Transfer = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        // Routing by the name "Transfer" alone lands here; if the ABI event behind it was declared
        // as Transfer(bytes32,address), as in ENSUtilities, the recomputed topic differs and
        // require throws.
        require(
          solidityEventSignatureTopic == EventSignatureTopic_Transfer_address_address_uint256,
          s"Transfer represents the following ABI event: 'Transfer(address indexed from, address indexed to, uint256 indexed tokenId)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // tokenId is indexed like from and to, yet it is decoded the same way as the other uint256
        // fields, through anyIntegralToBigInt rather than a cast.
        new Transfer(
          solidityEvent.inputs(0).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address],
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(2).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }
  }
}
