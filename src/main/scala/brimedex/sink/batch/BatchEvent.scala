/*
 * A sealed set of two events: a Kafka record's partition, offset and bytes, or the fieldless
 * FlushBatchIfNonEmpty.
 */
package brimedex.sink.batch

import org.apache.kafka.common.TopicPartition

sealed trait BatchEvent

final case class Append(topicPartition: TopicPartition, offset: Long, bytes: Array[Byte]) extends BatchEvent

case object FlushBatchIfNonEmpty extends BatchEvent
