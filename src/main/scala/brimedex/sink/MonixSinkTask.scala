/*
 * Turns Kafka Connect sink callbacks into a Monix event stream. The open, put, flush and close
 * callbacks each push a SinkEvent into the shared pipe input, and stop completes that input. start
 * reads config from the task properties, loads the configured SinkProcess and hands it the pipe.
 * It also routes the process's connector messages back to the task context as offset, pause and
 * resume calls.
 */
package brimedex.sink

import java.{util => ju}

import args4c.implicits._
import com.typesafe.scalalogging.StrictLogging
import brimedex.ConfigAdapter
import monix.execution.Scheduler
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.AppInfoParser
import org.apache.kafka.connect.sink.{SinkRecord, SinkTask}

import scala.collection.JavaConverters._

final class MonixSinkTask extends SinkTask with StrictLogging {

  /**
   * The builder is created with the task, so the input exists before any callback arrives; all
   * channels share one io scheduler named after this class.
   */
  private val setup = new SinkPipe.Builder(Scheduler.io(getClass.getName))

  override def start(props: ju.Map[String, String]): Unit = {

    val config = ConfigAdapter().forProperties(props.asScala.toMap)

    logger.info(s"""
         |vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
         |Starting with: ${props.asScala.mkString("\n", "\n", "\n")}
         |
         |${config.summary()}
         |
         |^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
         |
       """.stripMargin)
    val process = SinkProcess(config)
    // This subscription is made before process.start because a publish subject delivers only to
    // subscribers present at emission, so messages sent earlier by the process would be lost.
    val done = setup.connectorMessages.foreach {
      case SetTopicOffset(topic, offset) => context.offset(topic, offset)
      case Pause(topics)                 => context.pause(topics.toSeq: _*)
      case Resume(topics)                => context.resume(topics.toSeq: _*)
    }(setup.scheduler)
    process.start(config, setup.pipe)

    done.onComplete { result =>
      logger.info(s"Sink ask finished with :$result")
    }(setup.scheduler)

    logger.info(s"Running $process")
  }

  override def open(partitions: ju.Collection[TopicPartition]): Unit = {
    val list = partitions.asScala.toSeq
    setup.input.onNext(SinkEvent.open(list))
  }

  override def put(records: ju.Collection[SinkRecord]): Unit = {
    val list = records.asScala.toList
    logger.info(s"put(${records.size()} records)")
    // Empty batches are skipped, so downstream never receives an empty put event.
    if (list.nonEmpty) {
      setup.input.onNext(SinkEvent.put(list))
    }
  }

  override def flush(currentOffsets: ju.Map[TopicPartition, OffsetAndMetadata]): Unit = {
    logger.debug(s"flush(${currentOffsets.asScala.mkString(",")})")
    setup.input.onNext(SinkEvent.flush(currentOffsets.asScala.toMap))
  }

  override def close(partitions: ju.Collection[TopicPartition]): Unit = {
    setup.input.onNext(SinkEvent.close(partitions.asScala.toSeq))
  }

  override def stop(): Unit = {
    // Completing the input signals the end of the event stream to whatever subscribed to the pipe
    // output.
    setup.input.onComplete()
  }

  override def version(): String = AppInfoParser.getVersion
}
