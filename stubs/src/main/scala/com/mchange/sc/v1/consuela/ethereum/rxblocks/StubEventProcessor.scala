// Stand-in, written for this project from its callers, for the stage that decodes logs into ABI events.
package com.mchange.sc.v1.consuela.ethereum.rxblocks

import scala.concurrent.ExecutionContext

import com.mchange.sc.v2.concurrent.Scheduler
import com.mchange.sc.v3.failable.Failable
import com.mchange.sc.v1.consuela.ethereum.stub
import com.mchange.sc.v1.consuela.ethereum.ethabi.SolidityEvent
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.{Abi, Client}

/**
 * Decodes each recorded log against the ABI's non-anonymous event whose signature topic is the log's first topic,
 * and publishes it with its metadata. Logs the ABI has no event for (and logs not in a block) are left out silently,
 * a log that does not decode as its event is logged and left out. T only documents the caller's event type.
 */
class StubEventProcessor[T]( abi : Abi )( implicit scheduler : Scheduler, econtext : ExecutionContext ) extends SimpleProcessor[Client.Log, ( SolidityEvent, stub.Event.Metadata )]()( scheduler, econtext ) {

  private[this] val eventsByTopic = abi.events.filterNot( _.anonymous ).map( e => SolidityEvent.computeIdentifierTopic( e ) -> e ).toMap

  private[this] def eventOf( log : Client.Log ) : Option[Abi.Event] = log match {
    case recorded : Client.Log.Recorded => recorded.ethLogEntry.topics.headOption.flatMap( eventsByTopic.get )
    case _                              => None
  }

  override def onNext( log : Client.Log ) : Unit = if ( eventOf( log ).nonEmpty ) super.onNext( log )

  def ftransform( log : Client.Log ) : Failable[( SolidityEvent, stub.Event.Metadata )] = ( log, eventOf( log ) ) match {
    case ( recorded : Client.Log.Recorded, Some( abiEvent ) ) =>
      val entry = recorded.ethLogEntry
      SolidityEvent.interpretLogEntryAsEvent( entry, abiEvent ).map( inputs => ( SolidityEvent.Named( inputs, entry, abiEvent ), stub.Event.Metadata( recorded ) ) )
    case _ =>
      Failable.fail( s"The ABI has no event for ${log}." )
  }
}
