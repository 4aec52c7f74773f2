// Stand-in, written for this project from its callers, for the helpers the generated bindings call.
package com.mchange.sc.v1.consuela.ethereum.stub

import com.mchange.sc.v1.consuela.ethereum.ethabi.SolidityEvent
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Client.Log.Filter.TopicRestriction
import com.mchange.sc.v1.consuela.ethereum.specification.Types.ByteSeqExact32

object Utilities {
  def anyIntegralToBigInt( a : Any ) : BigInt = a match {
    case b : BigInt               => b
    case b : java.math.BigInteger => BigInt( b )
    case i : Int                  => BigInt( i )
    case l : Long                 => BigInt( l )
    case s : Short                => BigInt( s.toInt )
    case b : Byte                 => BigInt( b.toInt )
    case other                    => throw new IllegalArgumentException( s"Not an integral value: ${other}" )
  }

  def assertNamedEvent( solidityEvent : SolidityEvent, metadata : Event.Metadata ) : SolidityEvent.Named = solidityEvent match {
    case named : SolidityEvent.Named => named
    case other                       => throw new UnexpectedEventException( other, metadata, s"Expected a named event, found ${other}." )
  }

  /** No topics: any value; one: exactly it; several: any of them. */
  def topicRestriction( topics : ByteSeqExact32* ) : TopicRestriction = topics.length match {
    case 0 => TopicRestriction.Any
    case 1 => TopicRestriction.Exact( topics.head )
    case _ => TopicRestriction.AnyOf( topics : _* )
  }
}

final class UnexpectedEventException( val solidityEvent : SolidityEvent, val metadata : Event.Metadata, message : String ) extends Exception( message )
