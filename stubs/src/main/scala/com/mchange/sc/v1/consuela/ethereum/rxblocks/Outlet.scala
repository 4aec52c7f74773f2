// Stand-in, written for this project from its callers, for the plumbing the reactive-streams stages share.
package com.mchange.sc.v1.consuela.ethereum.rxblocks

import scala.collection.mutable
import scala.concurrent.ExecutionContext
import scala.util.control.NonFatal

import org.reactivestreams.{Subscriber, Subscription}

import com.mchange.sc.v1.log.MLogger
import com.mchange.sc.v1.log.MLevel._

private[rxblocks] object Outlet {
  implicit lazy val logger : MLogger = mlogger( this )
}

/**
 * One subscriber's subscription: items offered wait in a queue until the subscriber requests them; every
 * signal (onSubscribe first) is sent from one drain task at a time on the execution context, so a
 * subscriber never sees two at once and may call request or cancel from inside a signal. A terminal
 * onComplete follows the queued items, an onError drops them. onCancel is called once, when the
 * subscriber cancels (or asks for a non-positive amount).
 */
private[rxblocks] final class Outlet[T]( subscriber : Subscriber[_ >: T], onCancel : Outlet[T] => Unit )( implicit ec : ExecutionContext ) extends Subscription with Runnable {
  import Outlet.logger

  private[this] val queue    = mutable.Queue.empty[T]
  private[this] var demand   = 0L
  private[this] var started  = false
  private[this] var ending   : Option[Option[Throwable]] = None // the terminal signal to come: None inside = onComplete
  private[this] var closed   = false                             // cancelled, or terminal signal sent
  private[this] var running  = false
  private[this] var released = false

  def start() : Unit = touch( () )

  def offer( t : T ) : Unit = touch( if ( !closed && ending.isEmpty ) queue.enqueue( t ) )

  def end( error : Option[Throwable] ) : Unit = touch {
    if ( ending.isEmpty ) {
      ending = Some( error )
      if ( error.nonEmpty ) queue.clear()
    }
  }

  def request( n : Long ) : Unit = {
    if ( n <= 0 ) {
      touch { ending = Some( Some( new IllegalArgumentException( s"A subscriber must request a positive number of items, not ${n}." ) ) ); queue.clear() }
      release()
    } else {
      touch { demand = if ( demand + n < 0 ) Long.MaxValue else demand + n }
    }
  }

  def cancel() : Unit = {
    synchronized { closed = true; queue.clear() }
    release()
  }

  private def release() : Unit = if ( synchronized { val first = !released; released = true; first } ) onCancel( this )

  private def touch( change : => Unit ) : Unit = {
    val go = synchronized {
      change
      if ( running || closed ) false else { running = true; true }
    }
    if ( go ) ec.execute( this )
  }

  def run() : Unit = {
    var more = true
    while ( more ) {
      val signal : Option[() => Unit] = synchronized {
        if ( closed ) {
          running = false
          None
        } else if ( !started ) {
          started = true
          Some( () => subscriber.onSubscribe( this ) )
        } else if ( ending.exists( e => e.nonEmpty || queue.isEmpty ) ) {
          closed = true
          val e = ending.get
          Some( () => e.fold( subscriber.onComplete() )( t => subscriber.onError( t ) ) )
        } else if ( demand > 0 && queue.nonEmpty ) {
          if ( demand != Long.MaxValue ) demand -= 1
          val t = queue.dequeue()
          Some( () => subscriber.onNext( t ) )
        } else {
          running = false
          None
        }
      }
      signal match {
        case Some( s ) =>
          try s() catch {
            case NonFatal( t ) =>
              WARNING.log( s"Subscriber ${subscriber} threw from a signal, its subscription is cancelled: ${t}" )
              cancel()
          }
        case None =>
          more = false
      }
    }
  }
}

/** The outlets of a stage with any number of subscribers; each gets the items published from its subscription on. */
private[rxblocks] final class Fanout[T]( implicit ec : ExecutionContext ) {
  private[this] var outlets : Vector[Outlet[T]] = Vector.empty
  private[this] var ended   : Option[Option[Throwable]] = None

  def add( subscriber : Subscriber[_ >: T] ) : Unit = {
    if ( subscriber == null ) throw new NullPointerException( "A null subscriber." )
    val outlet = new Outlet[T]( subscriber, o => synchronized { outlets = outlets.filterNot( _ eq o ) } )
    val endedAlready = synchronized { if ( ended.isEmpty ) outlets = outlets :+ outlet; ended }
    outlet.start()
    endedAlready.foreach( outlet.end )
  }

  def publish( t : T ) : Unit = synchronized( outlets ).foreach( _.offer( t ) )

  def end( error : Option[Throwable] ) : Unit = {
    val last = synchronized { if ( ended.isEmpty ) ended = Some( error ); val os = outlets; outlets = Vector.empty; os }
    last.foreach( _.end( error ) )
  }
}
