/*
 * Checks that the mission example pager opens at the tapped photo, both for an open mission's
 * samples and for an ended mission's winner. openExamples taps a view on a detail opened through
 * MissionDetailTest.openDetail. It then sends the started intent through a Parcel before launching
 * MissionExampleActivity, so any extra that cannot cross a parcel fails here, as it would on a
 * device.
 */
package com.rf.otg.mission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.profile.BackendState;

@RunWith(RobolectricTestRunner.class)
public class MissionExampleActivityTest {

    /** Taps a view of the detail and opens the examples it starts, after the intent has crossed a parcel as the system sends it. */
    static ViewPager openExamples(MissionDetailActivity detail, int viewId) {
        detail.findViewById(viewId).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // The read position must go back to 0 after writing; otherwise createFromParcel would
        // start reading at the end of the data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        final MissionExampleActivity examples = TestSupport.launch(MissionExampleActivity.class, delivered);
        // The test waits until the pager is in the view tree before it is returned, since its
        // adapter and position are read straight after.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return examples.findViewById(R.id.pager) != null;
            }
        });
        return (ViewPager) examples.findViewById(R.id.pager);
    }

    @Test
    public void samplesAndWinnerOpenInThePagerAtTheTappedPhoto() throws Exception {
        TestSupport.startBackend();
        // With this added sample, mission "4" is expected to show 2 pages in the sample pager.
        BackendState.addSample("4", 1003);
        MissionActivity missions = MissionActivityTest.openMissions("demo", "demo123");

        MissionDetailActivity open = MissionDetailTest.openDetail(missions, R.id.button_mission_latest, 1, "Golden hour");
        ViewPager samples = openExamples(open, R.id.button_example);
        assertEquals(2, samples.getAdapter().getCount());
        assertEquals(0, samples.getCurrentItem());
        samples.setCurrentItem(1);

        MissionDetailActivity ended = MissionDetailTest.openDetail(missions, R.id.button_mission_completed, 4, "Peaks");
        // Tapping the ended mission's winner layout must open a one-page pager at index 0. The
        // activity's selected index must also be 0, and no toast may have appeared.
        ViewPager winner = openExamples(ended, R.id.layoutWinner);
        assertEquals(1, winner.getAdapter().getCount());
        assertEquals(0, winner.getCurrentItem());
        assertEquals(0, ((MissionExampleActivity) winner.getContext()).getSelectedPhotoIndex());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
