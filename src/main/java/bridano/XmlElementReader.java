/*
 * Splits a character stream from a Utf8Reader into units, each ending at an end tag and handed out
 * as an XmlParser over the shared buffer. setSource must be called before readElement. readElement
 * asks endTagFinder for the next end tag from readPos. When none is complete, it moves the unread
 * characters to the buffer start or doubles the buffer, reads more, and tries again. eof is set
 * when the finder reports -2 or the reader yields no characters.
 */
package bridano;

final class XmlElementReader
{

  public XmlElementReader()
  {
    this(4096);
  }

  private XmlElementReader(int initialSize)
  {
    source = null;
    buffer = null;
    readPos = fillCount = 0;
    eof = true;
    bufferSize = initialSize;
    buffer = new char[bufferSize];
    endTagFinder = new XmlParser(buffer, 0, 0);
    eof = true;
  }

  public final void setSource(Utf8Reader reader)
  {
    source = reader;
    readPos = fillCount = 0;
    endTagFinder.reset(buffer, 0, 0);
    eof = false;
  }

  public final boolean isEof()
  {
    return eof;
  }

  /**
   * Fills element with the next unit ending at an end tag; on false it is left as an empty
   * parser.
   */
  public final boolean readElement(XmlParser element)
  {
    element.copyFrom(new XmlParser());
    if (source == null)
    {
      return false;
    }
    do
    {
      int end;
      if ((end = endTagFinder.findEndTag(readPos)) >= 0)
      {
        XmlParser unit = new XmlParser(buffer, readPos, end - readPos);
        // fillCount counts the unread characters from readPos onward. For example, with readPos 0,
        // end 40 and fillCount 100, this leaves 60 characters starting at 40.
        fillCount -= end - readPos;
        readPos = end;
        element.copyFrom(unit);
        return true;
      }
      if (end == -2)
      {
        eof = true;
        return false;
      }
      if (readPos > 0)
      {
        System.arraycopy(buffer, readPos, buffer, 0, fillCount);
        readPos = 0;
      }
      else
      if (fillCount >= bufferSize)
      {
        bufferSize *= 2;
        char larger[] = new char[bufferSize];
        System.arraycopy(buffer, readPos, larger, 0, fillCount);
        buffer = larger;
        readPos = 0;
      }
      int count;
      if ((count = source.read(buffer, readPos + fillCount, bufferSize - fillCount)) <= 0)
      {
        eof = true;
        return false;
      }
      fillCount += count;
      endTagFinder.reset(buffer, readPos, fillCount);
    } while (true);
  }

  private Utf8Reader source;
  private char buffer[];
  private int bufferSize;
  private int readPos;
  private int fillCount;
  private XmlParser endTagFinder;
  boolean eof;
}
