/*
 * Zips reads the entries of a batch back out as strings, from an in-memory stream or a zip file,
 * and MonixSinkTaskTest uses it as well. BatchEventHandler is applied step by step: each append or
 * flush returns a result that holds the next handler in buffer and any closed batch in
 * batchOption. BuffersByTopicPartition routes Append and FlushBatchIfNonEmpty events to one
 * handler per partition and returns its next state with the results.
 */
package brimedex.sink.batch

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.zip.{ZipFile, ZipInputStream}

import brimedex.sink.batch.TopicBatch.BuffersByTopicPartition
import org.apache.kafka.common.TopicPartition
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import scala.collection.JavaConverters._
import scala.util.Try

object Zips {

  /** the entries of a batch's zip, in memory or a file; none for a zip that is not closed yet */
  def values(content: Any): Seq[String] = content match {
    case out: ByteArrayOutputStream =>
      val zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray))
      // The iterator is lazy, so each entry is read to its end before getNextEntry moves on to the
      // next one.
      Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(_ => new String(zip.readAllBytes(), UTF_8)).toList
    case path: Path =>
      // A zip that does not open, such as one still being written, gives no entries, so callers
      // simply retry.
      Try(new ZipFile(path.toFile)).toOption.toList.flatMap { zip =>
        try zip.entries().asScala.map(e => new String(zip.getInputStream(e).readAllBytes(), UTF_8)).toList
        finally zip.close()
      }
  }
}

class BatchEventHandlerTest extends AnyWordSpec with Matchers {
  import Zips.values

  val tp = new TopicPartition("t", 0)

  "BatchEventHandler" should {
    "keep appends under maxSize in one batch and close it with the offsets it holds on the append that would use up the space" in {
      // inMemory takes the max size and then the partition. "abcd" and "efgh" total 8 of the 10
      // bytes, so neither append closes a batch.
      val first  = BatchEventHandler.inMemory(10)(tp).append(tp, 5, "abcd".getBytes)
      val second = first.buffer.append(tp, 6, "efgh".getBytes)
      Seq(first, second).flatMap(_.batchOption) shouldBe empty

      // "ij" would bring the total to 10 = maxSize, so the batch is closed with offsets 5 to 6 and
      // "ij" starts the next buffer.
      val third = second.buffer.append(tp, 7, "ij".getBytes)
      val batch = third.batchOption.get
      (batch.topicPartition, batch.minOffset, batch.maxOffset) shouldBe ((tp, 5, 6))
      values(batch.content) shouldBe Seq("abcd", "efgh")

      val next = third.buffer.flush().batchOption.get
      (next.minOffset, next.maxOffset, values(next.content)) shouldBe ((7, 7, Seq("ij")))
    }

    "write a value bigger than maxSize on an empty batch to a zip file, and give nothing on flushing an empty batch" in {
      val dir     = Files.createTempDirectory("batches").resolve("nested")
      val handler = BatchEventHandler.persisted(3, dir)(tp)
      handler.flush().batchOption shouldBe None

      // "too long" is 8 bytes against a limit of 3, but an empty batch still takes it, and it is
      // closed only by the flush.
      val appended = handler.append(tp, 1, "too long".getBytes)
      appended.batchOption shouldBe None
      val flushed = appended.buffer.flush()
      val file    = flushed.batchOption.get.content.asInstanceOf[Path]
      file.getParent shouldBe dir
      file.getFileName.toString should (startWith("t-0-") and endWith(".zip"))
      values(file) shouldBe Seq("too long")
      flushed.buffer.flush().batchOption shouldBe None
    }
  }

  "BuffersByTopicPartition" should {
    "keep one buffer per partition and flush all of them" in {
      val tp1     = new TopicPartition("t", 1)
      val appends = Seq(Append(tp, 0, "a".getBytes), Append(tp1, 0, "b".getBytes), Append(tp, 1, "c".getBytes))
      // The eta-expanded inMemory(100) builds a new handler for each new partition. update returns
      // the new state and the results, and the fold keeps only the state.
      val state = appends.foldLeft(BuffersByTopicPartition(Map.empty, BatchEventHandler.inMemory(100) _)) {
        case (buffers, append) => buffers.update(append)._1
      }
      state.buffersByTopic.keySet shouldBe Set(tp, tp1)

      val (flushed, results) = state.update(FlushBatchIfNonEmpty)
      results.flatMap(_.batchOption).map(b => b.topicPartition -> values(b.content)).toMap shouldBe
        Map(tp -> Seq("a", "c"), tp1 -> Seq("b"))
      // After one flush every buffer is empty, so a second flush gives no batches.
      flushed.update(FlushBatchIfNonEmpty)._2.flatMap(_.batchOption) shouldBe empty
    }
  }
}
