/*
 * Pairs a message text with a Timestamp of its own; by default the text is empty and the time is
 * zero.
 */
package bridano;

final class MessageHolder {
    public String text = "";
    public Timestamp time = new Timestamp(0);
    
    public MessageHolder() {}
    
    public MessageHolder(String newText, Timestamp newTime) {
        text = newText;
        time = new Timestamp(newTime.getSeconds());
    }
}
