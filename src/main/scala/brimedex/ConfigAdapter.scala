package brimedex

import java.util

import args4c.implicits._
import args4c.unquote
import com.typesafe.config.ConfigValueType._
import com.typesafe.config._
import com.typesafe.scalalogging.StrictLogging
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.common.config.ConfigDef.{Importance, Type, Width}
import org.apache.kafka.common.utils.AppInfoParser

import scala.collection.JavaConverters._
import scala.util.Try

/**
  * Performs conversions to/from kafka/typesafe config
  */
case class ConfigAdapter(rootConfig: Config = ConfigFactory.load()) extends StrictLogging {

  def forProperties(startedProps: Map[String, String]): Config = {
    // Entries from the given properties take precedence; rootConfig only supplies keys they lack.
    ConfigAdapter.configForProperties(startedProps) withFallback(rootConfig)
  }

  def asKafkaConfig(config: Config = rootConfig): ConfigDef = {
    val (namespace, sinkConfig) = ConfigAdapter.namespaceConfig(config)
    val kafkaConfig = ConfigAdapter.asKafkaConfigDefinition(namespace, sinkConfig)

    val keys = kafkaConfig.configKeys().asScala.keys.toList.sorted
    logger.info(s"Keys : $keys")

    logger.info(keys.mkString(s"Determined the config to be:\n\t", "\n\t", ""))

    kafkaConfig
  }
}

object ConfigAdapter {

  lazy val Version = Try(AppInfoParser.getVersion).getOrElse("0.0.0")

  def taskConfigs(startedProps : Map[String,String], maxTasks : Int) : util.List[util.Map[String, String]] = {
    // A maxTasks of zero or less still yields one task config.
    val total = maxTasks.max(1)
    (0 until (total)).map { i ⇒
      val p: util.Map[String, String] = new util.HashMap[String, String]()

      p.putAll(startedProps.asJava)

      // Put after putAll, so this always overrides any taskID already in startedProps.
      p.put("taskID", i.toString)
      p
    }.toList.asJava
  }

  def configForProperties(props: util.Map[String, String]) : Config = {
    configForProperties(props.asScala.toMap)
  }

  def configForProperties(props: Map[String, String]) : Config = {
    // Environment references are substituted before parsing, so a value like "${HOME}" becomes
    // literal text, not a config substitution.
    val resolved = props.mapValues(resolve(_)).asJava
    ConfigFactory.load(
      ConfigFactory.parseMap(resolved)
    )
  }

  def propertiesForConfig(config: Config): util.Properties = {
    object AsInteger {
      def unapply(str: String): Option[Integer] = Try(Integer.valueOf(str.trim)).toOption
    }
    config.collectAsStrings().foldLeft(new util.Properties()) {
      case (props, (key, value: String)) ⇒
        value match {
          // Values that trim to an integer are stored as Integer, e.g. " 42" becomes 42; all
          // others stay strings.
          case AsInteger(i) ⇒
            props.put(unquote(key), i)
          case other ⇒
            // Each value gets its own fresh UUID, so two values with {uniqueID} get different ids.
            props.put(unquote(key), replaceUniqueId(other))
        }
        props
    }
  }

  /**
    * Replaces references of the form ${keyName} with the value found for keyName in the env map.
    *
    * If no value is found, the reference is kept as written. A reference preceded by a backslash
    * is escaped: the backslash is dropped and the reference is kept as written.
    *
    * @param str the string to look for variable names in the form:
    *            ${keyName}
    * @param env the values to substitute
    * @return the formatted string
    */
  def resolve(str : String, env : Map[String,String] = sys.env) : String = {
    def annotatedKey(key : String) = s"$${$key}"

    str match {
      case EnvKeyR(before,  key, after) ⇒
        // are we escaping the key request?
        if (before.endsWith("\\")) {
          // For "a\${X}/${Y}" this gives "a${X}/" followed by Y's value: only the escaped
          // reference is kept.
          before.init + annotatedKey(key) + resolve(after, env)
        } else {
          val value = env.getOrElse(key, annotatedKey(key))
          before + value + resolve(after, env)
        }
      case other ⇒
        other
    }
  }
  /**
   * The lazy first group makes the leftmost reference match first, and "${}" with an empty key
   * never matches.
   */
  private val EnvKeyR = "(.*?)\\$\\{([^}]+)\\}(.*)".r

  /**
    * @param str the string perform replacement on
    * @param uid if no uid is specified, one is generated
    * @return the string will any instance of {uniqueID} replaced with a unique id
    */
  def replaceUniqueId(str : String, uid : String = util.UUID.randomUUID().toString): String = {
    str.replaceAllLiterally("{uniqueID}", uid)
  }

  def namespaceConfig(rootConfig: Config): (String, Config) = {
    // Throws if brimedex.namespace is absent.
    val namespace = rootConfig.getString("brimedex.namespace")
    namespace -> namespaceConfig(rootConfig, namespace)
  }

  def namespaceConfig(config: Config, namespace: String): Config = {
    config.withPaths("brimedex", namespace)
  }

  /**
    * creates a kafka config definition from an existing configuration
    *
    * @param config the config from which to base the configuration definition
    * @return a configuration definition based on this config
    */
  def asKafkaConfigDefinition(name: String, config: Config): ConfigDef = {
    config.entries().zipWithIndex.foldLeft(new ConfigDef) {
      case (defn, ((key, value), i)) ⇒
        val confType = value.valueType() match {
          // Any string key containing "password" is defined as PASSWORD; every NUMBER becomes INT,
          // decimals included.
          case STRING if key.contains("password") ⇒ Type.PASSWORD
          case STRING                             ⇒ Type.STRING
          case NUMBER                             ⇒ Type.INT
          case BOOLEAN                            ⇒ Type.BOOLEAN
          case OBJECT                             ⇒ Type.CLASS
          case LIST                               ⇒ Type.LIST
        }

        // The order within the group is 1-based, in the order entries() returns them.
        defn.define(key, confType, null, Importance.HIGH, value.origin().description(), name, i + 1, Width.NONE, key)
    }
  }
}
