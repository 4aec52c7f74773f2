// Stand-in, written for this project from its callers, for the publisher of a node's confirmed logs.
package com.mchange.sc.v1.consuela.ethereum.rxblocks

import java.net.URL

import scala.collection.immutable
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

import org.reactivestreams.{Publisher, Subscriber}

import play.api.libs.json._

import com.mchange.sc.v2.concurrent.Scheduler
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Client
import com.mchange.sc.v1.log.MLevel._

object ConfirmedLogPublisher {
  private val PollPeriod  = 1.second
  private val HttpTimeout = 30.seconds
}

/**
 * Each subscription polls the node on the scheduler (eth_blockNumber, then eth_getLogs over the blocks newly
 * confirmed) and passes on the filter's logs in chain order, each once, when the head is at least `confirmations`
 * blocks past the log's block. It starts after the head block at subscription time, or at the filter's fromBlock;
 * with a toBlock it completes once that block is passed on. A failed poll is logged and tried again; cancelling
 * stops the polling.
 */
class ConfirmedLogPublisher( url : String, filter : Client.Log.Filter.Query, confirmations : Int )( implicit efactory : Exchanger.Factory = Exchanger.Factory.Default, scheduler : Scheduler, econtext : ExecutionContext ) extends Publisher[Client.Log.Recorded] {
  import ConfirmedLogPublisher._
  import Outlet.logger

  private[this] val range = filter.copy( fromBlock = None, toBlock = None ) // the blocks to scan are given per poll

  def subscribe( subscriber : Subscriber[_ >: Client.Log.Recorded] ) : Unit = {
    if ( subscriber == null ) throw new NullPointerException( "A null subscriber." )
    new Polling( subscriber )
  }

  private final class Polling( subscriber : Subscriber[_ >: Client.Log.Recorded] ) {
    @volatile private[this] var stopped = false
    @volatile private[this] var next    = filter.fromBlock.map( _.value ) // the first block not yet scanned
    @volatile private[this] var pending = Option.empty[Scheduler.Scheduled[Unit]]
    private[this] val last   = filter.toBlock.map( _.value )
    private[this] val outlet = new Outlet[Client.Log.Recorded]( subscriber, _ => { stopped = true; pending.foreach( _.attemptCancel() ) } )

    outlet.start()
    Try( efactory( new URL( url ), HttpTimeout ) ) match {
      case Success( exchanger ) => poll( exchanger ) // at once, so that "the head at subscription time" is now
      case Failure( t )         => outlet.end( Some( t ) )
    }

    private[this] def poll( exchanger : Exchanger ) : Unit = if ( !stopped ) {
      val fScanned = exchanger.exchange( "eth_blockNumber", Json.arr() ).map( Client.quantity ).flatMap { head =>
        val from = next.getOrElse( head + 1 )
        val to   = ( head - confirmations ).min( last.getOrElse( head ) )
        if ( from > to ) Future.successful( ( from, Nil ) )
        else exchanger.exchange( "eth_getLogs", Json.arr( range.toJson( Some( from ), Some( to ) ) ) ).map { js =>
          val logs = js.as[immutable.Seq[JsValue]].map( Client.Log( _ ) ).collect { case r : Client.Log.Recorded if !r.removed => r }
          ( to + 1, logs.sortBy( r => ( r.blockNumber, r.logIndex ) ) )
        }
      }
      fScanned.onComplete {
        case Success( ( after, logs ) ) =>
          next = Some( after )
          logs.foreach( outlet.offer )
          if ( last.exists( after > _ ) ) { stopped = true; outlet.end( None ) }
          else again( exchanger )
        case Failure( t ) =>
          WARNING.log( s"Polling ${url} for logs failed, trying again: ${t}" )
          again( exchanger )
      }
    }

    private[this] def again( exchanger : Exchanger ) : Unit = if ( !stopped ) {
      pending = Some( scheduler.schedule( () => poll( exchanger ), PollPeriod ) )
      if ( stopped ) pending.foreach( _.attemptCancel() )
    }
  }
}
