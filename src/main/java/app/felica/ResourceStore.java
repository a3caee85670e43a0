/*
 * Reads and rewrites the app's resource files in private storage, numbered 0 to 7 through
 * fileNameOf. File 0 holds key=value definitions, which are parsed once into definitionCache.
 * Image files hold entries whose offsets indexImages records in imageOffsets for loadImage. File 7
 * is a work area of fixed-width slots listed in workAreaOffsets. writeFile clears all three caches
 * so the next read reparses from disk, and indexImages must have run for a file before its images
 * can be loaded. I/O failures go through showErrorAndWait, which blocks the calling thread while
 * an error UI task runs.
 */
package app.felica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

import app.autocharge.InterruptedFlowException;
import app.autocharge.UiTask;
import waon.app.App;

public abstract class ResourceStore {
    public static final String permitsPath = androidx.lifecycle.AppHelpers.concat(new StringBuilder("MFCPermits"), File.separator,
            "permitslist.txt");
    /**
     * Matches the version line at the start of file 0 with exactly five digits, the same shape
     * that resetDefinitionVersion writes.
     */
    public static final Pattern versionPattern = Pattern.compile("DEFINITION_AREA_VERSION=(\\d{5})");
    /**
     * Maps each work-area id to a Pair of byte offset and byte length within file 7.
     */
    public static final HashMap workAreaOffsets = new HashMap();
    /**
     * dataLock guards definitionCache and rewrites of file 0; workAreaLock guards reads and writes
     * of file 7 slots.
     */
    public static final Object dataLock = new Object();
    public static final Object workAreaLock = new Object();
    /**
     * Maps an image id to {data offset, data size}; only indexImages fills it.
     */
    public static final Hashtable imageOffsets;
    public static final java.util.HashMap definitionCache;
    public static final java.util.HashMap bitmapCache;
    public static final java.util.HashMap textCache;

    static {
        // The slots are contiguous: 0+9=9, 9+1=10, 10+1=11 and 11+14=25, so the area spans 39
        // bytes.
        workAreaOffsets.put("KISHUHEN_ONETIMEPWD", new Pair(0, 9));
        workAreaOffsets.put("CONNECT_CONFIRM_SETTING", new Pair(9, 1));
        workAreaOffsets.put("CNT_WAON_NOTICE_FLG", new Pair(10, 1));
        workAreaOffsets.put("CNT_ACCSESS_SUCCESS_DATE", new Pair(11, 14));
        workAreaOffsets.put("CNT_ACCSESS_FAIL_DATE", new Pair(25, 14));
        imageOffsets = new Hashtable();
        definitionCache = new HashMap();
        bitmapCache = new HashMap();
        textCache = new HashMap();
    }

    public static byte[] loadImage(final Context context, final String imageId) {
        // The fourth character of the id selects the image file. A character not listed leaves
        // fileNo at -1, and readFileRange then fails in fileNameOf with IllegalArgumentException.
        final char kind = imageId.charAt(3);
        int fileNo = -1;
        switch (kind) {
            case 69: {
                fileNo = 6;
                break;
            }
            case 84: {
                fileNo = 5;
                break;
            }
            case 83: {
                fileNo = 4;
                break;
            }
            case 67: {
                fileNo = 3;
                break;
            }
            case 77: {
                fileNo = 2;
                break;
            }
            case 66: {
                fileNo = 1;
                break;
            }
        }
        // An id that was never indexed throws before any file is read.
        final int[] offsets = (int[]) ResourceStore.imageOffsets.get(imageId);
        if (offsets == null) {
            throw new IllegalArgumentException("Invalid ImageID imageID=" + imageId);
        }
        return readFileRange(context, fileNo, offsets[0], offsets[1]);
    }

    public static byte[] readAsset(final Context context, final String path) {
        byte[] data = null;
        try {
            final InputStream open = context.getAssets().open(path);
            // The buffer is sized from available() and filled with a single read. On IOException
            // the error UI is shown and null is returned.
            data = new byte[open.available()];
            open.read(data);
            open.close();
            return data;
        } catch (IOException ex) {
            showErrorAndWait(context);
            return data;
        }
    }

    public static byte[] readFileRange(final Context context, final int fileNo, final int offset, final int length) {
        // On failure the zero-filled buffer is still returned after the error UI, so callers
        // always receive length bytes.
        final byte[] data = new byte[length];
        try {
            final FileInputStream openFileInput = context.openFileInput(fileNameOf(fileNo));
            openFileInput.skip(offset);
            openFileInput.read(data);
            openFileInput.close();
        } catch (IOException ex) {
            showErrorAndWait(context);
        }
        return data;
    }

