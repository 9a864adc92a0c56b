/*
 * Checks the earnings part of the sales tab and the latest-downloads screen for the verified
 * account. DOWNLOADS describes the seeded downloads, and total rebuilds from them the amount the
 * screen should show for a month, so expectations follow today's date instead of fixed figures.
 * pickMonth drives the month-only date picker. Other tests stop the activity while replies are
 * pending to check the results still show on return, or replace the session key to see the
 * server's error text.
 */
package com.rf.otg.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.concurrent.Callable;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.mission.MissionExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class SalesFragmentTest {

    /** Seeded downloads of demo's photos: days ago and earnings in cents. */
    private static final int[][] DOWNLOADS = {{35, 250}, {12, 120}, {2, 180}, {1, 75}};

    /**
     * Waits until the total starts with "$ ", so the first earnings reply has been shown before a
     * test changes the month.
     */
    private static HomeActivity openEarnings() {
        final HomeActivity home = MyActivityFragmentTest.openMyActivity("demo", "demo123");
        MyActivityFragmentTest.waitForTag(home, "earning");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(home, R.id.tv_total_earning).startsWith("$ ");
            }
        });
        return home;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The total the screen shows for the seeded downloads in the month of the given calendar. */
    private static String total(Calendar month) {
        int cents = 0;
        for (int[] download : DOWNLOADS) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, -download[0]);
            if (at.get(Calendar.YEAR) == month.get(Calendar.YEAR) && at.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                cents += download[1];
            }
        }
        // String.format uses the default locale, so under a locale with other digits the expected
        // text is written in those digits too, as the screen writes it.
        return String.format("$ %.2f", cents / 100.0);
    }

    /** Picks the month of the given calendar in the month picker, as a user would. */
    private static void pickMonth(HomeActivity home, Calendar month) {
        home.findViewById(R.id.btnSelectMonthYear).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyDatePickerDialog);
        // The picker's day field is found by the platform id "day" and must be hidden, since only
        // month and year are chosen.
        View day = dialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        assertEquals(View.GONE, day.getVisibility());
        // Day 1 is used because the day plays no part in the choice.
        dialog.updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after confirming lets the choice reach the fragment and its earnings request
        // start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void monthEarningsAndLatestDownloadsOpenThePhoto() {
        final HomeActivity home = openEarnings();
        Calendar month = Calendar.getInstance();
        // 35 days back always falls in an earlier month, because no month has more than 31 days;
        // with the seeded data that month holds only the oldest download.
        month.add(Calendar.DAY_OF_MONTH, -35);
        final String expected = total(month);
        pickMonth(home, month);
        // The label is the default locale's full month name followed by the year.
        assertEquals(new DateFormatSymbols().getMonths()[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR),
                text(home, R.id.txtMonthYear));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(home, R.id.tv_total_earning));
            }
        });

        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.latest_download_expandableListView);
        // All four seeded downloads are children of group 0, which is already expanded.
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(list.isGroupExpanded(0));
        View row = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
        assertEquals("ID : 1002", ((TextView) row.findViewById(R.id.textView_downloadlist_title)).getText().toString());
        assertEquals("$ 1.200", ((TextView) row.findViewById(R.id.textView_downloadlist_prize)).getText().toString());
        // Tapping the row background opens the photo screen on that download's photo.
        row.findViewById(R.id.relative_sale_bg).performClick();
        MissionExampleActivity photo = TestSupport.launch(MissionExampleActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("1002", photo.getPhotoList().photos.get(photo.getSelectedPhotoIndex()).id);
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void monthEarningsWhereTheLocaleWritesOtherDigits() {
        final HomeActivity home = openEarnings();
        Calendar month = Calendar.getInstance();
        month.add(Calendar.DAY_OF_MONTH, -35);
        pickMonth(home, month);
        // Waiting for the spinner to go means the reply was handled, whatever text it produced.
        waitForGone(home, R.id.progB_earning);
        assertEquals(total(month), text(home, R.id.tv_total_earning));
    }

    private static void waitForGone(final android.app.Activity activity, final int id) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.GONE;
            }
        });
    }

    /** The earnings and downloads that answer while the app is away show when it comes back. */
    @Test
    public void earningsAndDownloadsAnsweredWhileAwayShowOnReturn() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // Counters are taken before home is built, so the replies to its first requests are
        // counted.
        int[] earnings = TestSupport.count("GetEarningsCompleted");
        int[] downloads = TestSupport.count("GetUserDownloadListCompleted");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sales_tab");
        MyActivityFragmentTest.waitForTag(home, "earning");
        // Home stops right after the earnings fragment is added, so both replies arrive while it
        // is away.
        controller.pause().stop();
        TestSupport.waitForCount(earnings, 1);
        TestSupport.waitForCount(downloads, 1);
        controller.start().resume();
        assertEquals(View.GONE, home.findViewById(R.id.progB_earning).getVisibility());
        assertEquals(total(Calendar.getInstance()), text(home, R.id.tv_total_earning));
        // The latest-downloads spinner ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.progressBar_latestdownload_list).getVisibility());
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.latest_download_expandableListView);
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void failedEarningsShowTheServerMessage() {
        final HomeActivity home = openEarnings();
        // The replaced session key makes the server reject the next earnings request, and its
        // message then shows in the total field.
        TestSupport.app().getService().userLogin.sesskey = "expired-elsewhere";
        pickMonth(home, Calendar.getInstance());
        waitForGone(home, R.id.progB_earning);
        assertEquals("Get earning failed = Invalid session key", text(home, R.id.tv_total_earning));
    }

    @Test
    public void latestDownloadsScreenListsDownloadsAndOpensThePhoto() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        LatestDownloadActivity activity = Robolectric.setupActivity(LatestDownloadActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.latest_download_listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("ID : 1002", ((TextView) row.findViewById(R.id.textView_downloadlist_title)).getText().toString());
        // Tapping the thumbnail of row 2 sets the static selectedPhotoIndex to 2 before starting
        // the photo screen.
        row.findViewById(R.id.imageView_downloadlist_thumb).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MissionExampleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, MissionExampleActivity.selectedPhotoIndex);
    }

    @Test
    public void latestDownloadsAnsweredWhileAwayShowOnReturn() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        int[] answered = TestSupport.count("GetUserDownloadListCompleted");
        ActivityController<LatestDownloadActivity> controller = Robolectric.buildActivity(LatestDownloadActivity.class);
        // The activity is created, shown and stopped straight away, so the download list reply
        // arrives while it is stopped.
        controller.create().start().resume().pause().stop();
        TestSupport.waitForCount(answered, 1);
        LatestDownloadActivity activity = controller.start().resume().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_latestdownload_list).getVisibility());
        assertEquals(4, ((ListView) activity.findViewById(R.id.latest_download_listView)).getAdapter().getCount());
    }
}
