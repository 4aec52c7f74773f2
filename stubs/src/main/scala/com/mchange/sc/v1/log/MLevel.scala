// Stand-in, written for this project from its callers, for the logging package the bindings import.
package com.mchange.sc.v1.log

import java.util.logging.{Level, Logger}

final class MLogger( val underlying : Logger )

sealed abstract class MLevel( level : Level ) {
  def log( message : => String )( implicit logger : MLogger ) : Unit = if ( logger.underlying.isLoggable( level ) ) logger.underlying.log( level, message )
}

object MLevel {
  case object WARNING extends MLevel( Level.WARNING )

  def mlogger( owner : Any ) : MLogger = new MLogger( Logger.getLogger( owner.getClass.getName.stripSuffix( "$" ) ) )
}
