/*
 * Builds the settings for a batching sink from a Typesafe Config and a SinkPipe. The companion
 * apply reads the batch.* keys to get a formatter, flush frequency, byte limit and log-rate flag,
 * and picks a factory that makes a BatchEventHandler for each TopicPartition.
 */
package brimedex.sink.batch

import com.typesafe.config.Config
import eie.io._
import args4c.implicits._
import brimedex.sink.{SinkPipe, ValueFormatter}
import org.apache.kafka.common.TopicPartition

import scala.concurrent.duration.FiniteDuration

case class TopicBatchSettings(rootConfig: Config,
                              formatter: ValueFormatter,
                              maxSizeInBytes: Long,
                              flushFrequency: FiniteDuration,
                              kafka: SinkPipe,
                              logRate: Boolean,
                              handlerForPartition: TopicPartition => BatchEventHandler)

object TopicBatchSettings {
  def apply(config: Config, kafka: SinkPipe): TopicBatchSettings = {
    val formatter      = ValueFormatter(config.getString("batch.formatterClass"))
    val flushFrequency = config.asFiniteDuration("batch.flushFrequency")
    // getBytes accepts size strings with units such as "10M". The same byte count goes to every
    // handler and to maxSizeInBytes.
    val maxSize        = config.getBytes("batch.maxSize")
    val batchDirString = config.getString("batch.dir")
    // an empty batch dir keeps batches in memory, otherwise they are persisted under that dir
    val handlerForPartition: TopicPartition => BatchEventHandler = if (batchDirString == "") {
      tp => BatchEventHandler.inMemory(maxSize)(tp)
    } else {

      // The path is resolved once here and shared by every partition's persisted handler.
      val path = batchDirString.asPath
      tp =>
        BatchEventHandler.persisted(maxSize, path)(tp)
    }
    TopicBatchSettings(
      config,
      formatter,
      maxSize,
      flushFrequency,
      kafka,
      config.getBoolean("batch.logRate"),
      handlerForPartition
    )
  }
}
