package bridano;

/**
 * A resource's presence (jid, status, text, priority, time seen, voice); both strings start empty instead of null.
 */
final class ResourcePresence
{

    public ResourcePresence()
    {
        jid = "";
        statusText = "";
    }

    /**
     * The int fields start at 0 and voice at false.
     */
    int status;
    public String jid;
    public String statusText;
    public int priority;
    public int time;
    boolean voice;
}
