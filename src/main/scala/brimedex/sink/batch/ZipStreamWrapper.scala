/*
 * Pairs a buffer with the zip stream writing into it: append adds one entry per call, and close
 * finishes the stream before handing back the buffer.
 */
package brimedex.sink.batch

import java.util.zip.ZipOutputStream

private[batch]
case class ZipStreamWrapper[A](private val buffer: A, zipOutputStream: ZipOutputStream) {
  def close(): A = {
    zipOutputStream.flush()
    zipOutputStream.close()
    buffer
  }
  /** Write a single new entry to the zip stream */
  private[batch]
  def append(entryName: String, bytes: Array[Byte], length: Int): Unit = {
    import java.util.zip.ZipEntry
    val entry = new ZipEntry(entryName)
    zipOutputStream putNextEntry entry
    try {
      zipOutputStream.write(bytes, 0, length)
    } finally {
      // Runs even when write throws, so the entry is still closed.
      zipOutputStream.closeEntry()
    }
  }
}
