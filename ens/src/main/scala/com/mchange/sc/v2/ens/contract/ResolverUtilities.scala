/*
 * Binds one fixed resolver ABI to typed Scala values. The JSON ABI is parsed once, and its
 * functions and events are picked out by position into named vals. Each of the nine events gets a
 * case class whose companion apply first checks the event's computed signature topic against a
 * hard-coded constant, then casts each decoded input to its Solidity type. Event.apply routes a
 * named SolidityEvent to the matching companion by name, and Event.Processor applies that routing
 * to a stream of (SolidityEvent, metadata) pairs. All state is immutable vals set in declaration
 * order, so ContractAbi must be parsed before any index val reads it.
 */
package com.mchange.sc.v2.ens.contract

import java.nio.charset.StandardCharsets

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
 * ABI and typed events of the public resolver, for AsyncResolver. Only the events of the set
 * calls AsyncResolver makes are listed.
 */
object ResolverUtilities {

  /**
   * Only the functions the bindings call, as the deployed PublicResolver declares them, plus the
   * events it emits from them. Parsed once when the object initialises; JSON that does not read as
   * an Abi throws there.
   */
  val ContractAbi : Abi = Json.parse("""[{"outputs":[{"name":"","type":"uint256"},{"name":"","type":"bytes"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"contentTypes","type":"uint256"}],"name":"ABI","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"addr","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bytes"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"coinType","type":"uint256"}],"name":"addr","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"","type":"bytes32"},{"name":"","type":"address"},{"name":"","type":"address"}],"name":"authorisations","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"bytes"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"contenthash","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"address"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"interfaceID","type":"bytes4"}],"name":"interfaceImplementer","stateMutability":"view","type":"function"},{"outputs":[{"name":"","type":"string"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"name","stateMutability":"view","type":"function"},{"outputs":[{"name":"x","type":"bytes32"},{"name":"y","type":"bytes32"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"}],"name":"pubkey","stateMutability":"view","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"contentType","type":"uint256"},{"name":"data","type":"bytes"}],"name":"setABI","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"a","type":"address"}],"name":"setAddr","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"coinType","type":"uint256"},{"name":"a","type":"bytes"}],"name":"setAddr","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"target","type":"address"},{"name":"isAuthorised","type":"bool"}],"name":"setAuthorisation","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"hash","type":"bytes"}],"name":"setContenthash","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"interfaceID","type":"bytes4"},{"name":"implementer","type":"address"}],"name":"setInterface","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"name","type":"string"}],"name":"setName","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"x","type":"bytes32"},{"name":"y","type":"bytes32"}],"name":"setPubkey","stateMutability":"nonpayable","type":"function"},{"outputs":[],"constant":false,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"key","type":"string"},{"name":"value","type":"string"}],"name":"setText","stateMutability":"nonpayable","type":"function"},{"outputs":[{"name":"","type":"bool"}],"constant":true,"payable":false,"inputs":[{"name":"interfaceID","type":"bytes4"}],"name":"supportsInterface","stateMutability":"pure","type":"function"},{"outputs":[{"name":"","type":"string"}],"constant":true,"payable":false,"inputs":[{"name":"node","type":"bytes32"},{"name":"key","type":"string"}],"name":"text","stateMutability":"view","type":"function"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"contentType","type":"uint256","indexed":true}],"name":"ABIChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"a","type":"address","indexed":false}],"name":"AddrChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"coinType","type":"uint256","indexed":false},{"name":"newAddress","type":"bytes","indexed":false}],"name":"AddressChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"owner","type":"address","indexed":true},{"name":"target","type":"address","indexed":true},{"name":"isAuthorised","type":"bool","indexed":false}],"name":"AuthorisationChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"hash","type":"bytes","indexed":false}],"name":"ContenthashChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"interfaceID","type":"bytes4","indexed":true},{"name":"implementer","type":"address","indexed":false}],"name":"InterfaceChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"name","type":"string","indexed":false}],"name":"NameChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"x","type":"bytes32","indexed":false},{"name":"y","type":"bytes32","indexed":false}],"name":"PubkeyChanged","anonymous":false,"type":"event"},{"inputs":[{"name":"node","type":"bytes32","indexed":true},{"name":"indexedKey","type":"string","indexed":true},{"name":"key","type":"string","indexed":false}],"name":"TextChanged","anonymous":false,"type":"event"}]""").as[Abi]

