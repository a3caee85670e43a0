/*
 * Unchecked marker exception that, in BackgroundTask mode 0, triggers a card release and a retry.
 */
package app.autocharge;

public final class RetrySignalException extends RuntimeException {
}
