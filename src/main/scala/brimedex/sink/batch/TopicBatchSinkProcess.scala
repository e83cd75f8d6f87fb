package brimedex.sink.batch

import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import brimedex.sink.batch.BatchEventHandler.{UpdateResult, UpdatedStateWithZip}
import brimedex.sink.batch.TopicBatch.BuffersByTopicPartition
import brimedex.sink.{Put, SinkPipe, SinkProcess}
import monix.execution.{Cancelable, CancelableFuture}
import monix.reactive.{Observable, Observer}
import monix.reactive.subjects.ConcurrentSubject
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord

import scala.concurrent.duration._
import scala.util.{Failure, Success}

/**
  * Companion starter for batching kafka topics
  */
object TopicBatchSinkProcess extends StrictLogging {

  def start(config: Config, kafka: SinkPipe): CancelableFuture[Unit] =
    apply(config, kafka).batchFuture

  def apply(config: Config, kafka: SinkPipe): BatchFlows = {
    val settings = TopicBatchSettings(config, kafka)
    val flows = new BatchFlows(settings)
    // Touching the lazy logRate starts the rate logging
    if (settings.logRate && flows.logRate != null) {
      logger.debug("Logging records")
    }
    require(flows.flushSubscription != null)
    flows
  }

  // Building each Stream step by step
  class BatchFlows(val settings: TopicBatchSettings) {

    import settings._

    /**
     * One shared subscription to kafka.events feeds both logRate and the batch events. Events
     * other than Put are dropped.
     */
    val records: Observable[SinkRecord] =
      kafka.events.flatMap {
        case Put(rec) => Observable.fromIterable(rec)
        case _ => Observable.empty
      }.share(kafka.scheduler)

    /**
     * Counts records per one-second window. For example, 250 records in a window log 250, and an
     * empty window logs 0.
     */
    lazy val logRate: CancelableFuture[Unit] = {
      records
        .map(_ => 1)
        .bufferTimed(1.second)
        .map(_.size)
        .foreach { eventsPerSecond =>
          logger.info("Handled: {} per second", eventsPerSecond)
        }(settings.kafka.scheduler)
    }

    // Convert records into BatchEvent which will be used as input for batch updates
    val recordsAsBatchEvents: Observable[BatchEvent] =
      records.map { record =>
        val bytes = formatter.bytes(record)
        val topicPartition = new TopicPartition(record.topic, record.kafkaPartition)
        Append(topicPartition, record.kafkaOffset, bytes)
      }

    // Subject receiving both the record events and the flush notices
    private val batchEventsSubject: ConcurrentSubject[BatchEvent, BatchEvent] = ConcurrentSubject.publish[BatchEvent](kafka.scheduler)
    // A publish subject passes on only the events that arrive while something is subscribed to it.
    recordsAsBatchEvents.subscribe(batchEventsSubject)(kafka.scheduler)
    protected val batchEventOutput = batchEventsSubject.share(kafka.scheduler)
    /**
     * Flush notices re-enter here and join the records in one ordered stream. Each emitted batch
     * triggers another debounced flush notice, which may in turn yield another batch.
     */
    protected[batch] val batchEventInput: Observer[BatchEvent] = batchEventsSubject

    // Convert records into batches, based on size and elapsed time
    val batches: Observable[TopicBatch[_]] = {
      // Each update returns the next state and its results. The previous step's results are
      // discarded, and only results that carry a TopicBatch are emitted. When the events complete,
      // a last flush closes the open batches.
      (batchEventOutput :+ FlushBatchIfNonEmpty).scan(new BuffersByTopicPartition(Map.empty, handlerForPartition) -> Seq.empty[UpdateResult]) {
        case ((state, _), event) =>
          state.update(event)
      }.flatMap {
        case (_, updateResults) =>
          Observable.fromIterable(
            updateResults.collect {
              case UpdatedStateWithZip(_, batch: TopicBatch[_]) => batch
            }
          )
      }.share(kafka.scheduler)
    }

    // Flush either when the flushTimeout is reached, or when a batch is created
    val flushes: Observable[BatchEvent] =
      (FlushBatchIfNonEmpty +: batches.map(_ => FlushBatchIfNonEmpty))
        .share(kafka.scheduler)
        .debounceRepeated(flushFrequency)
    // Subscribe the flush to the merged queue of record and flush notices
    val flushSubscription: Cancelable = flushes.subscribe(batchEventInput)(kafka.scheduler)

    // Finally subscribe to the batches, which will triger the execution of all the stream
    val batchFuture: CancelableFuture[Unit] =
      // Start returns this future. It completes when the batches stream completes or fails.
      batches.foreach { batchedZip =>
        logger.info("Created {}", batchedZip)
      }(kafka.scheduler)

    batchFuture.onComplete {
      case Success(done) =>
        logger.info("Completed with {}", done)
      case Failure(err) =>
        logger.error("Completed with {}", err)
    }(kafka.scheduler)
  }

}

/**
  * Sink process batching the records of kafka topics
  */
final class TopicBatchSinkProcess extends SinkProcess {

  override type RetVal = CancelableFuture[Unit]

  /**
    * See `TopicBatchSinkProcess.apply` for how the different steps are built
    */
  override def start(config: Config, kafka: SinkPipe): CancelableFuture[Unit] =
    TopicBatchSinkProcess.start(config, kafka)

}
