/*
 * Accumulates record payloads for a single topic partition as entries in a zip stream, and cuts a
 * batch when a byte budget runs out or when a flush is requested. update sends each event to
 * append or flush, and each returns an UpdateResult holding the handler to use next plus, when a
 * batch was cut, a TopicBatch with the zip content and offset range. The factories build one
 * handler per partition, which writes either to a timestamped zip file in a configured directory
 * or to an in-memory byte buffer. Cutting a batch closes the old handler's stream, so callers must
 * continue with the returned buffer.
 */
package brimedex.sink.batch

import java.io._
import java.time.ZonedDateTime
import java.util.zip.ZipOutputStream

import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import eie.io._
import org.apache.kafka.common.TopicPartition

/**
  * This class provides a mean to update a state holding a batch of messages grouped by topic
  *
  */
trait BatchEventHandler {

  import BatchEventHandler.UpdateResult

  /**
    * Update with new event - appending or flushing
    * @param event the event
    * @return the resulting state
    */
  final def update(event: BatchEvent): UpdateResult = event match {
    case FlushBatchIfNonEmpty ⇒
      flush()
    case Append(topicPartition, offset, bytes) ⇒
      append(topicPartition, offset, bytes)
  }

  /**
    * Flush the current batch if it is non-empty
    * @return the updated buffer and the entry
    */
  def flush(): UpdateResult

  /**
    * Update with a new chunk of data. The current batch will be flushed if after append, the maxSize is reached
    * @param bytes the incoming data
    * @return the buffer and the entry
    */
  def append(topicPartition: TopicPartition, offset: Long, bytes: Array[Byte]): UpdateResult

}

object BatchEventHandler {

  /**
   * buffer is the handler for the next event, which is a fresh one whenever a batch was produced.
   */
  sealed trait UpdateResult {
    def buffer: BatchEventHandler

    def batchOption: Option[TopicBatch[_]]
  }

  case class UpdatedState(override val buffer: BatchEventHandler) extends UpdateResult {
    override def batchOption: Option[TopicBatch[_]] = None
  }

  case class UpdatedStateWithZip[A](override val buffer: BatchEventHandler, entry: TopicBatch[A]) extends UpdateResult {
    override def batchOption: Option[TopicBatch[_]] = Option(entry)
  }

  /**
   * Colons and dots from the ISO local date-time are swapped for underscores, so a time part such
   * as 10:15:30.5 becomes 10_15_30_5 and can sit in a file name.
   */
  def timestamp(time: ZonedDateTime = ZonedDateTime.now): String = {
    java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
      .format(time)
      .replaceAllLiterally(":", "_")
      .replaceAllLiterally(".", "_")
  }

  def fromRootConfig(rootConfig: Config): TopicPartition ⇒ BatchEventHandler =
    BatchEventHandler(rootConfig.getConfig("batch"))

  def apply(config: Config): TopicPartition ⇒ BatchEventHandler = {
    val maxSize = config.getBytes("maxSize")

    // An empty dir string selects in-memory batches, and any other value is a directory for zip
    // files.
    config.getString("dir") match {
      case "" ⇒
        inMemory(maxSize)

      case path ⇒
        val dir = path.asPath
        persisted(maxSize, dir)
    }
  }

  def persisted(maxSize: Long, dir: java.nio.file.Path)(topicPartition: TopicPartition): BatchEventHandler = {
    new BatchEventHandler.Instance(
      topicPartition = topicPartition,
      maxSize = maxSize,
      createStream = () ⇒ {
        // The directory is created if needed, and each new handler gets its own file named after
        // the partition and the current time.
        val zipFile = dir.mkDirs().resolve(s"$topicPartition-${timestamp()}.zip")
        val output  = new ZipOutputStream(new FileOutputStream(zipFile.toFile))
        new ZipStreamWrapper(zipFile, output)
      }
    )
  }

