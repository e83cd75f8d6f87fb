/*
 * These tests check the Kafka ConfigDef that the sink connector publishes and the per-task configs
 * it hands out. The first block compares the described keys and their types with the brimedex and
 * batch entries of reference.conf. The second builds the ConfigDef from a parsed config to show
 * how a value's kind and a key's name pick its type. The last block runs start before taskConfigs,
 * since the copied properties come from start.
 */
package brimedex.sink

import brimedex.ConfigAdapter
import com.typesafe.config.ConfigFactory
import org.apache.kafka.common.config.ConfigDef.Type
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import scala.collection.JavaConverters._

class MonixSinkConnectorTest extends AnyWordSpec with Matchers {

  "MonixSinkConnector.config" should {
    "describe the brimedex and batch keys of reference.conf with their types" in {
      /**
       * mapValues gives a view, so it is turned into a plain Map before the comparison.
       */
      val keys = new MonixSinkConnector().config.configKeys().asScala.mapValues(_.`type`)
      // Exactly these seven keys are expected, with batch.logRate as the only non-string type.
      keys.toMap shouldBe Map(
        "brimedex.namespace"        -> Type.STRING,
        "brimedex.sinkProcessClass" -> Type.STRING,
        "batch.formatterClass"      -> Type.STRING,
        "batch.flushFrequency"      -> Type.STRING,
        "batch.maxSize"             -> Type.STRING,
        "batch.dir"                 -> Type.STRING,
        "batch.logRate"             -> Type.BOOLEAN
      )
    }
    "describe a string key containing 'password' as PASSWORD and numbers as INT" in {
      /**
       * The namespace is db, so the keys under db { } are the ones described.
       */
      val config = ConfigFactory.parseString("brimedex.namespace = db, db { password = x, port = 5432, rate = 0.5 }")
      val keys   = ConfigAdapter(config).asKafkaConfig().configKeys().asScala.mapValues(_.`type`)
      keys("db.password") shouldBe Type.PASSWORD
      keys("db.port") shouldBe Type.INT
      // rate is 0.5, not a whole number, and is still expected as INT.
      keys("db.rate") shouldBe Type.INT
    }
  }

  "MonixSinkConnector.taskConfigs" should {
    "give maxTasks configs with taskId 0 until maxTasks, and none for 0" in {
      val connector = new MonixSinkConnector()
      // The taskId "x" given here must be replaced in each task config by that task's index.
      connector.start(Map("topics" -> "events", "taskId" -> "x").asJava)
      val configs = connector.taskConfigs(3).asScala
      configs.map(_.get("taskId")) shouldBe Seq("0", "1", "2")
      configs.map(_.get("topics")).distinct shouldBe Seq("events")
      // Unlike ConfigAdapter.taskConfigs with 0, the connector returns an empty list for a
      // maxTasks of 0.
      connector.taskConfigs(0) shouldBe empty
    }
  }
}
