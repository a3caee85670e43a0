/*
 * Callback interface with two events: one with no arguments, and a result that carries an int code
 * and an Object.
 */
package diagnostics;

public interface DiagnosticsListener {

    void onCompressedProfile();

    void onResult(int resultCode, Object data);
}
