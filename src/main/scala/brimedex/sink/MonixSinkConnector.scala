/*
 * Kafka Connect sink connector that keeps the properties given at start and gives each
 * MonixSinkTask, up to maxTasks of them, its own copy tagged with a task index.
 */
package brimedex.sink

import java.util

import com.typesafe.scalalogging.StrictLogging
import brimedex.ConfigAdapter
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.common.utils.AppInfoParser
import org.apache.kafka.connect.connector.Task
import org.apache.kafka.connect.sink.SinkConnector

import scala.collection.JavaConverters._

final class MonixSinkConnector extends SinkConnector with StrictLogging {

  private var startProperties: Map[String, String] = Map()

  override def start(props: util.Map[String, String]): Unit = {
    // Held as an immutable Scala map, so later changes to the caller's Java map don't reach the
    // task configs.
    this.startProperties = props.asScala.toMap
    logger.info(s"start($startProperties)")
  }

  override def taskClass(): Class[_ <: Task] = {
    logger.info("taskClass")
    classOf[MonixSinkTask]
  }

  override def taskConfigs(maxTasks: Int): util.List[util.Map[String, String]] = {
    logger.info(s"taskConfigs($maxTasks)")
    val props: Seq[util.Map[String, String]] =
      // One config per index: with maxTasks 3 the tasks get taskId 0, 1 and 2, and 0 yields an
      // empty list.
      for (i <- 0 until maxTasks)
        yield startProperties.updated("taskId", i.toString).asJava
    props.toList.asJava
  }

  override def stop(): Unit = logger.info("stop()")

  /**
   * Lazy, so the ConfigDef is built only on first access.
   */
  override lazy val config: ConfigDef = {
    logger.info("config()")
    new ConfigAdapter().asKafkaConfig()
  }

  override lazy val version: String = {
    val v = AppInfoParser.getVersion
    logger.info(s"version ($v)")
    v
  }
}
