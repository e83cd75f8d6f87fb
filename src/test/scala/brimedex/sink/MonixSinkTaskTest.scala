/*
 * These tests drive MonixSinkTask through its Kafka Connect lifecycle: initialize with a context,
 * start with properties, open partitions, put records and stop. The batch tests read the zip files
 * that appear under batch.dir, and eventually retries until they hold the expected values.
 * RecordingSinkProcess and RecordingContext are the other side of the task: the process records
 * the events the task streams to it and answers each Open with an offset of 42. The context stores
 * every offset the task sets, so the test can assert that the answer was applied.
 */
package brimedex.sink

import java.nio.file.Files
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.{util => ju}

import brimedex.sink.batch.Zips
import com.typesafe.config.Config
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.{SinkRecord, SinkTaskContext}
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.time.{Seconds, Span}
import org.scalatest.wordspec.AnyWordSpec

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** records the events it is given, and answers each opened partition with SetTopicOffset(partition, 42) */
class RecordingSinkProcess extends SinkProcess {
  override type RetVal = Unit
  /**
   * A concurrent queue, because events are added on the sink's scheduler while the test thread
   * reads them.
   */
  val events = new ConcurrentLinkedQueue[SinkEvent]()
  /**
   * This is the future of foreach over the event stream, and it completes only when that stream
   * completes.
   */
  @volatile var done: Future[Unit] = _

  override def start(config: Config, sink: SinkPipe): Unit = {
    // The task builds the process from its class name, so this static handle is how the test
    // reaches the instance.
    RecordingSinkProcess.last = this
    done = sink.events.foreach { event =>
      events.add(event)
      event match {
        case Open(partitions) => partitions.foreach(tp => sink.setTopicEvents.onNext(SetTopicOffset(tp, 42)))
        case _                =>
      }
    }(sink.scheduler)
  }
}

object RecordingSinkProcess {
  @volatile var last: RecordingSinkProcess = _
}

class RecordingContext extends SinkTaskContext {
  /**
   * The map holds boxed Longs, so the test compares them against 42L.
   */
  val offsets = new ConcurrentHashMap[TopicPartition, java.lang.Long]()
  override def configs(): ju.Map[String, String] = ju.Collections.emptyMap()
  override def offset(offsets: ju.Map[TopicPartition, java.lang.Long]): Unit = this.offsets.putAll(offsets)
  override def offset(tp: TopicPartition, offset: Long): Unit = offsets.put(tp, offset)
  override def timeout(timeoutMs: Long): Unit = ()
  override def assignment(): ju.Set[TopicPartition] = ju.Collections.emptySet()
  override def pause(partitions: TopicPartition*): Unit = ()
  override def resume(partitions: TopicPartition*): Unit = ()
  override def requestCommit(): Unit = ()
}

class MonixSinkTaskTest extends AnyWordSpec with Matchers with Eventually {

  /**
   * Gives each eventually block up to 10 seconds for batches to be written.
   */
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(timeout = Span(10, Seconds))

  val partitions = Seq(new TopicPartition("events", 0), new TopicPartition("events", 1))

  def record(tp: TopicPartition, offset: Long) =
    // The value is "partition-offset", so partition 1 at offset 3 gives "1-3". That offset is also
    // the record's Kafka offset.
    new SinkRecord(tp.topic, tp.partition, null, null, null, s"${tp.partition}-$offset", offset)

  /**
   * Follows the Connect order of calls, with initialize before start, so the task has its context
   * when it starts.
   */
  def startedTask(context: SinkTaskContext, props: (String, String)*): MonixSinkTask = {
    val task = new MonixSinkTask()
    task.initialize(context)
    task.start(props.toMap.asJava)
    task
  }

  "MonixSinkTask" should {
    "batch the values put on two partitions into zip files per partition under batch.dir" in {
      val dir  = Files.createTempDirectory("batches")
      // A batch.maxSize of 12 bytes against 3-byte values forces several zips per partition, and
      // 200ms flushes catch whatever is left over.
      val task = startedTask(new RecordingContext, "batch.dir" -> dir.toString, "batch.maxSize" -> "12", "batch.flushFrequency" -> "200ms")
      task.open(partitions.asJava)
      task.put(partitions.flatMap(tp => (0 until 5).map(record(tp, _))).asJava)

      eventually {
        partitions.foreach { tp =>
          // TopicPartition renders as "events-0", so the prefix "events-0-" keeps only that
          // partition's files.
          val files = Files.list(dir).iterator().asScala.filter(_.getFileName.toString.startsWith(s"$tp-")).toList
          // Zips.values gives nothing for a zip that is not closed yet, so the check fails until
          // all five values sit in closed files. Sorting makes the file order irrelevant.
          files.flatMap(Zips.values).sorted shouldBe (0 until 5).map(i => s"${tp.partition}-$i")
        }
      }
      task.stop()
    }

    "flush by time the values put after a quiet period, and close the open batch on stop" in {
      val dir    = Files.createTempDirectory("batches")
      val task   = startedTask(new RecordingContext, "batch.dir" -> dir.toString, "batch.flushFrequency" -> "300ms")
      def values = Files.list(dir).iterator().asScala.toList.flatMap(Zips.values).sorted
      task.open(partitions.take(1).asJava)
      // Waits past two flush periods with nothing put, so the next value has to be picked up by a
      // later timed flush.
      Thread.sleep(700)
      task.put(Seq(record(partitions.head, 0)).asJava)
      eventually(values shouldBe Seq("0-0"))
      task.put(Seq(record(partitions.head, 1)).asJava)
      // Stops straight after the put, so "0-1" can only reach a file by stop closing the open
      // batch.
      task.stop()
      eventually(values shouldBe Seq("0-0", "0-1"))
    }

    "start the named SinkProcess, forward only non-empty puts, apply its SetTopicOffset and complete its stream on stop" in {
      val context = new RecordingContext
      val task    = startedTask(context, "brimedex.sinkProcessClass" -> classOf[RecordingSinkProcess].getName)
      val process = RecordingSinkProcess.last
      val records = Seq(record(partitions.head, 7))
      task.open(partitions.take(1).asJava)
      task.put(ju.Collections.emptyList())
      task.put(records.asJava)
      eventually(context.offsets.get(partitions.head) shouldBe 42L)

      task.stop()
      // done completes only when stop completes the event stream. Otherwise Await fails after 10
      // seconds.
      Await.result(process.done, 10.seconds)
      process.events.asScala.toList shouldBe List(Open(partitions.take(1)), Put(records))
    }

    "fail with a message naming a sinkProcessClass that does not load" in {
      val error = intercept[RuntimeException](startedTask(new RecordingContext, "brimedex.sinkProcessClass" -> "no.such.Process"))
      // The message must name the class in quotes.
      error.getMessage should include("'no.such.Process'")
    }
  }
}
