package com.rf.otg.mission;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.profile.BackendState;

@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {

    /** Opens the detail of a row of the given mission tab, once the detail has arrived. */
    static MissionDetailActivity openDetail(MissionActivity missions, int tabId, int rows, String title) {
        missions.findViewById(tabId).performClick();
        MissionActivityTest.rows(missions, rows);
        MissionActivityTest.row(missions, title).performClick();
        Intent next = Shadows.shadowOf(missions).getNextStartedActivity();
        final MissionDetailActivity detail = TestSupport.launch(MissionDetailActivity.class, next);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.TextView_mission_winner).length() > 0;
            }
        });
        return detail;
    }

    static String text(MissionDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheMissionItsWinnerAndPagesOfItsPhotos() throws Exception {
        TestSupport.startBackend();
        BackendState.enterMission(BackendState.addAcceptedPhotos("anna", 85), "4");
        MissionActivity missions = MissionActivityTest.openMissions("demo", "demo123");

        final MissionDetailActivity open = openDetail(missions, R.id.button_mission_latest, 1, "Golden hour");
        assertEquals("Show us your best sunset.", text(open, R.id.textView_mission_detail_description_top));
        assertEquals("100", text(open, R.id.textView_star_count));
        assertEquals("30", text(open, R.id.TextView_mission_dayleft));
        assertEquals(open.getString(R.string.open), text(open, R.id.TextView_mission_winner));
        final GridView grid = (GridView) open.findViewById(R.id.gridView_mission_detail);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals("85", text(open, R.id.TextView_mission_photos));
        grid.setSelection(39);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 80;
            }
        });
        grid.setSelection(79);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 85;
            }
        });

        MissionDetailActivity ended = openDetail(missions, R.id.button_mission_completed, 4, "Peaks");
        assertEquals(ended.getString(R.string.show), text(ended, R.id.TextView_mission_winner));
    }
}