  /**
   * These positional indices assume functions keeps the order of the function entries in the JSON
   * above:
   * ABI, addr(bytes32), addr(bytes32,uint256), authorisations, contenthash, interfaceImplementer,
   * name, pubkey, setABI, setAddr(bytes32,address), setAddr(bytes32,uint256,bytes),
   * setAuthorisation, setContenthash, setInterface, setName, setPubkey, setText, supportsInterface,
   * text.
   * Reordering or adding an entry in the JSON silently shifts every name below.
   */
  val Function_ABI_bytes32_uint256                    = ContractAbi.functions(0)
  /**
   * Indices 1 and 2 are both named addr. Only their position separates the one-argument overload
   * from the two-argument one, so a lookup by name alone would be ambiguous here.
   */
  val Function_addr_bytes32                           = ContractAbi.functions(1)
  /**
   * Index 2 takes a coinType as well as the node and returns bytes rather than an address. Callers
   * that want a non-default coin must use this val, not the one above.
   */
  val Function_addr_bytes32_uint256                   = ContractAbi.functions(2)
  val Function_authorisations_bytes32_address_address = ContractAbi.functions(3)
  val Function_contenthash_bytes32                    = ContractAbi.functions(4)
  val Function_interfaceImplementer_bytes32_bytes4    = ContractAbi.functions(5)
  val Function_name_bytes32                           = ContractAbi.functions(6)
  val Function_pubkey_bytes32                         = ContractAbi.functions(7)
  val Function_setABI_bytes32_uint256_bytes           = ContractAbi.functions(8)
  /**
   * Like addr, setAddr is overloaded. Index 9 takes an address, and index 10 takes a coinType plus
   * raw bytes, so swapping them would encode the wrong argument list.
   */
  val Function_setAddr_bytes32_address                = ContractAbi.functions(9)
  val Function_setAddr_bytes32_uint256_bytes          = ContractAbi.functions(10)
  val Function_setAuthorisation_bytes32_address_bool  = ContractAbi.functions(11)
  val Function_setContenthash_bytes32_bytes           = ContractAbi.functions(12)
  val Function_setInterface_bytes32_bytes4_address    = ContractAbi.functions(13)
  val Function_setName_bytes32_string                 = ContractAbi.functions(14)
  val Function_setPubkey_bytes32_bytes32_bytes32      = ContractAbi.functions(15)
  /**
   * setText carries two strings, key then value, in that order after the node.
   */
  val Function_setText_bytes32_string_string          = ContractAbi.functions(16)
  val Function_supportsInterface_bytes4               = ContractAbi.functions(17)
  /**
   * Index 18 is the last of the 19 function entries in the JSON. A new function added anywhere but
   * the end renumbers the vals that follow it.
   */
  val Function_text_bytes32_string                    = ContractAbi.functions(18)

  /**
   * Same positional rule for events, in JSON order:
   * ABIChanged, AddrChanged, AddressChanged, AuthorisationChanged, ContenthashChanged,
   * InterfaceChanged, NameChanged, PubkeyChanged, TextChanged.
   */
  val Event_ABIChanged_bytes32_uint256                        = ContractAbi.events(0)
  /**
   * AddrChanged at index 1 and AddressChanged at index 2 differ by only a few letters. Their
   * parameter lists differ too: an address in one, and a coinType plus bytes in the other.
   */
  val Event_AddrChanged_bytes32_address                       = ContractAbi.events(1)
  val Event_AddressChanged_bytes32_uint256_bytes              = ContractAbi.events(2)
  val Event_AuthorisationChanged_bytes32_address_address_bool = ContractAbi.events(3)
  val Event_ContenthashChanged_bytes32_bytes                  = ContractAbi.events(4)
  val Event_InterfaceChanged_bytes32_bytes4_address           = ContractAbi.events(5)
  val Event_NameChanged_bytes32_string                        = ContractAbi.events(6)
  val Event_PubkeyChanged_bytes32_bytes32_bytes32             = ContractAbi.events(7)
  /**
   * Index 8 is the last of the nine event entries, matching the nine case classes below.
   */
  val Event_TextChanged_bytes32_string_string                 = ContractAbi.events(8)

