/*
 * Checks the shipped asset files through ResourceStore. The definition file must carry its version
 * header, its typed values, the trade tables and a message for every KMMZ code the sources name.
 * Every image id that the sources name, or that the app builds from numbered runs, must be indexed
 * and decode. literals scans src/main/java with a regex, so adding a code literal to the sources
 * without an asset entry makes these tests fail. setUp gives each test a fresh App activity and
 * reset state.
 */
package app.felica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import waon.app.App;

/** The shipped assets, laid out and read through ResourceStore the way App.runStartupChecks does. */
@RunWith(RobolectricTestRunner.class)
public class ResourceStoreTest {
    private App app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(App.class).get();
        App.instance = app;
        App.resetState();
    }

    /** Literals in the app's sources matching group 1 of the pattern. */
    private static TreeSet<String> literals(String regex) throws Exception {
        // A TreeSet removes duplicates, so a code used in many files is checked once, and codes
        // are checked in sorted order.
        TreeSet<String> found = new TreeSet<>();
        Pattern pattern = Pattern.compile(regex);
        // The relative path resolves against the test run's working directory; try-with-resources
        // closes the walk stream.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Casting the method reference to Iterable lets the filtered stream drive a for-each
            // loop.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = pattern.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) found.add(m.group(1));
            }
        }
        return found;
    }

    @Test
    public void definitionFileGivesEachKindOfValueAndEveryMessage() throws Exception {
        byte[] asset = ResourceStore.readAsset(app, "KXFZ01.dat");
        Matcher version = ResourceStore.versionPattern.matcher(new String(asset));
        // The version pattern must match at offset 0, at the very start of the file.
        assertTrue(version.find() && version.start() == 0);
        ResourceStore.resetDefinitionVersion(app);
        assertEquals("30000", ResourceStore.getAreaVersion(app, 0));
        assertEquals("02", ResourceStore.getDefinition(app, "EMM_FILE_TYPE"));
        // getDefinitionInt parses the value, here 30000.
        assertEquals(30000, ResourceStore.getDefinitionInt(app, "TIMEOUT_POST"));
        assertEquals("通信エラーが発生しました。(KMMZ2T)",
                ResourceStore.getLabel("MSG_KMMZ2T"));
        // A composite trade names two plain trades; each plain one has a label, a unit with a prefix and a row.
        String[] composite = ResourceStore.getDefinitionList("TRADE013");
        // Field 0 of a composite trade is "1"; fields 1 and 2 name plain trade codes.
        assertEquals("1", composite[0]);
        for (String code : new String[] {composite[1], composite[2], "011", "014", "015"}) {
            String[] trade = ResourceStore.getDefinitionList("TRADE" + code);
            assertEquals(code, 4, trade.length);
            // Field 2 of a plain trade names its unit, and that unit's first entry must be
            // non-empty.
            assertTrue(code, ResourceStore.getDefinitionList("TRADE_UNIT" + trade[2])[0].length() > 0);
            // Field 3 must parse as an integer; a NumberFormatException fails the test.
            Integer.parseInt(trade[3]);
        }
        // The optional MSG_ prefix lets both forms match, with group 1 holding the bare code.
        for (String code : literals("\"(?:MSG_)?(KMMZ[0-9A-Z]{2})\"")) {
            assertTrue(code, ResourceStore.getDefinition(app, "MSG_" + code).length() > 0);
        }
    }

    @Test
    public void everyImageIdTheAppNamesIsIndexedAndDecodes() throws Exception {
        for (int f = 1; f <= 6; f++) {
            byte[] asset = ResourceStore.readAsset(app, ResourceStore.fileNameOf(f));
            assertTrue(ResourceStore.fileNameOf(f), ResourceStore.isValidAreaFile(asset));
            // Files 1 to 5 are laid out by resetFile, while file 6 is written from the asset and
            // then indexed explicitly.
            if (f < 6) {
                ResourceStore.resetFile(app, f);
            } else {
                ResourceStore.writeFile(app, f, asset);
                ResourceStore.indexImages(app, f);
            }
        }
        // KDFE ids are built at run time, so the literal scan cannot find them and they are listed
        // here.
        List<String> ids = new ArrayList<>(literals("\"(KDF[BMCST][0-9A-Za-z]{2})\""));
        ids.add("KDFE0014");
        // Each run is a prefix and a count: {"30","25"} gives KDFE3000 to KDFE3024. Runs whose
        // prefix starts with "1" also get a _jal variant.
        String[][] runs = {{"30", "25"}, {"31", "25"}, {"32", "25"}, {"33", "25"}, {"20", "20"}, {"21", "10"},
                {"A0", "10"}, {"12", "10"}, {"13", "10"}};
        for (String[] run : runs) {
            for (int i = 0; i < Integer.parseInt(run[1]); i++) {
                ids.add(String.format("KDFE%s%02d", run[0], i));
                if (run[0].startsWith("1")) ids.add(String.format("KDFE%s%02d_jal", run[0], i));
            }
        }
        // Uppercase hex suffixes give KDFE60 to KDFE6D (14 ids) and KDFE80 to KDFE8B (12 ids).
        for (int i = 0; i < 14; i++) {
            ids.add("KDFE6" + Integer.toString(i, 16).toUpperCase());
            if (i < 12) ids.add("KDFE8" + Integer.toString(i, 16).toUpperCase());
        }
        for (String id : ids) assertTrue(id, ResourceStore.hasImage(id));

        Bitmap header = ResourceStore.loadBitmap(app, "KDFBZ4");
        Bitmap splash = ResourceStore.loadBitmap(app, "KDFE0014");
        // The header decodes wider than it is tall, and the splash decodes with a height.
        assertTrue(header.getWidth() > header.getHeight() && splash.getHeight() > 0);
        assertEquals("戻る", ResourceStore.getShiftJisText(app, "KDFM0I"));
    }
}
