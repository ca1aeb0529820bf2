package orders;

/**
 * A message of an order's chat with its driver, as the server sends it.
 */
public class ChatMessage {

    /** "client" or "driver". */
    private String author;
    private String text;
    /** Epoch milliseconds on the server's clock. */
    private long time;

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}
