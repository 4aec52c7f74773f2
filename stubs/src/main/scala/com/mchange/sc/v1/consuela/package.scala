// Stand-in, written for this project from its callers, for the consuela package object the bindings import.
package com.mchange.sc.v1

import scala.collection.immutable

package object consuela {
  implicit class RichString( val s : String ) extends AnyVal {
    /** Hex digits (an optional 0x prefix allowed) to bytes. */
    def decodeHex : immutable.Seq[Byte] = {
      val digits = if ( s.startsWith( "0x" ) || s.startsWith( "0X" ) ) s.substring( 2 ) else s
      require( digits.length % 2 == 0, s"Odd number of hex digits: '${s}'" )
      digits.grouped( 2 ).map( pair => Integer.parseInt( pair, 16 ).toByte ).toVector
    }
  }
  implicit class RichByteArray( val bytes : Array[Byte] ) extends AnyVal {
    def toImmutableSeq : immutable.Seq[Byte] = bytes.toVector
  }
}
