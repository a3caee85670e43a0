package app.felica;

/**
 * Plain holder for one feed item: its link, description, title, channel and date.
 */
public final class ActionInfo {
    public String link;
    public String description;
    public String title;
    public String channel;
    public String date;
}
