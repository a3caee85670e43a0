package app.state;

/**
 * State of back navigation: IdleState or InProgressState.
 */
public abstract class BackState {
}
