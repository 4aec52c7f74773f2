// Stand-in, written for this project from its callers, for the Failable type the bindings import.
package com.mchange.sc.v3.failable

import scala.collection.immutable
import scala.util.control.NonFatal

sealed trait Failable[+T] {
  def get : T
  def isSucceeded : Boolean
  def assertFailed : Failable.Failed = this.asInstanceOf[Failable.Failed]
  def map[U]( f : T => U ) : Failable[U] = flatMap( t => Failable( f( t ) ) )
  def flatMap[U]( f : T => Failable[U] ) : Failable[U]
}

object Failable {
  final case class Succeeded[+T]( result : T ) extends Failable[T] {
    def get : T = result
    def isSucceeded : Boolean = true
    def flatMap[U]( f : T => Failable[U] ) : Failable[U] = try f( result ) catch { case NonFatal( t ) => Failed( t.toString, t ) }
  }
  final case class Failed( message : String, source : Any ) extends Failable[Nothing] {
    def get : Nothing = source match {
      case t : Throwable => throw new RuntimeException( message, t )
      case _             => throw new RuntimeException( message )
    }
    def isSucceeded : Boolean = false
    def flatMap[U]( f : Nothing => Failable[U] ) : Failable[U] = this
  }

  def apply[T]( op : => T ) : Failable[T] = try Succeeded( op ) catch { case NonFatal( t ) => Failed( t.toString, t ) }

  def succeed[T]( t : T ) : Failable[T] = Succeeded( t )

  def fail( message : String, source : Any = null ) : Failable[Nothing] = Failed( message, source )

  def sequence[T]( fs : scala.collection.Seq[Failable[T]] ) : Failable[immutable.Seq[T]] = {
    fs.collectFirst { case f : Failed => f } getOrElse Succeeded( fs.map( _.get ).toVector )
  }
}
