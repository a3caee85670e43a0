package app.autocharge;

/**
 * Unchecked, so a wait interrupted on the worker thread can leave the whole screen flow without
 * declarations; BackgroundTask ends the worker when it arrives.
 */
public final class InterruptedFlowException extends RuntimeException {
}
