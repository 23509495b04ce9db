/*
 * Tests, under Robolectric, three rules the screens rely on: how milliseconds become a time label,
 * how a track's details become the share text, and how AspectRatioImageView measures itself. The
 * share tests start a screen as the launcher would and overwrite one row's AudioItem fields. They
 * then fire that row's context action and read EXTRA_TEXT from the activity that was started. The
 * size tests build the view around a 2:1 drawable under a 400 x 300 ancestor, measure it with
 * given specs and compare the result as "WxH".
 */
package com.sydetro.billyraycyrus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.fakes.RoboMenuItem;

/** The rules the screens' jobs rest on: times, the share text and AspectRatioImageView's size. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    @Test
    public void timeFormatterWritesMinutesThenHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms is shown as 0:59, so seconds are cut off, not rounded.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // Exactly 3600000 ms (one hour) is where the format gains an hours field.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 = 36000000 (10 h) + 125000 (2 min 5 s), so the result is 10:02:05.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }

    @Test
    public void songsShareTextAddsArtistAlbumAndYear() {
        AndromoActivity a = open(Audio513361.class);
        String t = "Morning Drift";
        // With no artist, an empty album and no year there is nothing to put in brackets; composer
        // is ignored on this screen.
        assertEquals("Listening to Morning Drift", share(a, 0, t, null, "", null, "Cole"));
        // Songs lists artist, album and year in that order, and leaves out any field that is null
        // or empty, as the next three lines show.
        assertEquals("Listening to Morning Drift (Ann, Blue, 1999)", share(a, 0, t, "Ann", "Blue", "1999", null));
        assertEquals("Listening to Morning Drift (Ann, 1999)", share(a, 0, t, "Ann", "", "1999", null));
        assertEquals("Listening to Morning Drift (Blue, 1999)", share(a, 0, t, null, "Blue", "1999", null));
        assertEquals("Listening to Morning Drift (1999)", share(a, 0, t, null, null, "1999", null));
        // Row 2 is the stream row here, so the URL follows the bracketed details.
        assertEquals("Listening to Harbor Lights Radio (Ann) http://localhost:8000/stream",
                share(a, 2, "Harbor Lights Radio", "Ann", null, null, null));
        // With an empty title, both the title and the artist are left out and only the URL follows
        // "Listening to".
        assertEquals("Listening to http://localhost:8000/stream", share(a, 2, "", "Ann", null, null, null));
    }

    @Test
    public void radioShareTextAddsComposerArtistAndAlbum() {
        AndromoActivity a = open(Audio513362.class);
        String t = "Quiet Orchard";
        // Year is not used on this screen, so this row has no brackets.
        assertEquals("Listening to Quiet Orchard", share(a, 0, t, null, "", "1999", null));
        // Radio lists composer, artist and album in that order.
        assertEquals("Listening to Quiet Orchard (Cole, Ann, Blue)", share(a, 0, t, "Ann", "Blue", "1999", "Cole"));
        assertEquals("Listening to Quiet Orchard (Cole, Blue)", share(a, 0, t, null, "Blue", null, "Cole"));
        // An empty composer is dropped just as a null one is.
        assertEquals("Listening to Quiet Orchard (Ann, Blue)", share(a, 0, t, "Ann", "Blue", null, ""));
        assertEquals("Listening to Quiet Orchard (Blue)", share(a, 0, t, null, "Blue", null, null));
        // On this screen row 1 is the stream row.
        assertEquals("Listening to Harbor Lights Radio (Cole) http://localhost:8000/stream",
                share(a, 1, "Harbor Lights Radio", null, null, null, "Cole"));
        // With a null title the text shows the row's file name, and the details are dropped.
        assertEquals("Listening to quiet_orchard.mp3", share(a, 0, null, "Ann", null, null, null));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // Following height, the exact width of 300 gives 300 * 100 / 200 = 150 for the height.
        assertSize(300, 150, view("height", 0, null), exact(300), atMost(1000));
        // Following width, the exact height of 100 gives a width of 200.
        assertSize(200, 100, view("width", 0, null), atMost(1000), exact(100));
        // Following both, the view keeps 2:1 inside the 300 x 300 box: 300 wide leaves 150 high.
        assertSize(300, 150, view("height|width", 0, null), exact(300), exact(300));
        // Here the height of 60 is the limit, so the width becomes 120.
        assertSize(120, 60, view("height|width", 0, null), exact(300), exact(60));
        // With no follow flag the view takes the spec sizes, even though that breaks the
        // drawable's ratio.
        assertSize(300, 300, view(null, 0, null), exact(300), exact(300));
    }

    @Test
    public void aspectRatioImageViewFitsARatioOfItsAncestor() {
        // The ancestor is 400 x 300; a ratio only ever narrows the room.
        assertSize(300, 100, view("height", R.attr.widthRatio, "0.5"), exact(300), atMost(1000));
        // Following width, the exact height of 200 stays and the width is held to 300, below the
        // 400 that 2:1 alone would give.
        assertSize(300, 200, view("width", R.attr.heightRatio, "0.5"), atMost(1000), exact(200));
        // 2 x 400 is wider than the 300 spec, so the result matches the case with no ratio.
        assertSize(300, 150, view("height", R.attr.widthRatio, "2"), exact(300), atMost(1000));
        // Half the ancestor's width is 200, which caps the 300 x 300 box to 200 x 100.
        assertSize(200, 100, view("height|width", R.attr.widthRatio, "0.5"), exact(300), exact(300));
        // With no ancestor of that id, the walk ends at the window and the spec sizes stay.
        AspectRatioImageView lone = view("height", R.attr.widthRatio, "0.5");
        // The grandparent is the ancestor that carries the recycler id; clearing it means no view
        // on the way up matches relativeToView.
        View top = (View) lone.getParent().getParent();
        top.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(top);
        // The result is the same as following height with no ratio: 300 x 150.
        assertSize(300, 150, lone, exact(300), atMost(1000));
    }

    /**
     * Idling after setup lets the screen's posted work finish before the test reads its list.
     */
    private AndromoActivity open(Class<? extends AndromoActivity> screen) {
        AndroidHost.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        AndromoActivity a = Robolectric.buildActivity(screen, main).setup().get();
        AndroidHost.idle();
        return a;
    }

    /** Gives the row's track these details and shares it from its context menu. */
    private static String share(AndromoActivity a, int row, String title, String artist, String album, String year,
                                String composer) {
        // The item is changed in place without rebinding the row, so the share text is built from
        // these values when the action fires.
        AudioItem item = ((TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.year = year;
        item.composer = composer;
        // The menu item's id carries the row position and group 4 picks the share action in
        // onContextItemSelected.
        RoboMenuItem share = new RoboMenuItem(row);
        share.setGroupId(4);
        a.onContextItemSelected(share);
        // getNextStartedActivity takes the intent off the queue, so each call reads only this
        // share.
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A view showing a 200 x 100 drawable inside a 400 x 300 ancestor, which ratioAttr may name. */
    private static AspectRatioImageView view(String follow, int ratioAttr, String ratio) {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (follow != null) {
            attrs.addAttribute(R.attr.follow, follow);
        }
        if (ratioAttr != 0) {
            // relativeToView names the recycler id, and the ancestor below gets that same id.
            attrs.addAttribute(ratioAttr, ratio).addAttribute(R.attr.relativeToView, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The 200 x 100 intrinsic size sets the 2:1 ratio that every expected size above comes
        // from.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out; its 400 x 300 exists only in these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // An extra FrameLayout sits between the view and the ancestor, so the lookup has to climb
        // more than one level.
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static int exact(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}
