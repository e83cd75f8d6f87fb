/*
 * Bundles the two channels between task and process: SinkEvents flow out through events, and
 * connector messages flow back through setTopicEvents. Builder creates both on one scheduler.
 */
package brimedex.sink
import monix.execution.Scheduler
import monix.reactive.subjects.ConcurrentSubject
import monix.reactive.{Observable, Observer, Pipe}

final case class SinkPipe(setTopicEvents: Observer[SetTopicOffset], events: Observable[SinkEvent], scheduler: Scheduler)

object SinkPipe {
  case class Builder(scheduler: Scheduler) {
    val (input, output)  = Pipe.publishToOne[SinkEvent].multicast(scheduler)
    val connectorMessages = ConcurrentSubject.publish[ConnectorMessage](scheduler)
    val pipe: SinkPipe = new SinkPipe(connectorMessages, output, scheduler)
  }
}
