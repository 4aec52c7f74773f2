// Stand-in, written for this project from its callers, for the poller the bindings import.
package com.mchange.sc.v2.concurrent

import java.util.concurrent.{Executors, ScheduledExecutorService, ThreadFactory, TimeUnit}

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success}
import scala.util.control.NonFatal

/** Repeats a task until it yields a value, fails, or runs out of time. */
trait Poller {
  /** Tries task.pollFor at once, then every task.period; fails with Poller.TimeoutException once task.timeout has passed. */
  def addTask[T]( task : Poller.Task[T] ) : Future[T]
}

object Poller {
  final case class Task[T]( label : String, period : Duration, pollFor : () => Future[Option[T]], timeout : Duration = Duration.Inf ) {
    require( period.isFinite, s"The poll period of '${label}' must be finite." )
  }

  final class TimeoutException( label : String, timeout : Duration ) extends java.util.concurrent.TimeoutException( s"'${label}' yielded nothing within ${timeout}." )

  lazy val Default : Poller = new withExecutor( Executors.newSingleThreadScheduledExecutor( new ThreadFactory {
    def newThread( r : Runnable ) : Thread = { val t = new Thread( r, "stand-in-poller" ); t.setDaemon( true ); t }
  } ) )

  final class withExecutor( executor : ScheduledExecutorService ) extends Poller {
    private val callbacks = ExecutionContext.fromExecutor( executor )

    def addTask[T]( task : Task[T] ) : Future[T] = {
      val promise  = Promise[T]()
      val deadline = if ( task.timeout.isFinite ) Some( System.nanoTime + task.timeout.toNanos ) else None
      def attempt() : Unit = {
        val polled = try task.pollFor() catch { case NonFatal( t ) => Future.failed( t ) }
        polled.onComplete {
          case Success( Some( t ) ) => promise.success( t )
          case Success( None ) =>
            val wait = deadline.fold( task.period.toNanos )( d => math.min( task.period.toNanos, d - System.nanoTime ) )
            if ( wait <= 0 ) promise.failure( new TimeoutException( task.label, task.timeout ) )
            else executor.schedule( new Runnable { def run() : Unit = attempt() }, wait, TimeUnit.NANOSECONDS )
          case Failure( t ) => promise.failure( t )
        }( callbacks )
      }
      attempt()
      promise.future
    }
  }
}
