// Stand-in, written for this project from its callers, for the contract ABI type the bindings parse.
package com.mchange.sc.v1.consuela.ethereum.jsonrpc

import scala.collection.immutable

import play.api.libs.json._

/** Functions and events keep the order of the JSON they were read from. */
final case class Abi( functions : immutable.Seq[Abi.Function], events : immutable.Seq[Abi.Event] )

object Abi {
  final case class Parameter( name : String, `type` : String, indexed : Boolean = false )
  final case class Function( name : String, inputs : immutable.Seq[Parameter], outputs : immutable.Seq[Parameter], stateMutability : String ) {
    def payable : Boolean = stateMutability == "payable"
  }
  final case class Event( name : String, inputs : immutable.Seq[Parameter], anonymous : Boolean )

  private implicit val ParameterReads : Reads[Parameter] = Reads { js =>
    JsSuccess( Parameter( ( js \ "name" ).asOpt[String].getOrElse( "" ), ( js \ "type" ).as[String], ( js \ "indexed" ).asOpt[Boolean].getOrElse( false ) ) )
  }
  private def params( js : JsValue, key : String ) : immutable.Seq[Parameter] = ( js \ key ).asOpt[immutable.Seq[Parameter]].getOrElse( Nil )

  implicit val AbiReads : Reads[Abi] = Reads { js =>
    val entries = js.as[immutable.Seq[JsValue]]
    // Only entries typed function or event are kept, and an entry with no type counts as a
    // function. This stub drops constructor and fallback entries, unlike consuela's Abi, which
    // keeps its constructors.
    def ofType( t : String ) = entries.filter( e => ( e \ "type" ).asOpt[String].getOrElse( "function" ) == t )
    val functions = ofType( "function" ).map { e =>
      val mutability = ( e \ "stateMutability" ).asOpt[String].getOrElse {
        if ( ( e \ "constant" ).asOpt[Boolean].getOrElse( false ) ) "view" else if ( ( e \ "payable" ).asOpt[Boolean].getOrElse( false ) ) "payable" else "nonpayable"
      }
      Function( ( e \ "name" ).as[String], params( e, "inputs" ), params( e, "outputs" ), mutability )
    }
    val events = ofType( "event" ).map( e => Event( ( e \ "name" ).as[String], params( e, "inputs" ), ( e \ "anonymous" ).asOpt[Boolean].getOrElse( false ) ) )
    JsSuccess( Abi( functions, events ) )
  }
}
