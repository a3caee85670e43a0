/*
 * Robolectric tests that tap the phone stub's home-screen widget and compare its screen text, one
 * line per entry, against expected layouts. Each test builds its phone through widget(), which
 * sets every center member's point lots and pending value before the widget is placed; stop() runs
 * after each test on that phone.
 */
package waon.app;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.ResourceStore;
import stub.CenterServer;
import stub.Phone;

/** The home-screen widget: a tap shows balance and points, then blanks; the center's notice check. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private Phone widget(String card, int pendingValue) throws Exception {
        phone = new Phone(card, true);
        for (CenterServer.Member member : phone.center.members.values()) {
            // With no lots the center's points total is 0, so its 32110 status reply offers only
            // pendingValue, as dl_enable_point_1.
            member.pointLots.clear();
            member.pendingValue = pendingValue;
        }
        return phone.placeWidget();
    }

    @Test
    public void tapShowsBalanceAndPointsThenBlanks() throws Exception {
        widget("issued", 0).tapWidget("text");
        assertEquals("widget_kara_1_layout\n¥12,345\n\nP350\n", phone.widgetScreen());
        // Blocks until the widget has blanked its values after the tap.
        phone.waitWidgetBlank();
        assertEquals("widget_kanji_zandaka_layout\n\n", phone.widgetScreen());
    }

    @Test
    public void unissuedCardShowsErrorText() throws Exception {
        widget("unissued", 0).tapWidget("image");
        String error = ResourceStore.getDefinition(App.instance, "WGT_IC_ERROR");
        // Both value lines carry the error text padded with ten spaces.
        assertEquals("widget_kara_1_layout\n" + error + "          \n\n" + error + "          \n", phone.widgetScreen());
    }

    @Test
    public void valueToDownloadChoosesNoticeLayout() throws Exception {
        // A pending value of 1000 at the center makes the tap pick the notice layout and set the
        // work-area flag.
        widget("issued", 1000).tapWidget("text");
        assertEquals("widget_hoshi_kara_1_layout", phone.widgetScreen().split("\n")[0]);
        assertEquals("1", ResourceStore.getWorkAreaText(App.instance, "CNT_WAON_NOTICE_FLG"));
    }
}
