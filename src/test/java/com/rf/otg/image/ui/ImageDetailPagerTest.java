/*
 * Exercises the photo detail pager reached from the home feed grid. It checks how pages rebuild
 * after a detach and attach, the detail, counts, keywords and place shown on a page, and the links
 * from a page to search, map, profile, share and full screen. It also checks liking, unliking and
 * comment counts against the back-end. Asynchronous results are observed through the local
 * broadcasts the app sends, such as like counts and liked state. Tests wait on those broadcasts or
 * on view text before asserting. openFeed keeps the activity controller in a field so that
 * closeScreen can tear the screen down after each test. DeviceGeocoder replaces Geocoder for every
 * test through @Config and fixes the place names.
 */
package com.rf.otg.image.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.android.gms.maps.model.Marker;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.api.library.v1.models.RFStatus;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.map.MapViewActivity;
import com.rf.otg.profile.ProfileActivity;
import com.rf.otg.search.SearchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDetailPagerTest.DeviceGeocoder.class)
public class ImageDetailPagerTest {

    /** The device's geocoder: names the locality and country of any place, or neither at sea. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * A static flag read by the shadow. It is shared across tests, so closeScreen resets it to
         * false.
         */
        static boolean atSea;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            if (atSea) {
                // At sea the address carries neither locality nor country, which is the case the
                // first test expects to be reported as a failure.
                return Collections.singletonList(address);
            }
            // Every other lookup names the same town and country; the page joins them as "Kuala
            // Lumpur, Malaysia", as asserted later.
            address.setLocality("Kuala Lumpur");
            address.setCountryName("Malaysia");
            return Collections.singletonList(address);
        }
    }

    // the screen is closed after each test
    private ActivityController<HomeActivity> controller;

    @After
    public void closeScreen() {
        DeviceGeocoder.atSea = false;
        if (controller != null) {
            // Pause, stop and destroy run in that order, taking the activity through its normal
            // lifecycle. controller stays null in tests that never call openFeed.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aPlaceWithNeitherTownNorCountryIsReportedNotFound() {
        DeviceGeocoder.atSea = true;
        // The counter is taken before the lookup, so only FAILED broadcasts sent after this point
        // are counted.
        int[] failed = TestSupport.count(GetAddressFromLocationHandler.FAILED);
        Location sea = new Location("");
        sea.setLongitude(-30);
        // and the web service, which can't be reached from here, knows no name either
        new GetAddressFromLocationHandler(TestSupport.context()) {
            @Override
            public String getFromLocation(double lat, double lng) {
                return null;
            }
        }.getAddress(sea);
        TestSupport.waitForCount(failed, 1);
    }

    @Test
    public void pagesComeBackWithThePagerViewAndOneWithoutDescriptionOpens() {
        HomeActivity activity = openFeed();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // Opening grid item 0 makes the pager show the first photo.
        grid.performItemClick(grid, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final ImageDetailPager pager = (ImageDetailPager) activity.getSupportFragmentManager().findFragmentByTag("kImgDetailPager");
        // the pager's view goes and comes back, as on a return from the back stack
        activity.getSupportFragmentManager().beginTransaction().detach(pager).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(pager).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pager);
        assertEquals(viewPager, page(pager, 0).getParent());

        // the next photo has no description, as a mission sample parsed without one has
        pager.dataSource.getPhotoList().photos.get(1).description = null;
        viewPager.setCurrentItem(1);
        final View next = page(pager, 1);
        // the page asks for its photo's detail and shows it
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "Image type" is the field's text before detail arrives; any other text means the
                // detail request for this page has completed.
                return !"Image type".equals(text(next, R.id.textView_detail_imagetype));
            }
        });
        assertEquals(viewPager, next.getParent());
        // A link ending in "_.html" has nothing after its last underscore. Compare the share link
        // asserted later, where the photo's words follow the underscore.
        assertTrue(pager.currentImgWebLink.endsWith("_.html"));
    }

    @Test
    public void pageShowsCountsDetailAndLinksThenSwipesLikesAndShares() {
        HomeActivity activity = openFeed();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // photo 1001: liked by anna, one comment, a place and four keywords
        int index = indexOf(((com.rf.otg.newsfeed.NewsFeedFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("home_tab")).photoList, "1001");
        // the page must know whether the photo is liked before the like button is tapped
        final boolean[] likedStateKnown = {false};
        // The receiver is registered before the click, so a liked-state broadcast sent while the
        // page is built is not missed.
        BroadcastReceiver likedState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                likedStateKnown[0] = true;
            }
        };
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TestSupport.context());
        bm.registerReceiver(likedState, new IntentFilter("GetCheckLightBoxImageCompleted"));
        grid.performItemClick(grid, index, index);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        // The pager is added under this tag by the grid click.
        final ImageDetailPager pager = (ImageDetailPager) activity.getSupportFragmentManager().findFragmentByTag("kImgDetailPager");
        final View page = page(pager, index);
        final ViewGroup keywords = (ViewGroup) page.findViewById(R.id.detailKeywordsLayout);
        final ViewGroup location = (ViewGroup) page.findViewById(R.id.detailLocationLayout);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Photo 1001 must show four keyword buttons, one place button, one comment and one
                // like, and its liked state must have been reported. Only then is the like
                // button's state meaningful.
                return keywords.getChildCount() == 4 && location.getChildCount() == 1 && likedStateKnown[0]
                        && "1".equals(text(page, R.id.button_comment)) && "1".equals(text(page, R.id.button_first_like));
            }
        });
        bm.unregisterReceiver(likedState);
        // The page shows a translated label for the image type, here the commercial one.
        assertEquals(activity.getString(R.string.commercial), text(page, R.id.textView_detail_imagetype));
        assertEquals("Kuala Lumpur, Malaysia", ((Button) location.getChildAt(0)).getText().toString());

        // The first keyword button opens search with its keyword, "city", as the "keyword" extra.
        keywords.getChildAt(0).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("city", search.getStringExtra("keyword"));

        location.getChildAt(0).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        // The intent from the place button is built into a real MapViewActivity, so the marker it
        // places can be inspected.
        MapViewActivity mapView = Robolectric.buildActivity(MapViewActivity.class, map).setup().get();
        Marker marker = ((com.google.android.gms.maps.SupportMapFragment) mapView.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap().getMarkers().get(0);
        // The marker's latitude must be near 3.139, to within 0.001.
        assertEquals(3.139, marker.getPosition().latitude, 0.001);
        assertEquals("Kuala Lumpur, Malaysia", marker.getTitle());

        // Tapping the owner's avatar opens that user's profile, passed as the "profile" extra.
        page.findViewById(R.id.imageView_detail_avatar_thumb).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("demo", profile.getStringExtra("profile"));

        // like and unlike: the count changes at once, and the server's count follows
        final ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pager);
        // The first tap adds a like, taking the count from 1 to 2. The second tap removes it
        // again, back to 1. Each displayed count is then checked against what the server reports
        // after a swipe away and back.
        likeAndWaitForTheServer(page);
        assertEquals("2", text(page, R.id.button_first_like));
        assertEquals("2", likeCountAfterSwipingBack(pager, viewPager, index));
        likeAndWaitForTheServer(page(pager, index));
        assertEquals("1", text(page(pager, index), R.id.button_first_like));
        assertEquals("1", likeCountAfterSwipingBack(pager, viewPager, index));

        // two comments posted on a screen opened from the page show once the page is back
        controller.pause();
        // The counter is taken before submitting, so both "SubmitCommentCompleted" broadcasts are
        // awaited before the screen resumes.
        int[] posted = TestSupport.count("SubmitCommentCompleted");
        TestSupport.app().getService().submitComment("demo", "First", pager.dataSource.getPhotoList().photos.get(index).filename);
        TestSupport.app().getService().submitComment("demo", "Second", pager.dataSource.getPhotoList().photos.get(index).filename);
        TestSupport.waitForCount(posted, 2);
        controller.resume();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "3".equals(text(page(pager, index), R.id.button_comment));
            }
        });

        // The share menu item is simulated with a RoboMenuItem carrying only its id. This goes
        // through the pager's own onOptionsItemSelected.
        pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share is started through a chooser, which carries the actual share intent under
        // EXTRA_INTENT.
        Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.stockphotos.example/photo_1001_City-lights-at-night.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the image adds a full-screen fragment tagged "zoomimagelayout". That fragment
        // shows the owner as "- demo".
        page(pager, index).findViewById(R.id.imageView_detail).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        ImageDetailFullScreenFragment full = (ImageDetailFullScreenFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("zoomimagelayout");
        assertNotNull(full);
        assertEquals("- demo", text(full.getView(), R.id.image_detail_full_screen_user));
    }

    /** Taps the like button and waits until the server has added or removed the like. */
    /** Signs the demo user in and opens home, where the feed shows its 6 photos. */
    private HomeActivity openFeed() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // setup takes the activity through create, start and resume. The controller is stored so
        // closeScreen can destroy this screen afterwards.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.grid_view);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter may be set before the feed has loaded, so the wait is for the full
                // count of 6 photos.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 6;
            }
        });
        return controller.get();
    }

    private static void likeAndWaitForTheServer(View page) {
        // The counter is taken before the click, so the wait ends on the add or remove reply
        // caused by this tap.
        int[] done = TestSupport.count("AddRemoveLightboxImageCompleted");
        page.findViewById(R.id.button_first_like).performClick();
        TestSupport.waitForCount(done, 1);
    }

    /** Swipes away and back, and returns the server's like count once the page shows it and knows whether it is liked. */
    private static String likeCountAfterSwipingBack(final ImageDetailPager pager, ViewPager viewPager, final int index) {
        // Single-element arrays let the anonymous receiver and condition write and read these
        // values from inside their methods.
        final String[] count = {null};
        final boolean[] checked = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Neighbouring pages also request counts and liked state, so only broadcasts whose
                // "filename" matches this page's photo are counted.
                if (pager.dataSource.getPhotoList().photos.get(index).filename.equals(intent.getStringExtra("filename"))) {
                    if (intent.getAction().equals("GetCountImageLikeCompleted")) {
                        count[0] = ((RFStatus) intent.getParcelableExtra("result")).status;
                    } else {
                        checked[0] = true;
                    }
                }
            }
        };
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TestSupport.context());
        // The pager first moves one page on. The receiver is registered only after that swipe, so
        // the awaited replies are tied to the return to index.
        viewPager.setCurrentItem(index + 1);
        bm.registerReceiver(receiver, new IntentFilter("GetCountImageLikeCompleted"));
        bm.registerReceiver(receiver, new IntentFilter("GetCheckLightBoxImageCompleted"));
        viewPager.setCurrentItem(index);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the server has replied with both the count and the liked
                // state, and the page's like button shows that same count.
                return count[0] != null && checked[0] && count[0].equals(text(page(pager, index), R.id.button_first_like));
            }
        });
        bm.unregisterReceiver(receiver);
        return count[0];
    }

    private static View page(ImageDetailPager pager, int index) {
        ImageDetailFragment fragment = ((ImageDetailPagerAdapter) ((ViewPager) pager.getView().findViewById(R.id.pager))
                .getAdapter()).getFragment(index);
        // The adapter keeps no fragment for a page it has not created, so this returns null, and
        // the callers' text lookups would then throw.
        return fragment == null ? null : fragment.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int indexOf(RFPhotoList list, String id) {
        for (int i = 0; i < list.photos.size(); i++) {
            if (list.photos.get(i).id.equals(id)) {
                return i;
            }
        }
        // The missing id becomes the assertion message, so a feed without the photo fails here
        // rather than at a later index lookup.
        throw new AssertionError(id);
    }
}
