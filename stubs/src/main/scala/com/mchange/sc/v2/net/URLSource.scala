// Stand-in, written for this project from its callers, for the URL type class the bindings import.
package com.mchange.sc.v2.net

import scala.concurrent.duration.Duration

import com.mchange.sc.v2.jsonrpc.Exchanger

/** Values a JSON-RPC URL can be taken from. */
trait URLSource[T] {
  def toURL( t : T ) : java.net.URL
}

object URLSource {
  implicit val URL : URLSource[java.net.URL] = new URLSource[java.net.URL] {
    def toURL( t : java.net.URL ) : java.net.URL = t
  }
  implicit val StringIsSource : URLSource[String] = new URLSource[String] {
    def toURL( t : String ) : java.net.URL = java.net.URI.create( t ).toURL
  }

  def toURL[T]( t : T )( implicit src : URLSource[T] ) : java.net.URL = src.toURL( t )

  /** An exchanger with the node at t. */
  def getExchanger[T : URLSource]( t : T, httpTimeout : Duration ) : Exchanger = Exchanger.Factory.Default( toURL( t ), httpTimeout )
}
