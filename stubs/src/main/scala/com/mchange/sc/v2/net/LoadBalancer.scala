// Stand-in, written for this project from its callers, for the load balancer the bindings import.
package com.mchange.sc.v2.net

import java.util.concurrent.atomic.AtomicInteger

import scala.collection.immutable

/** Chooses the node URL each JSON-RPC request goes to. */
trait LoadBalancer {
  def nextURL() : java.net.URL
}

object LoadBalancer {
  /** Always the same URL. */
  final class Single private ( url : java.net.URL ) extends LoadBalancer {
    def nextURL() : java.net.URL = url
  }
  object Single {
    def apply[U : URLSource]( url : U ) : Single = new Single( URLSource.toURL( url ) )
  }

  /** Each URL in turn. */
  final class RoundRobin private ( urls : immutable.IndexedSeq[java.net.URL] ) extends LoadBalancer {
    require( urls.nonEmpty, "A round robin needs at least one URL." )
    private val counter = new AtomicInteger( 0 )
    def nextURL() : java.net.URL = urls( Math.floorMod( counter.getAndIncrement(), urls.length ) )
  }
  object RoundRobin {
    def apply[U : URLSource]( urls : U* ) : RoundRobin = new RoundRobin( urls.map( u => URLSource.toURL( u ) ).toVector )
  }
}
