package app.felica;

/**
 * Plain holder for an action's code, image, message, title and link.
 */
public final class ActionInfo {
    public String code;
    public String imageId;
    public String message;
    public String title;
    public String url;
}