    public static String fileNameOf(final int fileNo) {
        // Valid numbers are 0 to 7. File 0 is the definition file and file 7 is the work area
        // file.
        final String[] names = {"KXFZ01.dat", "KXFB01.img", "KXFM01.img", "KXFC01.img", "KXFS01.img", "KXFT01.img", "KXFE01.img", "KXFZ02.dat"};
        if (fileNo >= 8 || fileNo < 0) {
            throw new IllegalArgumentException("Invalid fileNo=" + fileNo);
        }
        return names[fileNo];
    }

    // Header holds the entry count at bytes 5..7; each entry is a 20-byte id, an 8-byte size and the data.
    public static boolean isValidAreaFile(final byte[] data) {
        // Example: a header count of 2 with entries of size 10 and 4 needs exactly 8 + (28+10) +
        // (28+4) = 78 bytes. A non-positive size, an entry running past the end, a parse error or
        // an out-of-range copy all return false.
        try {
            final byte[] countBytes = new byte[3];
            System.arraycopy(data, 5, countBytes, 0, 3);
            final int expectedCount = Integer.parseInt(new String(countBytes).trim());
            int count = 0;
            int offset = 8;
            while (offset < data.length) {
                final byte[] sizeBytes = new byte[8];
                System.arraycopy(data, offset + 20, sizeBytes, 0, 8);
                final int size = Integer.parseInt(new String(sizeBytes).trim());
                if (size <= 0) {
                    return false;
                }
                final int next = offset + 28 + size;
                if (next > data.length) {
                    return false;
                }
                ++count;
                offset = next;
            }
            return count == expectedCount;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static Bitmap loadBitmap(final android.content.Context context, final String imageId) {
        // A cached bitmap is reused unless it has been recycled; only ids starting with KDFB are
        // ever cached.
        if (ResourceStore.bitmapCache.containsKey(imageId) && !((Bitmap) ResourceStore.bitmapCache.get(imageId)).isRecycled()) {
            return (Bitmap) ResourceStore.bitmapCache.get(imageId);
        }

        final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Eight-character ids decode at ARGB_8888 with the device density as the source density;
        // all other ids use the default options.
        if (imageId != null && imageId.length() == 8) {
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapFactoryOptions.inDensity = displayMetrics.densityDpi;
        }
        final byte[] image = loadImage(context, imageId);
        final Bitmap decodeByteArray = BitmapFactory.decodeByteArray(image, 0, image.length, bitmapFactoryOptions);
        // The density is forced to 240 whatever the decode options were.
        decodeByteArray.setDensity(240);
        if (imageId.startsWith("KDFB")) {
            ResourceStore.bitmapCache.put(imageId, decodeByteArray);
        }
        return decodeByteArray;
    }

    public static String getString(final Context context, final String key) {
        return getDefinition(context, key);
    }

    public static String getDefinition(final Context context, final String key) {
        String value;
        synchronized (ResourceStore.dataLock) {
            // Parsing happens lazily on the first lookup, and again on the first lookup after any
            // writeFile has cleared the cache.
            if (ResourceStore.definitionCache.isEmpty()) {
                final String[] lines = WaonTransaction.decodeShiftJis(readFileRange(context, 0, 0, getFileLength(context, 0))).split("\n");
                for (int i = 0; i < lines.length; ++i) {
                    // The value is everything after the first '=', so "A=x=y" maps A to "x=y", and
                    // a literal backslash-n becomes a newline. A line such as "B=" splits into one
                    // part, so B maps to "".
                    final String[] split = lines[i].split("=");
                    if (split.length > 1) {
                        ResourceStore.definitionCache.put(split[0], lines[i].substring(split[0].length() + 1).trim().replace("\\n", "\n"));
                    } else {
                        ResourceStore.definitionCache.put(split[0], "");
                    }
                }
            }
            // An unknown key yields "", never null.
            value = ResourceStore.definitionCache.containsKey(key) ? (String) ResourceStore.definitionCache.get(key) : "";
        }
        return value;
    }

    public static int getFileLength(final Context context, final int fileNo) {
        // A missing file gives 0, because File.length returns 0 for it.
        return (int) context.getFileStreamPath(fileNameOf(fileNo)).length();
    }

    public static String[] loadPermitList(final Context context) {
        // The list asset names one permit asset per line. Each named asset is read, trimmed and
        // stored in the result in the same order.
        final String[] names = new String(readAsset(context, permitsPath)).split("\n");
        final String[] permits = new String[names.length];
        for (int i = 0; i < names.length; ++i) {
            final String path = "MFCPermits" + File.separator + names[i].trim();
            permits[i] = new String(readAsset(context, path)).trim();
        }
        return permits;
    }

    public static String[] getDefinitionList(final String key) {
        final String definition = getDefinition(App.instance, key);
        String[] split;
        if (definition == null) {
            split = new String[0];
        } else {
            // An empty definition splits into a single empty string, not an empty array.
            split = definition.split(",");
        }
        return split;
    }

    public static int getInt(final android.content.Context context, final String key) {
        return getDefinitionInt(context, key);
    }

    public static int getDefinitionInt(final android.content.Context context, final String key) {
        // A missing key yields "", so parsing throws NumberFormatException.
        return Integer.parseInt(getDefinition(context, key));
    }

    public static String getMessage(final String key) {
        return getLabel(key);
    }

    public static String getLabel(final String key) {
        final String definition = getDefinition(App.instance, key);
        final StringBuilder sb = new StringBuilder();
        sb.append(definition);
        sb.append("(");
        // Appends the key from its fifth character on, in parentheses. Key KDFM00 gives the
        // definition followed by "(00)"; a key shorter than four characters throws.
        sb.append(key.substring(4));
        sb.append(")");
        return sb.toString();
    }

    public static String getShiftJisText(final android.content.Context context, final String imageId) {
        if (ResourceStore.textCache.containsKey(imageId)) {
            return (String) ResourceStore.textCache.get(imageId);
        }
        String text = "";
        try {
            // The image bytes are decoded as MS932 and cached per id until the next writeFile.
            text = new String(loadImage(context, imageId), "MS932");
            ResourceStore.textCache.put(imageId, text);
            return text;
        } catch (UnsupportedEncodingException ex) {
            showErrorAndWait(context);
            return text;
        }
    }

    public static String getAreaVersion(final android.content.Context context, final int fileNo) {
        String decodeShiftJis;
        // File 0 keeps its version as a definition value; the other files keep it in their first
        // five bytes.
        if (fileNo == 0) {
            decodeShiftJis = getDefinition(App.instance, "DEFINITION_AREA_VERSION");
        } else {
            decodeShiftJis = WaonTransaction.decodeShiftJis(readFileRange(context, fileNo, 0, 5));
        }
        return decodeShiftJis;
    }

    public static String getWorkAreaText(final android.content.Context context, final String id) {
        String decodeShiftJis;
        synchronized (ResourceStore.workAreaLock) {
            // An unknown id throws; otherwise exactly that slot's bytes are read and decoded.
            final Pair pair = (Pair) ResourceStore.workAreaOffsets.get(id);
            if (pair == null) {
                throw new IllegalArgumentException("Invalid WorkAreaID id=" + id);
            }
            decodeShiftJis = WaonTransaction.decodeShiftJis(readFileRange(context, 7, (Integer) pair.first, (Integer) pair.second));
        }
        return decodeShiftJis;
    }

    public static boolean hasResource(final String imageId) {
        return hasImage(imageId);
    }

    public static boolean hasImage(final String imageId) {
        boolean found = false;
        if (ResourceStore.imageOffsets.get(imageId) != null) {
            found = true;
        }
        return found;
    }

    public static void resetFile(final Context context, final int fileNo) {
        // Restores the bundled asset, stamps "30000" over the five-byte version field, and then
        // rebuilds the image index for that file. Each of the two writes clears the caches.
        final byte[] asset = readAsset(context, fileNameOf(fileNo));
        writeFile(context, fileNo, asset);
        final byte[] bytes = "30000".getBytes();
        final byte[] fileRange = readFileRange(context, fileNo, 0, getFileLength(context, fileNo));
        System.arraycopy(bytes, 0, fileRange, 0, 5);
        writeFile(context, fileNo, fileRange);
        // The stored offsets must be rebuilt because the file content has just been replaced.
        indexImages(context, fileNo);
    }

    public static void resetDefinitionVersion(final Context context) {
        synchronized (ResourceStore.dataLock) {
            final byte[] asset = readAsset(context, fileNameOf(0));
            writeFile(context, 0, asset);
            final byte[] bytes = "DEFINITION_AREA_VERSION=30000".getBytes();
            final byte[] fileRange = readFileRange(context, 0, 0, getFileLength(context, 0));
            // Overwrites exactly the 29 bytes of the stamped line, so the asset must already begin
            // with a version line of that length for the rest of the file to stay intact.
            System.arraycopy(bytes, 0, fileRange, 0, 29);
            writeFile(context, 0, fileRange);
        }
    }

    public static void saveDefinition(final Context context, final String definition) {
        synchronized (ResourceStore.dataLock) {
            // Semicolons separate entries in the incoming string and become line breaks in file 0.
            final String replace = definition.replace(';', '\n');
            byte[] bytes;
            try {
                bytes = replace.getBytes("MS932");
            } catch (UnsupportedEncodingException ex) {
                bytes = replace.getBytes();
            }
            writeFile(context, 0, bytes);
            // writeFile has just cleared definitionCache, so this lookup reparses the new file.
            InputValidator.kind = getDefinition(App.instance, "EMM_FILE_TYPE");
        }
    }

    public static void writeWorkArea(final Context context, final String id, final String value) {
        synchronized (ResourceStore.workAreaLock) {
            final Pair pair = (Pair) ResourceStore.workAreaOffsets.get(id);
            // A value whose length differs from the slot width is ignored silently. For example,
            // CONNECT_CONFIRM_SETTING accepts only one character, written at byte 9.
            if (pair != null && value != null && value.length() == (int) pair.second) {
                final byte[] bytes = value.getBytes();
                final int offset = (int) pair.first;
                final int length = (int) pair.second;
                // Reads the whole file, patches the slot and writes the file back, all while
                // holding workAreaLock.
                final byte[] fileRange = readFileRange(context, 7, 0, getFileLength(context, 7));
                System.arraycopy(bytes, 0, fileRange, offset, length);
                writeFile(context, 7, fileRange);
            }
        }
    }

    public static void moveFile(final android.content.Context context, final String from, final String to) {
        final File streamPath = context.getFileStreamPath(from);
        final File file = new File(context.getFilesDir(), to);
        // If the source does not exist, nothing changes. Otherwise any existing target is deleted
        // before the rename.
        if (streamPath.exists()) {
            if (file.exists()) {
                file.delete();
            }
            streamPath.renameTo(file);
        }
    }

    /**
     * The new content is written under an "incomplete" name and then renamed over the old file, so
     * a failed write leaves the old file whole; caches are cleared even when writing fails.
     */
    public static void writeFile(final android.content.Context context, final int fileNo, final byte[] buffer) {
        try {
            final String fileName = fileNameOf(fileNo);
            final String tempName = "incomplete" + fileName;
            final java.io.FileOutputStream openFileOutput = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            openFileOutput.write(buffer);
            openFileOutput.close();
            moveFile(context, tempName, fileName);
        } catch (IOException ex) {
            showErrorAndWait(context);
        }
        ResourceStore.bitmapCache.clear();
        ResourceStore.textCache.clear();
        ResourceStore.definitionCache.clear();
    }

    public static void indexImages(final Context context, final int fileNo) {
        // Entries start after the 8-byte header. Each entry is a 20-byte id, an 8-byte decimal
        // size, then the data.
        final int fileLength = getFileLength(context, fileNo);
        int size;
        for (int offset = 8; offset < fileLength; offset += size) {
            final byte[] idBytes = readFileRange(context, fileNo, offset, 20);
            final String imageId = new String(idBytes).trim();
            final byte[] sizeBytes = readFileRange(context, fileNo, 20 + offset, 8);
            // A non-numeric size throws NumberFormatException, leaving the entries indexed so far
            // in place.
            size = Integer.parseInt(new String(sizeBytes).trim());
            // Stores the data offset, which lies past the 28-byte entry header; the first entry's
            // data begins at 8+28 = 36. The loop step then adds size to reach the next entry.
            offset = 28 + offset;
            ResourceStore.imageOffsets.put(imageId, new int[] {
                    offset,
                    size
            });
        }
    }

    public static void handleAssetError(final Context context) {
        showErrorAndWait(context);
    }

    public static void showErrorAndWait(final Context context) {
        // Each call uses a new lock. The caller blocks in wait() until that lock is notified,
        // which is left to the UiTask it is handed to. The context must be an Activity or the cast
        // throws, and an interruption becomes InterruptedFlowException.
        final Object lock = new Object();
        synchronized (lock) {
            ((Activity) context).runOnUiThread(new UiTask(context, lock, 4, false));
            try {
                lock.wait();
            } catch (InterruptedException ex) {
                throw new InterruptedFlowException();
            }
        }
    }
}
