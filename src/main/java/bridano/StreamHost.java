package bridano;

/**
 * A SOCKS5 stream host (jid, host, port, zeroconf), with every field starting empty.
 */
final class StreamHost
{
  public String jid = "";

  public String host = "";

  /**
   * Kept as text, the form Socks5Connection.connect takes.
   */
  public String port = "";

  public String zeroconf = "";

}
