/*
 * Diagnostics listener whose callbacks log profile-installer outcomes under the ProfileInstaller
 * tag, with behavior chosen by mode. Mode 2 ignores both callbacks. Every other mode logs
 * compressed-profile events and result codes, sending codes 6 to 8 to error level and all other
 * codes to debug level. Mode 0 also makes toString return "<NULL>". The array constructor fixes
 * mode at 1 after storing nothing but passing its argument to NullChecks.checkParameter.
 */
package app.profileinstaller;

import android.util.Log;

import androidx.annotation.NonNull;

import diagnostics.DiagnosticsListener;

import init.InitializerEntry;

import util.NullChecks;

public final class ProfileInstallerTask implements DiagnosticsListener {

    /**
     * 0 and 1 both log, 2 silences the callbacks and only 0 changes toString; any other value
     * behaves like 1.
     */
    public final int mode;

    public ProfileInstallerTask(int mode) {
        this.mode = mode;
    }

    private final void reset() {
    }

    private final void handleResult(final int resultCode, final Object data) {
    }

    @Override
    public void onCompressedProfile() {
        switch (mode) {
            case 2:
                return;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
        }
    }

    @Override
    public void onResult(final int resultCode, final Object data) {
        switch (mode) {
            case 2:
                return;
            default:
                // Codes 6, 7 and 8 log at error level with data cast to Throwable, so data must be
                // a Throwable or null here or the cast throws ClassCastException.
                switch (resultCode) {
                    case 6:
                    case 7:
                    case 8:
                        Log.e("ProfileInstaller", switch (resultCode) {
                            case 1 -> "RESULT_INSTALL_SUCCESS";
                            case 2 -> "RESULT_ALREADY_INSTALLED";
                            case 3 -> "RESULT_UNSUPPORTED_ART_VERSION";
                            case 4 -> "RESULT_NOT_WRITABLE";
                            case 5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            case 6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            case 7 -> "RESULT_IO_EXCEPTION";
                            case 8 -> "RESULT_PARSE_EXCEPTION";
                            case 10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            case 11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            default -> "";
                        }, (Throwable) data);

                        return;
                    // Every other code, known or not, logs at debug level; a code with no name,
                    // such as 0 or 9, logs an empty message.
                    default:
                        Log.d("ProfileInstaller", switch (resultCode) {
                            case 1 -> "RESULT_INSTALL_SUCCESS";
                            case 2 -> "RESULT_ALREADY_INSTALLED";
                            case 3 -> "RESULT_UNSUPPORTED_ART_VERSION";
                            case 4 -> "RESULT_NOT_WRITABLE";
                            case 5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            case 6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            case 7 -> "RESULT_IO_EXCEPTION";
                            case 8 -> "RESULT_PARSE_EXCEPTION";
                            case 10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            case 11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            default -> "";
                        });
                }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // For example, new ProfileInstallerTask(0).toString() gives "<NULL>", while mode 1 gives
        // Object's class-name-and-hash form.
        switch (mode) {
            case 0:
                return "<NULL>";
            default:
                return super.toString();
        }
    }

    /**
     * @param initializers 初期化子一覧
     */
    public ProfileInstallerTask(InitializerEntry[] initializers) {
        // The initializer array is only checked, never kept, so this constructor always yields a
        // logging task in mode 1.
        mode = 1;
        NullChecks.checkParameter(initializers, "initializers");
    }
}
