/*
 * These tests check that ValueFormatter picks the built-in "utf8" or "identity" formatter by name,
 * or else loads the named class. An unknown name must fail with ClassNotFoundException.
 */
package brimedex.sink

import org.apache.kafka.connect.sink.SinkRecord
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class ReversedFormatter extends ValueFormatter {
  /**
   * Reverses the value's string, so a loaded class is easy to tell apart from the built-in
   * formatters.
   */
  override def bytes(record: SinkRecord): Array[Byte] = record.value().toString.reverse.getBytes("UTF-8")
}

class ValueFormatterTest extends AnyWordSpec with Matchers {

  def record(value: Any) = new SinkRecord("t", 0, null, null, null, value, 0)

  "ValueFormatter" should {
    "find utf8, identity and a class name" in {
      val raw = Array[Byte](1, 2, 3)
      ValueFormatter("utf8").bytes(record("héllo")) shouldBe "héllo".getBytes("UTF-8")
      // identity hands back the very same array, not a copy.
      ValueFormatter("identity").bytes(record(raw)) should be theSameInstanceAs raw
      ValueFormatter(classOf[ReversedFormatter].getName).bytes(record("abc")) shouldBe "cba".getBytes("UTF-8")
    }
    "fail for an unknown name" in {
      an[ClassNotFoundException] should be thrownBy ValueFormatter("no.such.Formatter")
    }
  }
}
