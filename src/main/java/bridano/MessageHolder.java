package bridano;

final class MessageHolder {
    public String text = "";
    public Timestamp buffer = new Timestamp(0);
    
    public MessageHolder() {}
    
    public MessageHolder(String newText, Timestamp newBuffer) {
        text = newText;
        // A new Timestamp is made so that later changes to the caller's object do not reach this
        // message.
        buffer = new Timestamp(newBuffer.getSeconds());
    }
}
