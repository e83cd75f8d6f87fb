package brimedex.sink

import org.apache.kafka.common.TopicPartition

/**
 * Holds topic partitions only; no record payloads travel with this event.
 */
case class Open(records: Seq[TopicPartition]) extends SinkEvent
