/*
 * These tests check ConfigAdapter, which layers given properties over reference.conf and resolves
 * ${VAR} references from the environment. They also check how it turns a Config into a properties
 * map and how it copies the connector properties once per task. Each block calls one entry point
 * with a small input and checks the exact keys and values that come back.
 */
package brimedex

import com.typesafe.config.ConfigFactory
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import scala.collection.JavaConverters._

class ConfigAdapterTest extends AnyWordSpec with Matchers {

  "ConfigAdapter.forProperties" should {
    "put the properties over reference.conf and resolve ${VAR} from the environment" in {
      val config = ConfigAdapter().forProperties(Map("batch.maxSize" -> "1K", "batch.dir" -> "${PATH}/batches"))
      config.getString("batch.maxSize") shouldBe "1K"
      config.getString("batch.dir") shouldBe sys.env("PATH") + "/batches"
      // batch.formatterClass was not passed in, so "utf8" must come from reference.conf under the
      // given properties.
      config.getString("batch.formatterClass") shouldBe "utf8"
    }
  }

  "ConfigAdapter.resolve" should {
    "keep a missing variable and an escaped reference as written" in {
      val env = Map("A" -> "1", "B" -> "2")
      // The Scala literal "\\" is one backslash, so the input reads ${A}/${MISSING}/\${B}/${B}: A
      // becomes 1, MISSING stays as written, the backslash is dropped and leaves ${B} literal, and
      // the last B becomes 2.
      ConfigAdapter.resolve("${A}/${MISSING}/\\${B}/${B}", env) shouldBe "1/${MISSING}/${B}/2"
    }
  }

  "ConfigAdapter.propertiesForConfig" should {
    "store integers as Integer, unquote keys and give each {uniqueID} its own id" in {
      /**
       * The quoted " 42" has a leading space yet must come back as Integer 42, and the quoted key
       * "a.b" must be a plain a.b key.
       */
      val config = ConfigFactory.parseString("""n = " 42", "a.b" = x, id1 = "{uniqueID}", id2 = "{uniqueID}" """)
      val props  = ConfigAdapter.propertiesForConfig(config)
      props.get("n") shouldBe Integer.valueOf(42)
      props.get("a.b") shouldBe "x"
      props.get("id1") should not be "{uniqueID}"
      props.get("id1") should not be props.get("id2")
    }
  }

  "ConfigAdapter.taskConfigs" should {
    "set taskID on each config and give one config for a maxTasks of 0" in {
      val configs = ConfigAdapter.taskConfigs(Map("taskID" -> "x", "topics" -> "t"), 2).asScala
      configs.map(_.get("taskID")) shouldBe Seq("0", "1")
      configs.map(_.get("topics")) shouldBe Seq("t", "t")
      // A maxTasks of 0 still yields one config, with taskID "0".
      ConfigAdapter.taskConfigs(Map.empty, 0).asScala.map(_.get("taskID")) shouldBe Seq("0")
    }
  }
}
