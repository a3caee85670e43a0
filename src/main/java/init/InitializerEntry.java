/*
 * Empty final class with no fields, methods or behavior.
 */
package init;

public final class InitializerEntry {
}
