// Stand-in, written for this project from its callers, for the JSON-RPC exchanger the bindings import.
package com.mchange.sc.v2.jsonrpc

import java.net.URL
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.atomic.AtomicLong

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.Duration

import play.api.libs.json._

/** JSON-RPC 2.0 over HTTP POST. */
trait Exchanger {
  /** The call's result, or a failed Future (Exchanger.RpcException for an error the node answers). */
  def exchange( method : String, params : JsArray )( implicit ec : ExecutionContext ) : Future[JsValue]
}

object Exchanger {
  final class RpcException( val code : Int, message : String, val data : Option[JsValue] ) extends Exception( s"JSON-RPC error ${code}: ${message}" + data.fold( "" )( d => s" (${d})" ) )

  trait Factory {
    def apply( url : URL, httpTimeout : Duration ) : Exchanger
  }
  object Factory {
    val Default : Factory = new Factory {
      def apply( url : URL, httpTimeout : Duration ) : Exchanger = new Http( url, httpTimeout )
    }
  }

  private lazy val client = HttpClient.newBuilder().version( HttpClient.Version.HTTP_1_1 ).build()
  private val ids = new AtomicLong( 0 )

  private final class Http( url : URL, httpTimeout : Duration ) extends Exchanger {
    def exchange( method : String, params : JsArray )( implicit ec : ExecutionContext ) : Future[JsValue] = {
      val body = Json.obj( "jsonrpc" -> "2.0", "id" -> ids.incrementAndGet(), "method" -> method, "params" -> params )
      val builder = HttpRequest.newBuilder( url.toURI ).header( "Content-Type", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( Json.stringify( body ) ) )
      if ( httpTimeout.isFinite ) builder.timeout( java.time.Duration.ofMillis( httpTimeout.toMillis ) )
      val promise = Promise[String]()
      client.sendAsync( builder.build(), HttpResponse.BodyHandlers.ofString() ).whenComplete { ( response, t ) =>
        if ( t != null ) promise.failure( t )
        else if ( response.statusCode / 100 != 2 ) promise.failure( new Exception( s"HTTP ${response.statusCode} from ${url}: ${response.body}" ) )
        else promise.success( response.body )
      }
      promise.future.map { text =>
        val js = Json.parse( text )
        ( js \ "error" ).toOption match {
          case Some( err ) => throw new RpcException( ( err \ "code" ).asOpt[Int].getOrElse( 0 ), ( err \ "message" ).asOpt[String].getOrElse( err.toString ), ( err \ "data" ).toOption )
          case None        => ( js \ "result" ).toOption.getOrElse( JsNull )
        }
      }
    }
  }
}
