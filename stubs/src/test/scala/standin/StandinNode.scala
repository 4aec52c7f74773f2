package standin

import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.concurrent.LinkedBlockingQueue

import scala.collection.JavaConverters._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import org.reactivestreams.{Subscriber, Subscription}
import play.api.libs.json._

import com.mchange.sc.v1.consuela.ethereum.{EthAddress, EthChainId, stub}
import com.mchange.sc.v1.consuela.ethereum.jsonrpc.Client
import com.mchange.sc.v2.jsonrpc.Exchanger
import com.mchange.sc.v2.net.LoadBalancer
import com.mchange.sc.v2.concurrent.{Poller, Scheduler}

/** The stand-in node that stubs/chain/with-node.sh started: what it printed, and its test-only calls. */
object StandinNode {
  private lazy val json : JsValue = {
    val path = sys.env.getOrElse( "STANDIN_NODE", throw new IllegalStateException( "Run the tests through stubs/chain/with-node.sh, which sets STANDIN_NODE." ) )
    Json.parse( new String( Files.readAllBytes( Paths.get( path ) ), StandardCharsets.UTF_8 ) )
  }

  lazy val url     : String     = ( json \ "url" ).as[String]
  lazy val chainId : EthChainId = EthChainId( ( json \ "chainId" ).as[Long] )

  def privateKey( i : Int ) : String                 = ( json \ "keys" \ i \ "privateKey" ).as[String]
  def address( i : Int )    : EthAddress             = EthAddress( ( json \ "keys" \ i \ "address" ).as[String] )
  def sender( i : Int )     : stub.Sender.Signing    = stub.Sender.Signing( privateKey( i ) )
  def contract( name : String ) : EthAddress         = EthAddress( ( json \ "contracts" \ name ).as[String] )
  def names : JsValue = json \ "names" get

  /** A context on this node, as a caller that binds with apply makes it. */
  def context( eventConfirmations : Int = 0, loadBalancer : LoadBalancer = LoadBalancer.Single( url ) ) : stub.Context = {
    import stub.Context.Default._
    stub.Context.fromLoadBalancer( loadBalancer, Some( chainId ), GasPriceTweak, GasLimitTweak, PollPeriod, PollTimeout, HttpTimeout, TransactionApprover, TransactionLogger,
      eventConfirmations, OnTransactionSubmitted )( Exchanger.Factory.Default, Poller.Default, Scheduler.Default, global )
  }

  def await[T]( f : Future[T] ) : T = Await.result( f, 60.seconds )

  def rpc( method : String, params : JsValue* ) : JsValue = await( Exchanger.Factory.Default( new URL( url ), 30.seconds ).exchange( method, JsArray( params ) ) )

  def mine() : Unit = rpc( "evm_mine" )

  /** Moves the chain's clock ahead, then mines a block with the new time. */
  def increaseTime( seconds : Long ) : Unit = { rpc( "evm_increaseTime", JsNumber( seconds ) ); mine() }

  def blockNumber() : BigInt = Client.quantity( rpc( "eth_blockNumber" ) )

  /** Takes every item published to it. */
  final class Collector[T] extends Subscriber[T] {
    private val items = new LinkedBlockingQueue[T]()
    def onSubscribe( s : Subscription ) : Unit = s.request( Long.MaxValue )
    def onNext( t : T ) : Unit = items.put( t )
    def onError( t : Throwable ) : Unit = t.printStackTrace()
    def onComplete() : Unit = ()
    def received : List[T] = items.asScala.toList

    /** Mines blocks, for the confirmations, until n items have arrived or 60 s have passed. */
    def awaitItems( n : Int ) : List[T] = {
      val deadline = 60.seconds.fromNow
      while ( items.size < n && deadline.hasTimeLeft() ) { mine(); Thread.sleep( 300 ) }
      received
    }
  }
}
