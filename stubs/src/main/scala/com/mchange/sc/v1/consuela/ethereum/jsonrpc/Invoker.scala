// Stand-in, written for this project from its callers, for the JSON-RPC invoker the bindings call.
package com.mchange.sc.v1.consuela.ethereum.jsonrpc

import scala.collection.immutable
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration

import play.api.libs.json._

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthChainId, EthHash, EthSigner, stub}
import com.mchange.sc.v2.concurrent.Poller
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.LoadBalancer

/** Message calls, signed transactions, receipts and logs; each request goes to the load balancer's next URL. */
object Invoker {
  final case class Context(
    loadBalancer        : LoadBalancer,
    chainId             : Option[EthChainId],
    gasPriceTweak       : stub.MarkupOrOverride,
    gasLimitTweak       : stub.MarkupOrOverride,
    pollPeriod          : Duration,
    pollTimeout         : Duration,
    httpTimeout         : Duration,
    transactionApprover : stub.TransactionApprover,
    transactionLogger   : stub.TransactionLogger,
    efactory            : Exchanger.Factory,
    poller              : Poller,
    econtext            : ExecutionContext
  )

  private def call( method : String, params : JsValue* )( implicit icontext : Context ) : Future[JsValue] = {
    icontext.efactory( icontext.loadBalancer.nextURL(), icontext.httpTimeout ).exchange( method, JsArray( params.toVector ) )( icontext.econtext )
  }

  private def message( from : EthAddress, to : EthAddress, inWei : BigInt, data : immutable.Seq[Byte] ) : JsObject = {
    Json.obj( "from" -> from.toString, "to" -> to.toString, "value" -> Client.toQuantity( inWei ), "data" -> Client.toBytes( data ) )
  }

  object constant {
    /** eth_call at the latest block; the call's return data. */
    def sendMessage( from : EthAddress, to : EthAddress, inWei : BigInt, data : immutable.Seq[Byte] )( implicit icontext : Context ) : Future[immutable.Seq[Byte]] = {
      call( "eth_call", message( from, to, inWei, data ), JsString( "latest" ) ).map( Client.bytes )( icontext.econtext )
    }
  }

  object transaction {
    /**
     * Signs and sends a legacy transaction: the nonce is explicitNonce or the sender's pending transaction count, gas price
     * and gas limit are the node's suggestions adjusted by the context's tweaks, the chain id is the context's or the node's.
     */
    def sendMessage( sender : EthSigner, to : EthAddress, inWei : BigInt, data : immutable.Seq[Byte], explicitNonce : Option[BigInt] )( implicit icontext : Context ) : Future[EthHash] = {
      implicit val ec : ExecutionContext = icontext.econtext
      val from      = sender.address
      val fNonce    = explicitNonce.fold( call( "eth_getTransactionCount", JsString( from.toString ), JsString( "pending" ) ).map( Client.quantity ) )( Future.successful )
      val fGasPrice = call( "eth_gasPrice" ).map( js => icontext.gasPriceTweak.compute( Client.quantity( js ) ) )
      val fGasLimit = call( "eth_estimateGas", message( from, to, inWei, data ) ).map( js => icontext.gasLimitTweak.compute( Client.quantity( js ) ) )
      val fChainId  = icontext.chainId.fold( call( "eth_chainId" ).map( js => EthChainId( Client.quantity( js ) ) ) )( Future.successful )
      for {
        nonce    <- fNonce
        gasPrice <- fGasPrice
        gasLimit <- fGasLimit
        chainId  <- fChainId
        unsigned  = EthSigner.Transaction( nonce, gasPrice, gasLimit, to, inWei, data )
        _        <- if ( icontext.transactionApprover.approve( from, unsigned, chainId ) ) Future.unit else Future.failed( new stub.TransactionApprover.RefusedException( from, unsigned, chainId ) )
        hashJs   <- call( "eth_sendRawTransaction", Client.toBytes( sender.sign( unsigned, chainId ) ) )
      } yield {
        val hash = EthHash( Client.bytes( hashJs ) )
        icontext.transactionLogger.log( from, unsigned, chainId, hash )
        hash
      }
    }
  }

  /** eth_getTransactionReceipt at once, then every pollPeriod until the receipt comes or pollTimeout has passed. */
  def futureTransactionReceipt( hash : EthHash )( implicit icontext : Context ) : Future[Client.TransactionReceipt] = {
    implicit val ec : ExecutionContext = icontext.econtext
    val poll = () => call( "eth_getTransactionReceipt", JsString( hash.toString ) ).map( js => Some( js ).filter( _ != JsNull ).map( Client.TransactionReceipt.apply ) )
    icontext.poller.addTask( Poller.Task( s"Receipt of ${hash}", icontext.pollPeriod, poll, icontext.pollTimeout ) )
  }

  /** eth_getLogs of the query. */
  def getLogs( query : Client.Log.Filter.Query )( implicit icontext : Context ) : Future[immutable.Seq[Client.Log]] = {
    call( "eth_getLogs", query.toJson() ).map( _.as[immutable.Seq[JsValue]].map( Client.Log.apply ) )( icontext.econtext )
  }
}