  /**
   * keccak-256 of each canonical event signature, e.g. ABIChanged(bytes32,uint256). Each apply
   * below requires computeIdentifierTopic of its ABI event to equal its constant.
   */
  val EventSignatureTopic_ABIChanged_bytes32_uint256 : Types.ByteSeqExact32 = EthLogEntry.Topic( "aa121bbeef5f32f5961a2a28966e769023910fc9479059ee3495d4c1a696efe3".decodeHex )
  /**
   * These constants are compared, never recomputed. If an event's parameter types change in the
   * JSON and its constant is not replaced, that event's apply fails its require on every log.
   */
  val EventSignatureTopic_AddrChanged_bytes32_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "52d7d861f09ab3d26239d492e8968629f95e9e318cf0b73bfddc441522a15fd2".decodeHex )
  val EventSignatureTopic_AddressChanged_bytes32_uint256_bytes : Types.ByteSeqExact32 = EthLogEntry.Topic( "65412581168e88a1e60c6459d7f44ae83ad0832e670826c05a4e2476b57af752".decodeHex )
  val EventSignatureTopic_AuthorisationChanged_bytes32_address_address_bool : Types.ByteSeqExact32 = EthLogEntry.Topic( "e1c5610a6e0cbe10764ecd182adcef1ec338dc4e199c99c32ce98f38e12791df".decodeHex )
  val EventSignatureTopic_ContenthashChanged_bytes32_bytes : Types.ByteSeqExact32 = EthLogEntry.Topic( "e379c1624ed7e714cc0937528a32359d69d5281337765313dba4e081b72d7578".decodeHex )
  val EventSignatureTopic_InterfaceChanged_bytes32_bytes4_address : Types.ByteSeqExact32 = EthLogEntry.Topic( "7c69f06bea0bdef565b709e93a147836b0063ba2dd89f02d0b7e8d931e6a6daa".decodeHex )
  val EventSignatureTopic_NameChanged_bytes32_string : Types.ByteSeqExact32 = EthLogEntry.Topic( "b7d29e911041e8d9b843369e890bcb72c9388692ba48b65ac54e7214c4c348f7".decodeHex )
  val EventSignatureTopic_PubkeyChanged_bytes32_bytes32_bytes32 : Types.ByteSeqExact32 = EthLogEntry.Topic( "1d6f5e03d3f63eb58751986629a5439baee5079ff04f345becb66e23eb154e46".decodeHex )
  /**
   * TextChanged's signature has two string parameters, so its constant covers
   * (bytes32,string,string) even though one of the strings is indexed.
   */
  val EventSignatureTopic_TextChanged_bytes32_string_string : Types.ByteSeqExact32 = EthLogEntry.Topic( "d8c9334b1a9c2f9da342a0a2b32629c1a229b6445dad78947f674b44444a7550".decodeHex )

  /**
   * Sealed, so the 9 case classes in this file are the only Events.
   */
  sealed trait Event extends stub.Event
  /**
   * Holds the name dispatcher, the stream processor, and, for each event, a case class plus a
   * companion that builds it from a decoded SolidityEvent.
   */
  object Event {
    /**
     * Dispatch is by name alone, which is enough because no two events in this ABI share a name.
     * Any other name throws UnexpectedEventException.
     */
    def apply( solidityEvent : SolidityEvent, metadata : stub.Event.Metadata ) : Event = {
      // Narrows the event to SolidityEvent.Named. The companions read name, abiEvent, inputs and
      // logEntry from that type.
      val named = assertNamedEvent( solidityEvent, metadata )
      // Example: an event named "TextChanged" goes to TextChanged.apply, which then checks the
      // full signature. An event with the same name but different parameter types passes this
      // match, then fails the require there with an IllegalArgumentException.
      named.name match {
        case "ABIChanged" => ABIChanged.apply( named, metadata )
        case "AddrChanged" => AddrChanged.apply( named, metadata )
        case "AddressChanged" => AddressChanged.apply( named, metadata )
        case "AuthorisationChanged" => AuthorisationChanged.apply( named, metadata )
        case "ContenthashChanged" => ContenthashChanged.apply( named, metadata )
        case "InterfaceChanged" => InterfaceChanged.apply( named, metadata )
        case "NameChanged" => NameChanged.apply( named, metadata )
        case "PubkeyChanged" => PubkeyChanged.apply( named, metadata )
        case "TextChanged" => TextChanged.apply( named, metadata )
        // Reached for any name outside the nine above. The message quotes the whole named event so
        // the mismatch can be traced.
        case _ => throw new UnexpectedEventException( named, metadata, s"Event with unexpected name (or, if overloaded, unexpected signature): ${named}" )
      }
    }

    /**
     * Untyped processor for streams that carry every event of this contract, dispatching through
     * Event.apply above.
     */
    class Processor(implicit scheduler : Scheduler, executionContext : ExecutionContext) extends SimpleProcessor[Tuple2[SolidityEvent,stub.Event.Metadata], Event] {
      /**
       * Event( pair._1, pair._2 ) is evaluated before Failable.succeed wraps it. An
       * UnexpectedEventException or a failed require therefore leaves ftransform as a thrown
       * exception, not as a failed Failable.
       */
      override def ftransform( pair : Tuple2[SolidityEvent,stub.Event.Metadata] ) : Failable[Event] = Failable.succeed( Event( pair._1, pair._2 ) )
    }

    /**
     * Both parameters are indexed in the ABI. The fields come from the log's topics, with nothing
     * decoded from the data section. Because metadata and logEntry sit in the second parameter
     * list, two events with equal node and contentType compare equal even when they come from
     * different logs.
     */
    final case class ABIChanged( node : sol.Bytes32, contentType : sol.UInt256 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object ABIChanged {
      /**
       * The steps here are repeated in every companion below: take the ABI event, hash its
       * signature, require a match with the constant, then build the case class from inputs in ABI
       * order.
       */
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : ABIChanged = {
        // The ABI description the event was decoded against. Its signature, not the event's name,
        // decides whether this companion accepts it.
        val abiEvent = solidityEvent.abiEvent

        // Only the event name and parameter types enter the canonical signature. Renaming a
        // parameter or flipping its indexed flag in the JSON leaves this topic unchanged.
        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        // On mismatch, require throws IllegalArgumentException. The message gives the expected
        // signature and the offending event.
        require(
          solidityEventSignatureTopic == EventSignatureTopic_ABIChanged_bytes32_uint256,
          s"ABIChanged represents the following ABI event: 'ABIChanged(bytes32 indexed node, uint256 indexed contentType)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // inputs(0) is cast to an immutable byte sequence and wrapped as Bytes32. inputs(1) goes
        // through anyIntegralToBigInt so that whichever integral type the decoder produced becomes
        // a BigInt for UInt256.
        new ABIChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(1).value ) )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * Only node is indexed. The address a is decoded from the log's data section.
     */
    final case class AddrChanged( node : sol.Bytes32, a : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object AddrChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : AddrChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_AddrChanged_bytes32_address,
          s"AddrChanged represents the following ABI event: 'AddrChanged(bytes32 indexed node, address a)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The address input is cast straight to sol.Address with no wrapping, unlike the node,
        // which is rebuilt as Bytes32 from raw bytes.
        new AddrChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * newAddress is raw bytes, not an address type. It holds the coin-specific encoding chosen by
     * coinType, so a non-default coin's address fits here.
     */
    final case class AddressChanged( node : sol.Bytes32, coinType : sol.UInt256, newAddress : sol.Bytes )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object AddressChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : AddressChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_AddressChanged_bytes32_uint256_bytes,
          s"AddressChanged represents the following ABI event: 'AddressChanged(bytes32 indexed node, uint256 coinType, bytes newAddress)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // coinType needs anyIntegralToBigInt like any UInt256 input. newAddress is cast directly
        // to sol.Bytes in its decoded form.
        new AddressChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.UInt256( anyIntegralToBigInt( solidityEvent.inputs(1).value ) ),
          solidityEvent.inputs(2).value.asInstanceOf[sol.Bytes]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * Three parameters are indexed: node, owner and target. Only isAuthorised comes from the data
     * section.
     */
    final case class AuthorisationChanged( node : sol.Bytes32, owner : sol.Address, target : sol.Address, isAuthorised : sol.Bool )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object AuthorisationChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : AuthorisationChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_AuthorisationChanged_bytes32_address_address_bool,
          s"AuthorisationChanged represents the following ABI event: 'AuthorisationChanged(bytes32 indexed node, address indexed owner, address indexed target, bool isAuthorised)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // Input order follows the ABI: owner is inputs(1) and target is inputs(2). Reading them
        // the other way round would swap who authorised whom.
        new AuthorisationChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(2).value.asInstanceOf[sol.Address],
          solidityEvent.inputs(3).value.asInstanceOf[sol.Bool]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * hash is unindexed bytes, so its full content is decoded rather than a topic hash.
     */
    final case class ContenthashChanged( node : sol.Bytes32, hash : sol.Bytes )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object ContenthashChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : ContenthashChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_ContenthashChanged_bytes32_bytes,
          s"ContenthashChanged represents the following ABI event: 'ContenthashChanged(bytes32 indexed node, bytes hash)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The content hash is kept as decoded bytes, with no interpretation of its format.
        new ContenthashChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(1).value.asInstanceOf[sol.Bytes]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * interfaceID is indexed and four bytes wide, so it arrives as a topic. The implementer
     * address comes from data.
     */
    final case class InterfaceChanged( node : sol.Bytes32, interfaceID : sol.Bytes4, implementer : sol.Address )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object InterfaceChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : InterfaceChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_InterfaceChanged_bytes32_bytes4_address,
          s"InterfaceChanged represents the following ABI event: 'InterfaceChanged(bytes32 indexed node, bytes4 indexed interfaceID, address implementer)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // inputs(1) is wrapped as Bytes4 from its raw bytes, the same way node is wrapped as
        // Bytes32.
        new InterfaceChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.Bytes4( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]] ),
          solidityEvent.inputs(2).value.asInstanceOf[sol.Address]
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * name is an unindexed string, so the full text is decoded rather than only its hash.
     */
    final case class NameChanged( node : sol.Bytes32, name : sol.String )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object NameChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : NameChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_NameChanged_bytes32_string,
          s"NameChanged represents the following ABI event: 'NameChanged(bytes32 indexed node, string name)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // The string input is taken as raw bytes and decoded as UTF-8. Java's String constructor
        // substitutes replacement characters for malformed sequences instead of throwing.
        new NameChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          new String( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * x and y are the two 32-byte halves of the public key, both from the data section.
     */
    final case class PubkeyChanged( node : sol.Bytes32, x : sol.Bytes32, y : sol.Bytes32 )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    object PubkeyChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : PubkeyChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_PubkeyChanged_bytes32_bytes32_bytes32,
          s"PubkeyChanged represents the following ABI event: 'PubkeyChanged(bytes32 indexed node, bytes32 x, bytes32 y)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // All three inputs are wrapped as Bytes32 from raw byte sequences. x is inputs(1) and y is
        // inputs(2), matching the ABI order.
        new PubkeyChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.Bytes32( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.Bytes32( solidityEvent.inputs(2).value.asInstanceOf[immutable.Seq[Byte]] )
        )( metadata, solidityEvent.logEntry )
      }
    }

    /**
     * indexedKey is an indexed string, so its topic holds only the keccak-256 hash of the key,
     * kept here as 32 bytes; key carries the key itself.
     */
    final case class TextChanged( node : sol.Bytes32, indexedKey : sol.Bytes32, key : sol.String )( val metadata : stub.Event.Metadata, val logEntry : EthLogEntry ) extends Event

    /**
     * Unlike NameChanged, this companion decodes two different forms of string: the indexed one
     * stays a hash, and the unindexed one becomes text.
     */
    object TextChanged {
      def apply( solidityEvent : SolidityEvent.Named, metadata : stub.Event.Metadata ) : TextChanged = {
        val abiEvent = solidityEvent.abiEvent

        val solidityEventSignatureTopic = SolidityEvent.computeIdentifierTopic( abiEvent )
        require(
          solidityEventSignatureTopic == EventSignatureTopic_TextChanged_bytes32_string_string,
          s"TextChanged represents the following ABI event: 'TextChanged(bytes32 indexed node, string indexed indexedKey, string key)' SolidityEvent '${solidityEvent}' represents an ABI event that does not match."
        )

        // inputs(1) is the indexed string, so it is wrapped as Bytes32 and not decoded as text.
        // inputs(2) is decoded from UTF-8 bytes into the key field.
        new TextChanged(
          sol.Bytes32( solidityEvent.inputs(0).value.asInstanceOf[immutable.Seq[Byte]] ),
          sol.Bytes32( solidityEvent.inputs(1).value.asInstanceOf[immutable.Seq[Byte]] ),
          new String( solidityEvent.inputs(2).value.asInstanceOf[immutable.Seq[Byte]].toArray, StandardCharsets.UTF_8 )
        )( metadata, solidityEvent.logEntry )
      }
    }
  }
}
