// Stand-in for the eie library (the maker's own, not fetched): only the members this project calls.
package eie

import java.nio.file.{Files, Path, Paths}

package object io {

  trait ToBytes[A] {
    def bytes(value: A): Array[Byte]
  }

  implicit class RichPathString(val str: String) extends AnyVal {
    def asPath: Path = Paths.get(str)
  }

  implicit class RichPath(val path: Path) extends AnyVal {
    /** creates the folder and any missing parents, returning the path */
    def mkDirs(): Path = Files.createDirectories(path)
  }
}
