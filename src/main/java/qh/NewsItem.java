package qh;

/**
 * A news item as the server gives it, with the user's read flag.
 */
public class NewsItem {

    private int id;
    private String title;
    private String text;
    private boolean read;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isRead() {
        return read;
    }
}
