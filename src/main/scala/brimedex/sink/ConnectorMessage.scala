/*
 * Three immutable connector messages: seek one partition to an offset, or pause or resume a set of
 * partitions.
 */
package brimedex.sink

import org.apache.kafka.common.TopicPartition

/** A message to a connector.
  */
sealed trait ConnectorMessage
final case class SetTopicOffset(topic: TopicPartition, offset: Long) extends ConnectorMessage
final case class Pause(topics: Set[TopicPartition]) extends ConnectorMessage
final case class Resume(topics: Set[TopicPartition]) extends ConnectorMessage
