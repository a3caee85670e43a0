package app.navigation;

/**
 * Back input with no behaviour of its own; it uses the inherited handleBack and the empty
 * onEnabledChanged.
 */
public final class SimpleBackInput extends BackInputHandler {
}
