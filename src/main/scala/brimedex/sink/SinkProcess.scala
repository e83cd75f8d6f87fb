package brimedex.sink

import args4c.implicits._
import com.typesafe.config.Config

import scala.util.control.NonFatal

/**
  * A means of running some source of data via the given SinkPipe.
  * It could be a single connection, a connection pool, whatever makes sense
  */
trait SinkProcess {

  /**
   * Each implementation picks what start returns.
   */
  type RetVal

  def start(config: Config, sink: SinkPipe): RetVal
}

object SinkProcess {
  def forClass(className: String): SinkProcess = {
    // The class must have a public no-arg constructor.
    Class.forName(className).newInstance().asInstanceOf[SinkProcess]
  }

  def apply(config: Config): SinkProcess = {
    val className = config.getString("brimedex.sinkProcessClass")
    try {
      forClass(className)
    } catch {
      // Rethrown with the class name and config summary so a bad sinkProcessClass is easy to
      // trace.
      case NonFatal(e) =>
        sys.error(s"Couldn't load '$className' from config: ${config.summary()} : $e")
    }
  }
}
