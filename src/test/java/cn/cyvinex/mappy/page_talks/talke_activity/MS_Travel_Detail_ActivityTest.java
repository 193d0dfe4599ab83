/*
 * Opens a travel from the feed's travels tab and checks the route screen: the info sheet's counts,
 * the route markers, posting a comment, liking, and the colour of the route line on the detail map
 * and in the editor's style preview. open() clears a static dialog left over from earlier tests,
 * selects tab 2, taps the travel card and follows to the detail activity. routeColour() takes a
 * map screenshot and samples the pixel midway between two blogs. Posts are seeded through the
 * publish backend, and assertions read its Post objects after the UI actions.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.PublishApi;
import backend.Store;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Travel_Style_Dialog;
import cn.cyvinex.mappy.page_talks.Talks;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Travel_DetailInfo_Dailog;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** A travel card of the feed opens the route map with its info sheet. */
@RunWith(RobolectricTestRunner.class)
public class MS_Travel_Detail_ActivityTest {

    @Test
    public void travelShowsRouteInfoCommentsAndLikes() throws Exception {
        Store.User me = Talks.me("Ann"), bob = Talks.other("Bob");
        PublishApi pub = Talks.publish();
        PublishApi.Post first = pub.createBlog(bob, 30.25, 120.15, "T18 first day");
        // Moves the first blog back two days, 172800000 ms, so the travel spans three calendar
        // days, as the day count expects.
        first.created -= 2 * 24 * 3600 * 1000L;
        PublishApi.Post travel = pub.createTravel(bob, "T18 travel", first, pub.createBlog(bob, 30.24, 120.10, "T18 last day"));
        // A travel screen of an earlier test, never closed, may still hold its info sheet open.
        Field stale = MS_Travel_Detail_Activity.class.getDeclaredField("detailInfo_dailog");
        stale.setAccessible(true);
        stale.set(null, null);
        MainActivity main = Talks.main();
        ((TabLayout) main.findViewById(R.id.ms_talks_sub_tablayout)).getTabAt(2).select();
        Talks.row(Talks.feed(main, 2), "T18 travel").findViewById(R.id.ms_travel_card).performClick();
        Activity detail = Host.follow(main, 5000);
        assertEquals(MS_Travel_Detail_Activity.class, detail.getClass());
        // The info sheet opens on its own after the screen loads, so its appearance is polled.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MS_Travel_DetailInfo_Dailog, 10000));
        Dialog info = ShadowDialog.getLatestDialog();
        // Two blogs give two locations; the two-day shift gives three days.
        assertEquals("2", text(info, R.id.ms_travel_detail_dailog_location_number_text));
        assertEquals("3", text(info, R.id.ms_travel_detail_dailog_day_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One marker per blog on the detail map.
        assertEquals(2, ((MapView) detail.findViewById(R.id.ms_travel_detail_map)).getMap().getMapScreenMarkers().size());

        ExpandableListView comments = info.findViewById(R.id.ms_travel_detail_dailog_comment);
        // Waits for the comment adapter so that the new comment lands in a bound list.
        assertTrue(Host.waitFor(() -> comments.getExpandableListAdapter() != null, 10000));
        info.findViewById(R.id.ms_action_commend_btn).performClick();
        // The comment button opens another dialog, which is now the latest one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.dialog_comment_et)).setText("Great route");
        sheet.findViewById(R.id.dialog_comment_bt).performClick();
        assertTrue(Host.waitFor(() -> Talks.text(comments, "Great route") != null, 10000));
        // The comment is also stored on the backend's travel, as its first entry.
        assertEquals("Great route", travel.comments.get(0).content);

        detail.findViewById(R.id.ms_travel_detail_like_btn).performClick();
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_travel_detail_like_number).equals("1"), 10000));
        // The recorded liker is the signed-in user's identifier.
        assertEquals(me.identifier, travel.likers.get(0));
    }

    @Test
    public void routeWithLeadingZeroColourIsDrawnInThatColour() throws Exception {
        Talks.me("Ann");
        Store.User bob = Talks.other("Bob");
        PublishApi pub = Talks.publish();
        PublishApi.Post first = pub.createBlog(bob, 30.25, 120.15, "T20 first day"), last = pub.createBlog(bob, 30.24, 120.10, "T20 last day");
        // A colour whose top bytes are zero, 0x00008b; the line is expected to be drawn as
        // 0xff00008b, the same blue fully opaque.
        pub.createTravel(bob, "T20 travel", first, last).color = 0x00008b;
        Activity detail = open("T20 travel");
        // The title is polled first so the travel's data has loaded before the map is sampled.
        assertTrue(Host.waitFor(() -> text(detail, R.id.ms_title_bar_title_text).equals("T20 travel"), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0xff00008b, routeColour(((MapView) detail.findViewById(R.id.ms_travel_detail_map)).getMap(), first, last));
    }

    @Test
    public void editorStylePreviewDrawsLeadingZeroRouteColour() throws Exception {
        // The travel belongs to the signed-in user, which the test relies on for the edit button
        // to show.
        Store.User me = Talks.me("Ann");
        PublishApi pub = Talks.publish();
        PublishApi.Post first = pub.createBlog(me, 30.25, 120.15, "T21 first day"), last = pub.createBlog(me, 30.24, 120.10, "T21 last day");
        pub.createTravel(me, "T21 travel", first, last).color = 0x0000ff;
        Activity detail = open("T21 travel");
        assertTrue(Host.waitFor(() -> detail.findViewById(R.id.ms_title_bar_commit_img_btn).getVisibility() == View.VISIBLE, 10000));
        detail.findViewById(R.id.ms_title_bar_commit_img_btn).performClick();
        Activity edit = Host.follow(detail, 5000);
        edit.findViewById(R.id.ms_travel_creator_style_layout).performClick();
        Dialog style = ShadowDialog.getLatestDialog();
        assertTrue(style instanceof MS_Travel_Style_Dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The preview map is taken as the first child of the style view.
        MapView preview = (MapView) ((ViewGroup) style.findViewById(R.id.map_styles_view)).getChildAt(0);
        // The stored 0x0000ff is expected to be drawn fully opaque, as 0xff0000ff.
        assertEquals(0xff0000ff, routeColour(preview.getMap(), first, last));
    }

    /** Opens the travel's card from the feed's travels tab. */
    private static Activity open(String title) throws Exception {
        // A travel screen of an earlier test, never closed, may still hold its info sheet open.
        Field stale = MS_Travel_Detail_Activity.class.getDeclaredField("detailInfo_dailog");
        stale.setAccessible(true);
        stale.set(null, null);
        MainActivity main = Talks.main();
        ((TabLayout) main.findViewById(R.id.ms_talks_sub_tablayout)).getTabAt(2).select();
        Talks.row(Talks.feed(main, 2), title).findViewById(R.id.ms_travel_card).performClick();
        Activity detail = Host.follow(main, 5000);
        assertEquals(MS_Travel_Detail_Activity.class, detail.getClass());
        return detail;
    }

    /** The colour the map draws halfway between the two blogs, where only the route line lies. */
    private static int routeColour(AMap map, PublishApi.Post from, PublishApi.Post to) {
        // A holder the callback can write into, since the listener cannot assign a local.
        Bitmap[] shot = new Bitmap[1];
        map.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                shot[0] = bitmap;
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
            }
        });
        // Idling the main looper delivers the screenshot callback; without it shot[0] would still
        // be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Both blogs are projected with the same map, so the midpoint is in that map's screen
        // pixels.
        Point a = map.getProjection().toScreenLocation(new LatLng(from.lat, from.lon));
        Point b = map.getProjection().toScreenLocation(new LatLng(to.lat, to.lon));
        // Integer division floors the midpoint: points at x 100 and x 205 give x 152.
        return shot[0].getPixel((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /**
     * The same lookup as the Activity overload below, for views inside a dialog.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
