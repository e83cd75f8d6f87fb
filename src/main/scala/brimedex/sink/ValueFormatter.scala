/*
 * Resolves how a SinkRecord's value becomes bytes. apply first looks the name up in the shared
 * mutable map, which starts with identity and utf8. Otherwise it loads the name as a class with a
 * no-argument constructor.
 */
package brimedex.sink

import org.apache.kafka.connect.sink.SinkRecord

import scala.collection.mutable
import eie.io._

trait ValueFormatter extends ToBytes[SinkRecord]

object ValueFormatter extends Serializable {

  def apply(nameOrFullyQualifiedClassName: String): ValueFormatter = {
    if (GlobalFormatterMap.contains(nameOrFullyQualifiedClassName)) {
      GlobalFormatterMap(nameOrFullyQualifiedClassName)
    } else {
      forClass(nameOrFullyQualifiedClassName)
    }
  }

  def forClass(className: String): ValueFormatter = {
    Class.forName(className).newInstance().asInstanceOf[ValueFormatter]
  }

  object identity extends ValueFormatter {
    /**
     * This casts rather than converts, so the record value must already be a byte array.
     */
    override def bytes(record: SinkRecord): Array[Byte] = record.value().asInstanceOf[Array[Byte]]
  }

  object utf8 extends ValueFormatter {
    override def bytes(record: SinkRecord): Array[Byte] = record.value().toString.getBytes("UTF-8")
  }

  val GlobalFormatterMap = mutable.HashMap[String, ValueFormatter](
    "identity" -> identity,
    "utf8"     -> utf8
  )
}
