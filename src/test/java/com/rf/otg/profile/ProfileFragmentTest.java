package com.rf.otg.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.support.v4.app.FragmentTabHost;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.setting.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    static ProfileFragment openProfileTab(HomeActivity home) {
        FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (ProfileFragment) home.getSupportFragmentManager().findFragmentByTag("profile_tab");
    }

    @Test
    public void ownProfileTabShowsCountsPagesPhotosAndOpensSettings() throws Exception {
        TestSupport.startBackend();
        BackendState.addAcceptedPhotos("demo", 85);
        TestSupport.signIn("demo", "demo123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        final ProfileFragment profile = openProfileTab(home);
        final TextView name = (TextView) profile.getView().findViewById(R.id.textView_profile_name);
        final GridView grid = (GridView) profile.getView().findViewById(R.id.profile_grid_view);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().length() > 0 && grid.getAdapter() != null;
            }
        });
        assertEquals("Dana Morgan", name.getText().toString());
        assertEquals("@demo", text(profile, R.id.textView_profile_emailname));
        assertEquals("2", text(profile, R.id.textView_followers_num));
        assertEquals("1", text(profile, R.id.textView_followings_num));
        assertEquals("88 Published photos", text(profile, R.id.textView_total_photopublished));
        assertEquals(40, grid.getAdapter().getCount());

        grid.setSelection(39);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 80;
            }
        });

        shadowOf(home).clickMenuItem(R.id.profile_menu_tips);
        assertEquals(SettingActivity.class.getName(), TestSupport.nextStarted(home));
        // Back from settings: the profile reloads, and the pages already shown are not added again.
        controller.pause().stop().restart().start().resume();
        final android.view.View spinner = profile.getView().findViewById(R.id.progressBar_profilethumb);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner.getVisibility() == android.view.View.GONE;
            }
        });
        assertEquals(80, grid.getAdapter().getCount());
    }

    static String text(ProfileFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
