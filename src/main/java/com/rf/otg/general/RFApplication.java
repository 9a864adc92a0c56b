/*
 * Runs once per process, before any activity. It records the device country, creates the shared
 * service, and configures the global image loader with the default thumbnail options. Screens
 * reach the service through getService on this application object, and the options through the
 * static getter.
 */
package com.rf.otg.general;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.rf.api.library.v1.core.RFService;
import com.rf.otg.R;

import java.util.Locale;

/**
 * The application object. It owns the one RFService that every screen shares, so the login and
 * the session renewal time set on one screen are seen by all the others, and it sets up the image
 * loader before any screen shows a thumbnail.
 */
public class RFApplication extends Application {

    /**
     * The country code sent with a sign-up. It is the device's country, set when the app starts.
     */
    public static String COUNTRY;

    /**
     * Built on first use, then reused both by the loader's defaults and by every caller of the
     * getter.
     */
    private static DisplayImageOptions displayImageOptions;

    private RFService service;

    @Override
    public void onCreate() {
        super.onCreate();

        // Locale.getDefault().getCountry() gives a region code such as US, or an empty string when
        // the locale has no country.
        COUNTRY = Locale.getDefault().getCountry();
        service = new RFService(getApplicationContext());

        // Loading threads run below normal priority. Only one size per image is cached in memory.
        // Disc cache files are named by an MD5 hash of the image URI. The newest request is
        // processed first, which suits scrolling lists.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(getDisplayImageOptionsInstance())
                .build();
        // ImageLoader must be initialised before any screen uses it, and Application.onCreate runs
        // before any activity is created.
        ImageLoader.getInstance().init(config);
    }

    public RFService getService() {
        return service;
    }

    /**
     * Options for thumbnails: a stub while loading, a placeholder when the URL is empty or the
     * image cannot be fetched, and caching in memory and on disc.
     */
    public static DisplayImageOptions getDisplayImageOptionsInstance() {
        // The first call comes from onCreate during loader setup, so later callers get that same
        // instance.
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.ic_stub)
                    .showImageForEmptyUri(R.drawable.bg_placeholder)
                    .showImageOnFail(R.drawable.bg_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
        }
        return displayImageOptions;
    }
}
