// Stand-in for the args4c library (the maker's own, not fetched): only the members this project calls.
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions, ConfigUtil, ConfigValue, ConfigValueType}

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, FiniteDuration}

package object args4c {

  /** drops the quotes that a config path expression puts around its keys, e.g. "a.b".c gives a.b.c */
  def unquote(pathExpression: String): String = ConfigUtil.splitPath(pathExpression).asScala.mkString(".")
}

package args4c {

  object implicits {

    implicit class RichConfig(val config: Config) extends AnyVal {

      /** each leaf path (as a path expression) with its value, sorted by path */
      def entries(): Seq[(String, ConfigValue)] =
        config.entrySet().asScala.toSeq.map(e => e.getKey -> e.getValue).sortBy(_._1)

      /** each leaf path with its value as a string: strings as they are, other values rendered */
      def collectAsStrings(): Seq[(String, String)] = entries().map {
        case (key, value) if value.valueType() == ConfigValueType.STRING => key -> value.unwrapped().toString
        case (key, value)                                                => key -> value.render(ConfigRenderOptions.concise())
      }

      /** a readable listing of the entries, one 'path : value' a line */
      def summary(): String =
        entries().map { case (key, value) => s"$key : ${value.render(ConfigRenderOptions.concise())}" }.mkString("\n")

      /** the config holding only the given paths */
      def withPaths(paths: String*): Config =
        paths.foldLeft(ConfigFactory.empty()) { case (acc, path) => acc.withFallback(config.withOnlyPath(path)) }

      def asFiniteDuration(path: String): FiniteDuration = Duration.fromNanos(config.getDuration(path).toNanos)
    }
  }
}
