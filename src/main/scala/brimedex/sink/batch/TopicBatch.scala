/*
 * Keeps one BatchEventHandler per Kafka topic partition and routes batch events to them without
 * mutation. TopicBatch pairs batched content with its partition and an offset range.
 * BuffersByTopicPartition.update returns a new registry together with the handlers' UpdateResults.
 * An Append goes to its partition's handler, which the supplied factory creates on first use,
 * while FlushBatchIfNonEmpty goes to every handler.
 */
package brimedex.sink.batch

import com.typesafe.scalalogging.StrictLogging
import brimedex.sink.batch.BatchEventHandler.UpdateResult
import org.apache.kafka.common.TopicPartition

case class TopicBatch[A](content: A, topicPartition: TopicPartition, minOffset: Long, maxOffset: Long) {
  def topic: String = topicPartition.topic()
}

object TopicBatch {

  case class BuffersByTopicPartition(buffersByTopic: Map[TopicPartition, BatchEventHandler],
                                     bufferForTopicAndFile: TopicPartition => BatchEventHandler)
      extends StrictLogging {
    def update(event: BatchEvent): (BuffersByTopicPartition, Seq[UpdateResult]) =
      event match {

        case FlushBatchIfNonEmpty =>
          logger.debug(s"Flushing ${buffersByTopic.keySet}")
          // pass the flush to every buffer, collecting the updated buffers and their results
          val (newBuffersByTopic: Map[TopicPartition, BatchEventHandler], flushResults) =
            // Results are prepended, so they come back in reverse of the map's iteration order,
            // and an empty map yields no results.
            buffersByTopic.foldLeft((Map[TopicPartition, BatchEventHandler](), Seq[UpdateResult]())) {
              case ((map, results), (key, buffer)) =>
                val updateResult = buffer.update(event)
                (
                  map.updated(key, updateResult.buffer),
                  updateResult +: results
                )
            }
          (
            copy(buffersByTopic = newBuffersByTopic),
            flushResults
          )

        case Append(topicPartition, offset, _) =>
          logger.debug(s"Appending $offset to $topicPartition")
          // The default of getOrElse is by-name, so create (and its log line) runs only for a
          // partition with no handler yet.
          val buffer       = buffersByTopic.getOrElse(topicPartition, create(topicPartition))
          val updateResult = buffer.update(event)
          (
            copy(buffersByTopic = buffersByTopic.updated(topicPartition, updateResult.buffer)),
            Seq(updateResult)
          )
      }

    private def create(topicPartition: TopicPartition) = {
      logger.info(s"Creating new buffer for $topicPartition")
      bufferForTopicAndFile(topicPartition)
    }
  }

}