  def inMemory(maxSize: Long)(topicPartition: TopicPartition): BatchEventHandler = {
    new BatchEventHandler.Instance(
      topicPartition = topicPartition,
      maxSize = maxSize,
      createStream = () ⇒ {
        val baos   = new ByteArrayOutputStream()
        val output = new ZipOutputStream(baos)
        new ZipStreamWrapper(baos, output)
      }
    )
  }

  private class Instance[A](
      topicPartition: TopicPartition,
      maxSize: Long,
      createStream: () ⇒ ZipStreamWrapper[A])
      extends BatchEventHandler
      with StrictLogging {

    /**
     * remaining counts down from maxSize, so remaining == maxSize means no bytes were added yet; a
     * batch holding only zero-length payloads therefore counts as empty.
     */
    private var remaining                        = maxSize
    /**
     * These sentinels let the first min/max take the first offset as-is.
     */
    private var fromOffset                        = Long.MaxValue
    private var maxOffset                         = Long.MinValue
    private var entryCounter: Int                 = 0
    /**
     * Shared result for appends that do not cut a batch, so those calls allocate nothing.
     */
    private val updatedState                      = UpdatedState(buffer = this)
    /**
     * The stream is opened at construction, so every copy() opens a new file or buffer.
     */
    private val zipOutputStream: ZipStreamWrapper[A] = createStream()

    private def copy(): Instance[A] = {
      logger.debug("Creating new buffer for {} of {}", topicPartition, maxSize)
      new Instance(
        topicPartition = topicPartition,
        maxSize = maxSize,
        createStream = createStream
      )
    }

    override def flush(): UpdateResult = {
      logger.info(
        "flush {} with {} used of {}, fromOffset={}, toOffset={}",
        topicPartition,
        remaining,
        maxSize,
        fromOffset,
        maxOffset
      )

      // An empty batch is not emitted; the same handler and its open stream stay in use.
      if (remaining != maxSize) {
        val content    = zipOutputStream.close()
        val nextBuffer = copy()
        UpdatedStateWithZip(
          nextBuffer,
          TopicBatch(
            content = content,
            topicPartition = topicPartition,
            minOffset = fromOffset,
            maxOffset = maxOffset
          )
        )
      } else {
        updatedState
      }
    }

    override def append(topicPartition: TopicPartition, offset: Long, bytes: Array[Byte]): UpdateResult = {

      val length = bytes.length
      val newLen = remaining - length
      entryCounter += 1

      // With maxSize 100 and remaining 30, a 40-byte record gives newLen -10, so the current batch
      // is closed and the record starts the next one. An empty batch still accepts an oversized
      // record, which drives remaining negative so the next append cuts it.
      if (newLen <= 0 && remaining != maxSize) {

        logger.info(
          "flush {} with {} used of {} after appending {} bytes to",
          topicPartition,
          newLen,
          maxSize,
          length
        )

        val content   = zipOutputStream.close()
        val newBuffer = copy()

        // The fresh buffer has remaining == maxSize, so it always appends here and cannot flush in
        // turn.
        newBuffer.append(topicPartition, offset, bytes) match {
          case UpdatedState(buffer) ⇒
            UpdatedStateWithZip(
              buffer,
              TopicBatch(
                content = content,
                topicPartition = topicPartition,
                minOffset = fromOffset,
                maxOffset = maxOffset
              )
            )
          case UpdatedStateWithZip(_, c) ⇒
            sys.error(s"Newly created buffer created $c while on append")
        }
      } else {
        // The counter keeps entry names unique even when an offset repeats.
        val entryName = s"${topicPartition}_${offset}_$entryCounter"
        fromOffset = fromOffset.min(offset)
        maxOffset = maxOffset.max(offset)
        remaining -= length
        logger.debug("appending {} with {} bytes, now {} of {}", entryName, length, remaining, maxSize)
        zipOutputStream.append(entryName, bytes, length)
        updatedState
      }
    }
  }
}
