// Stand-in, written for this project from its callers, for the processor the bindings' event stages extend.
package com.mchange.sc.v1.consuela.ethereum.rxblocks

import java.util.concurrent.atomic.AtomicReference

import scala.concurrent.ExecutionContext
import scala.util.control.NonFatal

import org.reactivestreams.{Processor, Subscriber, Subscription}

import com.mchange.sc.v2.concurrent.Scheduler
import com.mchange.sc.v3.failable.Failable
import com.mchange.sc.v1.log.MLevel._

/**
 * Maps each item through ftransform and passes the successes on to every subscriber (each from its subscription
 * on, as it requests them); a failed (or throwing) transform is logged and left out. It requests everything from
 * upstream and buffers per subscriber, and keeps its upstream when its subscribers cancel, so a later subscriber
 * still gets items. Upstream's onError / onComplete go to every subscriber.
 */
abstract class SimpleProcessor[A, B]( implicit scheduler : Scheduler, executionContext : ExecutionContext ) extends Processor[A, B] {
  import Outlet.logger

  def ftransform( a : A ) : Failable[B]

  private[this] val outlets  = new Fanout[B]
  private[this] val upstream = new AtomicReference[Subscription]

  def subscribe( subscriber : Subscriber[_ >: B] ) : Unit = outlets.add( subscriber )

  def onSubscribe( subscription : Subscription ) : Unit = {
    if ( upstream.compareAndSet( null, subscription ) ) subscription.request( Long.MaxValue ) else subscription.cancel()
  }

  def onNext( a : A ) : Unit = {
    if ( a == null ) throw new NullPointerException( "A null item." )
    val fb = try ftransform( a ) catch { case NonFatal( t ) => Failable.fail( t.toString, t ) }
    if ( fb.isSucceeded ) outlets.publish( fb.get ) else WARNING.log( s"${this.getClass.getName} left out ${a}: ${fb.assertFailed.message}" )
  }

  def onError( t : Throwable ) : Unit = outlets.end( Some( t ) )

  def onComplete() : Unit = outlets.end( None )
}
