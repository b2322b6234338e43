package bridano;

final class LineReader
{

  public LineReader()
  {
    // Starts with 4096 chars; the buffer doubles when one unit does not fit.
    this(4096);
  }

  private LineReader(int i)
  {
    source = null;
    buffer = null;
    readPos = fillCount = 0;
    eof = true;
    bufferSize = i;
    buffer = new char[bufferSize];
    lineScanner = new XmlParser(buffer, 0, 0);
    eof = true;
  }

  public final void setSource(Utf8Reader utf8reader)
  {
    source = utf8reader;
    readPos = fillCount = 0;
    lineScanner.reset(buffer, 0, 0);
    eof = false;
  }

  public final boolean isEof()
  {
    return eof;
  }

  /**
   * Fills xmlparser with the next unit ending at an end tag; on false it is left as an empty
   * parser.
   */
  public final boolean readLine(XmlParser xmlparser)
  {
    xmlparser.copyFrom(new XmlParser());
    if (source == null)
    {
      return false;
    }
    do
    {
      int i;
      if ((i = lineScanner.findEndTag(readPos)) >= 0)
      {
        XmlParser xmlparser1 = new XmlParser(buffer, readPos, i - readPos);
        // fillCount counts the unconsumed chars from readPos on, so it drops by the length taken.
        fillCount -= i - readPos;
        readPos = i;
        xmlparser.copyFrom(xmlparser1);
        return true;
      }
      // -2 from findEndTag ends the stream without reading more.
      if (i == -2)
      {
        eof = true;
        return false;
      }
      // Shifting the leftover to the front makes room; the buffer grows only when a single unit
      // already fills it.
      if (readPos > 0)
      {
        System.arraycopy(buffer, readPos, buffer, 0, fillCount);
        readPos = 0;
      }
      else
      if (fillCount >= bufferSize)
      {
        bufferSize *= 2;
        char ac[] = new char[bufferSize];
        System.arraycopy(buffer, readPos, ac, 0, fillCount);
        buffer = ac;
        readPos = 0;
      }
      int j;
      // A read of 0 or fewer chars is taken as end of input, and any partial unit is dropped.
      if ((j = source.read(buffer, readPos + fillCount, bufferSize - fillCount)) <= 0)
      {
        eof = true;
        return false;
      }
      fillCount += j;
      lineScanner.reset(buffer, readPos, fillCount);
    } while (true);
  }

  private Utf8Reader source;
  private char buffer[];
  private int bufferSize;
  private int readPos;
  private int fillCount;
  private XmlParser lineScanner;
  boolean eof;
}
