/*
 * Represents the sink task calls open, put, close and flush as immutable values of one closed
 * type, each wrapping the arguments that call receives.
 */
package brimedex.sink

import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord

/**
 * Sealed, so the compiler can check that a match over these four cases is complete.
 */
sealed trait SinkEvent

case class Open(partitions: Seq[TopicPartition]) extends SinkEvent

case class Put(records: Seq[SinkRecord]) extends SinkEvent

case class Close(partitions: Seq[TopicPartition]) extends SinkEvent

case class Flush(offsets: Map[TopicPartition, OffsetAndMetadata]) extends SinkEvent

object SinkEvent {

  /**
   * The return type is inferred as Flush rather than SinkEvent; the other factories likewise
   * return their own case class.
   */
  def flush(offsets: Map[TopicPartition, OffsetAndMetadata]) = Flush(offsets)

  def put(records: Seq[SinkRecord]) = Put(records)

  def open(partitions: Seq[TopicPartition]) = Open(partitions)

  def close(partitions: Seq[TopicPartition]) = Close(partitions)

}
