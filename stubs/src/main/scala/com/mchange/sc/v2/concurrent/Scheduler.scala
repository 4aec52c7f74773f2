// Stand-in, written for this project from its callers, for the scheduler the bindings import.
package com.mchange.sc.v2.concurrent

import java.util.concurrent.{Executors, ScheduledExecutorService, ThreadFactory, TimeUnit}

import scala.concurrent.{Future, Promise}
import scala.concurrent.duration.Duration
import scala.util.Try

/** Runs tasks after a delay, or repeatedly, on its own daemon threads. */
trait Scheduler {
  def schedule[T]( op : () => T, delay : Duration ) : Scheduler.Scheduled[T]
  def scheduleAtFixedRate( op : () => Unit, initialDelay : Duration, period : Duration ) : Scheduler.Scheduled[Unit]
}

object Scheduler {
  trait Scheduled[T] {
    def future : Future[T]
    def attemptCancel() : Unit
  }

  lazy val Default : Scheduler = new withExecutor( Executors.newScheduledThreadPool( 2, new ThreadFactory {
    def newThread( r : Runnable ) : Thread = { val t = new Thread( r, "stand-in-scheduler" ); t.setDaemon( true ); t }
  } ) )

  final class withExecutor( executor : ScheduledExecutorService ) extends Scheduler {
    def schedule[T]( op : () => T, delay : Duration ) : Scheduled[T] = {
      val promise = Promise[T]()
      val handle = executor.schedule( new Runnable { def run() : Unit = promise.complete( Try( op() ) ) }, delay.toMillis, TimeUnit.MILLISECONDS )
      scheduled( promise, () => handle.cancel( false ) )
    }
    def scheduleAtFixedRate( op : () => Unit, initialDelay : Duration, period : Duration ) : Scheduled[Unit] = {
      val promise = Promise[Unit]()
      val runnable = new Runnable { def run() : Unit = Try( op() ).failed.foreach( t => { promise.tryFailure( t ); throw t } ) }
      val handle = executor.scheduleAtFixedRate( runnable, initialDelay.toMillis, period.toMillis, TimeUnit.MILLISECONDS )
      scheduled( promise, () => { handle.cancel( false ); promise.trySuccess( () ) } )
    }
    private def scheduled[T]( promise : Promise[T], cancel : () => Unit ) : Scheduled[T] = new Scheduled[T] {
      def future : Future[T] = promise.future
      def attemptCancel() : Unit = cancel()
    }
  }
}
