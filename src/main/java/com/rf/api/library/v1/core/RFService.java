/*
 * Wraps a mobile web API for an Android app. Each request method URL-encodes user input, builds
 * either a query string for a GET on the configured base URL or a RequestParams body for a POST,
 * and passes the call to the shared AsyncHttpClient with a per-call response handler, returning
 * the request's Future. Before sending, most methods call isSessionExpired; when it reports expiry
 * they hand the URL, an argument Bundle and a failure action name to sessionRenewal.renew and
 * return null instead. Login state lives in userLogin and lastRenewal, which local broadcast
 * receivers registered in the constructor fill and mirror into private SharedPreferences. The
 * constructor must run first, because it loads the API key and URLs into the static fields every
 * request reads.
 */
package com.rf.api.library.v1.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.rf.api.library.v1.R;
import com.rf.api.library.v1.filters.PhotoListFilter;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.models.RFThirdPartyBundle;
import com.rf.api.library.v1.models.RFUser;
import com.rf.api.library.v1.responsehandlers.AddRemoveLightboxImageHandler;
import com.rf.api.library.v1.responsehandlers.DeleteCommentHandler;
import com.rf.api.library.v1.responsehandlers.DeletePhotoHandler;
import com.rf.api.library.v1.responsehandlers.FlagCommentHandler;
import com.rf.api.library.v1.responsehandlers.GetCheckLightBoxImageHandler;
import com.rf.api.library.v1.responsehandlers.GetCommentListHandler;
import com.rf.api.library.v1.responsehandlers.GetCountCommentHandler;
import com.rf.api.library.v1.responsehandlers.GetCountImageLikeHandler;
import com.rf.api.library.v1.responsehandlers.GetCurrentMissionTotalHandler;
import com.rf.api.library.v1.responsehandlers.GetDownloadListHandler;
import com.rf.api.library.v1.responsehandlers.GetEarningsHandler;
import com.rf.api.library.v1.responsehandlers.GetFollowersHandler;
import com.rf.api.library.v1.responsehandlers.GetFollowingHandler;
import com.rf.api.library.v1.responsehandlers.GetFriendsListFBHandler;
import com.rf.api.library.v1.responsehandlers.GetLikedPhotoListHandler;
import com.rf.api.library.v1.responsehandlers.GetLinkLoginHandler;
import com.rf.api.library.v1.responsehandlers.GetLoginHandler;
import com.rf.api.library.v1.responsehandlers.GetMissionActivityHandler;
import com.rf.api.library.v1.responsehandlers.GetMissionDetailHandler;
import com.rf.api.library.v1.responsehandlers.GetMissionListHandler;
import com.rf.api.library.v1.responsehandlers.GetMissionPhotoListHandler;
import com.rf.api.library.v1.responsehandlers.GetNewsFeedHandler;
import com.rf.api.library.v1.responsehandlers.GetPhotoDetailHandler;
import com.rf.api.library.v1.responsehandlers.GetResendEmailHandler;
import com.rf.api.library.v1.responsehandlers.GetSearchPhotoListHandler;
import com.rf.api.library.v1.responsehandlers.GetSearchUsersHandler;
import com.rf.api.library.v1.responsehandlers.GetSignupHandler;
import com.rf.api.library.v1.responsehandlers.GetSuggestedKeywordsHandler;
import com.rf.api.library.v1.responsehandlers.GetSuggestedUsersHandler;
import com.rf.api.library.v1.responsehandlers.GetUpdateDeviceToken;
import com.rf.api.library.v1.responsehandlers.GetUserPhotoListHandler;
import com.rf.api.library.v1.responsehandlers.GetUserProfileHandler;
import com.rf.api.library.v1.responsehandlers.SubmitCommentHandler;
import com.rf.api.library.v1.responsehandlers.SubmitIdHandler;
import com.rf.api.library.v1.responsehandlers.UpdateAvatarHandler;
import com.rf.api.library.v1.responsehandlers.UpdateFollowHandler;
import com.rf.api.library.v1.responsehandlers.UpdatePaymentHandler;
import com.rf.api.library.v1.responsehandlers.UploadPhotoHandler;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's default-locale warning is suppressed because String.format and toLowerCase are called
 * throughout without an explicit Locale, for example in LOCALE() and in every query-string
 * builder.
 */
@SuppressLint("DefaultLocale")
public class RFService {
    
    /**
     * Holds the environment resource value, which must be dev or prod in any letter case. Like the
     * other configuration fields it is static, so each new instance overwrites it for all
     * instances.
     */
    private static String ENVIRONMENT;

    /**
     * Sent as the apikey parameter on every request. It is read only through getApiKey() or
     * directly in the POST builders.
     */
    private static String API_KEY;
    
    /**
     * Set in the constructor to the base URL resource with the path resource appended. Every GET
     * method prefixes it to its query string, and every POST method sends its body to it.
     */
    private static String BASE_URL;
    
    /**
     * Kept separately from BASE_URL, although the constructor has already appended the same path
     * to BASE_URL.
     */
    private static String PATH;
    
    private static String GAI_TRACKING_ID;
    
    /**
     * Prefix for the URL that getNotificationList returns. It comes from the base domain resource,
     * not from BASE_URL.
     */
    private static String NOTI_BASE_URL;

    /**
     * Boolean.valueOf yields true only for the text true in any case, so any other resource text
     * disables hashing. getLogin unboxes this field, so the constructor must have run before a
     * login.
     */
    private static Boolean ENCRYPT_PASSWORD;

    /**
     * Name of the single private SharedPreferences file that every preference helper below opens.
     */
    public static final String PREF_NAME = "123RF";
    
    public static String DEBUG_TAG = "RFDebug";

    /**
     * Failure action name handed to sessionRenewal.renew by getNotificationList. It is public so
     * callers can listen for the same name.
     */
    public static String GETNOTIFICATIONFAILED = "getnotificationlistfailed";
    
    /**
     * One static client serves every instance. The cookie policy set in the constructor therefore
     * applies to requests made through any instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    
    /**
     * Gains an entry each time an upload starts. onUploadPhotoProgress updates the entry, and
     * onUploadPhotoFinish removes it on success or failure. Callers can read the list to show
     * pending uploads with their thumbnails.
     */
    public List<UploadProgress> uploadingList = new ArrayList<UploadProgress>();
    
    // -- not exposed .... library internal use
    
    private Context mContext;
    
    /**
     * Local broadcasts stay inside the app process. The receivers below are registered on this
     * manager only.
     */
    private LocalBroadcastManager bm;
    
    // -- for optional user credentials persistance
    
    public RFLogin userLogin;
    
    /**
     * Seconds since the epoch of the last login or renewal. isSessionExpired compares it with
     * userLogin.period, and saveUserCredentialsToPref persists it.
     */
    public long lastRenewal;
    
    // -- for optional automatic session renewal
    
    public SessionRenewal sessionRenewal;
    
    // -- for configuring library to optionally not requiring sesskey
    
    public boolean sessionKeyRequired;
    
    // -----------------------------
    public RFService(Context mContext) {

        // Sets the cookie policy on the client's underlying Apache HttpClient so responses with
        // cookies are parsed in browser-compatible mode.
        client.getHttpClient().getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        
        this.mContext = mContext;
        
        // Every configuration value is read from string resources, so the build's resource set
        // decides which server is used.
        Resources resources = this.mContext.getResources();
        ENVIRONMENT = resources.getString(R.string.environment);
        // The match ignores case, so Dev or PROD also select a branch.
        if (ENVIRONMENT.equalsIgnoreCase("dev")) {
            API_KEY = resources.getString(R.string.apikey_dev);
            // BASE_URL is the base URL resource immediately followed by the path resource, with
            // nothing inserted between them.
            BASE_URL = resources.getString(R.string.base_url_dev) + resources.getString(R.string.path_dev);
            PATH = resources.getString(R.string.path_dev);
            GAI_TRACKING_ID = resources.getString(R.string.gai_tracking_id_dev);
            NOTI_BASE_URL = resources.getString(R.string.base_domain_dev);
            ENCRYPT_PASSWORD = Boolean.valueOf(resources.getString(R.string.encrypt_password_dev));
        } else if (ENVIRONMENT.equalsIgnoreCase("prod")) {
            API_KEY = resources.getString(R.string.apikey_prod);
            BASE_URL = resources.getString(R.string.base_url_prod) + resources.getString(R.string.path_prod);
            PATH = resources.getString(R.string.path_prod);
            GAI_TRACKING_ID = resources.getString(R.string.gai_tracking_id_prod);
            NOTI_BASE_URL = resources.getString(R.string.base_domain_prod);
            ENCRYPT_PASSWORD = Boolean.valueOf(resources.getString(R.string.encrypt_password_prod));
        } else {
            // Any other environment value aborts construction, so a misconfigured resource fails
            // at start-up rather than on the first request.
            throw new RuntimeException("Invalid Environment: Only accept 'dev' and 'prod'.");
        }
        // The match is exact and case-sensitive: only the text yes requires session keys, and Yes
        // or true count as not required.
        sessionKeyRequired = resources.getString(R.string.sessionkey_required).equals("yes");

        // When session keys are not required, a login object with a fixed sesskey is created up
        // front. This makes isLoggedIn true without a real login.
        if (!sessionKeyRequired) {
            userLogin = new RFLogin();
            userLogin.secret = "";
            userLogin.sesskey = "nosuchthingassessionkey123";
            // Sets a period of 99999999 seconds, about 1157 days, so that isSessionExpired stays
            // false because lastRenewal is stamped just below.
            userLogin.period = 99999999;
            lastRenewal = System.currentTimeMillis() / 1000;
        }
        
        client.getHttpClient().getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        
        // The renewal helper receives this instance so it can reach the client, configuration and
        // login state.
        sessionRenewal = new SessionRenewal(this);
        
        // Receivers registered here are never unregistered in this class, so they stay active as
        // long as the LocalBroadcastManager keeps them.
        bm = LocalBroadcastManager.getInstance(mContext);

        // auto remove uploading bitmaps
        
        bm.registerReceiver(onUploadPhotoFinish, new IntentFilter("UploadPhotoFailed"));
        // The same receiver handles both completion and failure, so an upload's entry leaves
        // uploadingList whichever way the upload ends.
        bm.registerReceiver(onUploadPhotoFinish, new IntentFilter("UploadPhotoCompleted"));
        bm.registerReceiver(onUploadPhotoProgress, new IntentFilter("UploadPhotoProgressUpdated"));
        
        // auto save user profile into preference
        
        bm.registerReceiver(onLoginCompleted, new IntentFilter("GetLoginCompleted"));
        // Link-login results update the stored session only when the returned status is session;
        // see onLinkLoginCompleted.
        bm.registerReceiver(onLinkLoginCompleted, new IntentFilter("GetLinkLoginCompleted"));
        // Profile results are written to preferences only for the logged-in user; see
        // onGetUserProfileCompleted.
        bm.registerReceiver(onGetUserProfileCompleted, new IntentFilter("GetUserProfileCompleted"));
    }
    
    /**
     * Returns the context given to the constructor, which is also used for preferences, handlers
     * and broadcasts.
     */
    public Context getContext() {
        return mContext;
    }

    public String getApiKey() {
        return API_KEY;
    }
    
    public String getBaseUrl() {
        return BASE_URL;
    }
    
    public String getPath() {
        return PATH;
    }

    public String getGaiTrackingId() {
        return GAI_TRACKING_ID;
    }
    
    /**
     * Returns the notification domain. This value is distinct from the API base URL.
     */
    public String getNotiBaseUrl() {
        return NOTI_BASE_URL;
    }
    
    public String getBaseURL() {
        return BASE_URL + PATH;
    }
    
    /**
     * Returns the static client shared by all instances, so cancelling or configuring it affects
     * every caller.
     */
    public AsyncHttpClient getClient() {
        return client;
    }

    /**
     * Reports expiry when the time since lastRenewal exceeds the period. Example: with a period of
     * 3600 and lastRenewal at 1000, the session is still valid at 4600 (difference 3600) and
     * expired at 4601. A null userLogin always counts as expired.
     */
    public boolean isSessionExpired() {
        if (!isLoggedIn()) return true;

        long now = System.currentTimeMillis() / 1000;
        return (now - lastRenewal > userLogin.period);
    }

    /**
     * Logged in means only that userLogin is set. It is set by the constructor when session keys
     * are optional, by the login receivers, and cleared by logout.
     */
    public boolean isLoggedIn() {
        return userLogin != null;
    }
    
    /**
     * Returns the device language code, except for Portuguese, where the lowercased country code
     * is returned instead. For example, pt-BR gives br and pt-PT gives pt, so the server can tell
     * the two variants apart.
     */
    public static String LOCALE() {
        String locale = Locale.getDefault().getLanguage();
        if (locale.equalsIgnoreCase("pt")) {
            locale = Locale.getDefault().getCountry().toLowerCase();
        }
        return locale;
    }
    
    // -----------------------------

    public Future<?> getMissionList(String _username, String _sort) {
        // UTF-8 is always supported by Java, so the catch only logs. The username is
        // percent-encoded before it is placed in the query string and in the Bundle.
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        

        // Type is fixed to all here, while sort comes from the caller.
        String _type = "all";
        // userLogin must be non-null at this point, because its sesskey is read while the query is
        // built, before the expiry check below.
        String params = String.format("?method=%s&apikey=%s&username=%s&sort=%s&type=%s&sesskey=%s&lang=%s",
                "app.mobile.getMissionList", getApiKey(), _username, _sort, _type, userLogin.sesskey, LOCALE());

        String url = getBaseUrl() + params;

        // The Bundle carries the request arguments: to the renewal helper on expiry, or to the
        // response handler otherwise. Its username is the already-encoded form.
        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("sort", _sort);
        Future<?> ret = null;
        // On expiry no request is sent and this method returns null. The renewal helper gets the
        // failure action name, the full URL and the Bundle instead.
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetMissionListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            // The context-taking overload of get ties the request to mContext, so it can be
            // cancelled along with other requests for that context.
            ret = this.client.get(mContext, url, new GetMissionListHandler(mContext, b, _sort));
        }
        return ret;
    }

    /**
     * Same mission-list request as getMissionList, but with sort fixed to latest and type to all.
     * The response goes to GetCurrentMissionTotalHandler, and renewal uses its own failure action
     * name.
     */
    public Future<?> getCurrenttMissionList(String _username) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String _type = "all";
        String _sort = "latest";
        String params = String.format("?method=%s&apikey=%s&username=%s&sort=%s&type=%s&sesskey=%s&lang=%s",
                "app.mobile.getMissionList", getApiKey(), _username, _sort, _type, userLogin.sesskey, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("sort", _sort);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetCurrentMissionTotalFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(mContext, url, new GetCurrentMissionTotalHandler(mContext, b));
        }
        return ret;
    }

    /**
     * The mission detail query carries no lang parameter, unlike the list queries.
     */
    public Future<?> getMissionDetail(String _username, String _missionId) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&mission_id=%s",
                "app.mobile.getMissionDetail", getApiKey(), userLogin.sesskey, _username, _missionId);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("missionId", _missionId);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetMissionDetailFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            // Uses the overload without a context, as do most requests below.
            ret = this.client.get(url, new GetMissionDetailHandler(mContext, b));
        }
        return ret;
    }

    /**
     * Page size is fixed at 40. The caller chooses only the page number, which is also kept in the
     * Bundle so the handler knows which page arrived.
     */
    public Future<?> getMissionPhotoList(String _missionId, int page) {
        int perpage = 40;
        
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&mission_id=%s&page=%d&perpage=%d&lang=%s",
                "app.mobile.getMissionPhotos", getApiKey(), userLogin.sesskey, _missionId, page, perpage, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putInt("page", page);
        b.putString("missionId", _missionId);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetMissionPhotoListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetMissionPhotoListHandler(mContext, b));
        }
        return ret;
    }
    
    /**
     * Builds and returns the notification URL without sending any request; the caller performs the
     * fetch itself.
     */
    public String getNotificationList(String _username) {

        // The offset is the device's current UTC offset in minutes, including any daylight saving
        // now in effect.
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis()) / 1000 / 60;
        Log.d("des", "offset :" + offset);

        // Example: a device at UTC+8 gives 480, plus 240 gives 720. A device at UTC-5 gives -300,
        // plus 240 gives -60.
        int server_offset = offset + 4 * 60; // compensate mobile device timezone and server timezone
        TimeZone server_timezone = TimeZone.getTimeZone("UTC");
        // For the UTC zone getDSTSavings returns 0, so this adds nothing to server_offset.
        int server_dst_offset = (server_timezone.getDSTSavings()) / 1000;
        server_offset += server_dst_offset;
        Log.d("time offset", Integer.toString(server_offset));

        // %03d pads to at least three characters: 60 becomes 060, 720 stays 720, and -60 stays
        // -60.
        String params = String.format("?sesskey=%s&apikey=%s&username=%s&os=android&timeoffset=%03d&lang=%s",
                userLogin.sesskey, getApiKey(), _username, server_offset, LOCALE());

        String url = getNotiBaseUrl() + params;

        Log.d("notification", url);

        Bundle b = new Bundle();
        b.putString("username", _username);
        // Renewal is triggered on expiry, but the URL is still returned either way, so the caller
        // gets a URL in both cases.
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew(GETNOTIFICATIONFAILED, url, b);
        }
        return url;
    }
    
    /**
     * Sends the login as a POST form. The response goes to GetLoginHandler, and onLoginCompleted
     * later stores the resulting session.
     */
    public Future<?> getLogin(String _username, String _password, String _deviceToken, RFThirdPartyBundle _thirdPartyBundle) {
        RequestParams params = new RequestParams();
        Bundle b = new Bundle();
        
        String enc_password = _password;
        // When hashing is enabled, only the MD5 hex digest of the password is sent, and the
        // loginmode parameter tells the server to expect it.
        if (ENCRYPT_PASSWORD) {
            enc_password = md5(_password);
        }

        // A non-null third-party bundle switches to the linked-account form, which adds linkacc
        // and id. In that case the _deviceToken argument is not sent.
        if (_thirdPartyBundle != null) {
            
            // -- with third party bundle
            params.put("method", "app.mobile.login");
            params.put("apikey", getApiKey());
            params.put("username", _username);
            params.put("password", enc_password);
            params.put("devicetoken", _thirdPartyBundle.getThirdPartyType()); // the 3rd party type is sent as the device token
            params.put("devicetype", "1");
            params.put("linkacc", _thirdPartyBundle.getThirdPartyEmail());
            params.put("id", _thirdPartyBundle.getThirdPartyId());
            params.put("lang", LOCALE());
            if (ENCRYPT_PASSWORD) {
                params.put("loginmode", "v2");
            }
        } else {
            
            // -- without third party bundle
            params.put("method", "app.mobile.login");
            params.put("apikey", getApiKey());
            params.put("username", _username);
            params.put("password", enc_password);
            params.put("devicetoken", _deviceToken);
            params.put("devicetype", "1");
            params.put("lang", LOCALE());
            if (ENCRYPT_PASSWORD) {
                params.put("loginmode", "v2");
            }
        }
        
        // ---------------

        b.putString("username", _username);
        // The Bundle keeps the plain password even when the form carries the digest.
        b.putString("password", _password);
        
        Log.d("RFService", "POST: " + getBaseUrl());
        // String.replace rewrites every occurrence, so an http base URL becomes https for this
        // POST. The log line above prints the unmodified URL.
        Future<?> ret = client.post(BASE_URL.replace("http", "https"), params, new GetLoginHandler(mContext, b));
        return ret;
    }
    
    /**
     * Sends a logout GET and clears the session locally.
     */
    public Future<?> logout(String _username) {
        Log.d("yy", "RFService Logout");
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&lang=%s",
                "app.mobile.logout", getApiKey(), userLogin.sesskey, _username, LOCALE());

        String url = getBaseUrl() + params;
        
        Log.d("RFService", "GET: " + url);
        // A null handler means the response is ignored.
        Future<?> ret = this.client.get(url, null);
        
        // The login is cleared as soon as the request is queued, without waiting for the server.
        // Stored preferences are left untouched.
        this.userLogin = null;
        return ret;
    }
    
    /**
     * Username and profile may be null: they are then skipped by the encoder, and String.format
     * writes the text null into the query.
     */
    public Future<?> getUserProfile(String _username, String _usrProfile, String _payment, String _address) {
        
        try {
            if(_username != null) _username = URLEncoder.encode(_username, "UTF-8");
            if(_usrProfile != null) _usrProfile = URLEncoder.encode(_usrProfile, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&username=%s&sesskey=%s&profile=%s&payment=%s&address=%s&lang=%s",
                "app.mobile.getUserProfile", getApiKey(), _username, userLogin.sesskey, _usrProfile, _payment, _address, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("userProfile", _usrProfile);
        b.putString("payment", _payment);
        b.putString("address", _address);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetUserProfileFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetUserProfileHandler(mContext, b));
        }
        return ret;
    }
    
    public Future<?> getSignup(String _username, String _password, String _email, String _firstname, String _lastname, String _country, String deviceid, RFThirdPartyBundle thirdparty) {
        
        try {
            _firstname = URLEncoder.encode(_firstname, "UTF-8");
            _lastname = URLEncoder.encode(_lastname, "UTF-8");
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();

        // Only plus signs in the password are escaped by hand before the value goes into
        // RequestParams. All other characters are passed through as given.
        String encoded_password = _password.replace("+", "%2B");
        // The third-party form adds id and type from the bundle. Otherwise both forms carry the
        // same fields.
        if(thirdparty != null) {
            
            params.put("method", "app.mobile.signup");
            params.put("apikey", API_KEY);
            params.put("username", _username);
            params.put("password", encoded_password);
            params.put("email", _email);
            params.put("firstname", _firstname);
            params.put("lastname", _lastname);
            params.put("devicetoken", deviceid);
            params.put("devicetype", "1");
            params.put("id", thirdparty.getThirdPartyId());
            params.put("type", thirdparty.getThirdPartyType());
            params.put("country", _country);
            params.put("lang", LOCALE());
            
            Log.d("RFService", "POST: third party " + BASE_URL);
            
        } else {

            params.put("method", "app.mobile.signup");
            params.put("apikey", API_KEY);
            params.put("username", _username);
            params.put("password", encoded_password);
            params.put("email", _email);
            params.put("firstname", _firstname);
            params.put("lastname", _lastname);
            params.put("devicetoken", deviceid);
            params.put("devicetype", "1");
            params.put("country", _country);
            params.put("lang", LOCALE());
            
            Log.d("RFService", "POST: normal signin " + BASE_URL.replace("http", "https"));
            
        }

        Log.d("RFService", "POST: " + BASE_URL);
        // Both branches post to the https form of BASE_URL, and the signup handler receives no
        // Bundle.
        Future<?> ret = client.post(BASE_URL.replace("http", "https"), params, new GetSignupHandler(mContext, null));
        return ret;
        
    }
    
    /**
     * This query carries no sesskey, yet the method still defers to renewal when the session is
     * expired. The language code goes in a parameter named language.
     */
    public Future<?> getPhotoDetail(String imageId) {
        String params = String.format("?method=%s&apikey=%s&mobile=1&imageid=%s&language=%s",
                "123rf.images.getInfo.V2", getApiKey(), imageId, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("imageId", imageId);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetPhotoDetailFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetPhotoDetailHandler(mContext, b));
        }
        return ret;
    }
    
    public Future<?> getSearchPhotoList(int page, int perpage, String keyword) {
        // Media type 0 and nudity 1 are fixed for every search. Only page, perpage and keyword
        // vary.
        int media_type = 0;
        String kw = "";
        // If encoding fails, kw stays empty and the search is sent without a keyword.
        try {
            kw = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String params = String.format(
                "?method=%s&apikey=%s&mobile=1&perpage=%s&page=%s&keyword=%s&media_type=%s&nudity=1&language=%s",
                "123rf.images.search", getApiKey(), perpage, page, kw, media_type, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putInt("page", page);
        b.putInt("perpage", perpage);
        // The Bundle stores the raw keyword, not the encoded one, and it reaches only the renewal
        // helper, because the handler is built with null.
        b.putString("keyword", keyword);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetSearchPhotoListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetSearchPhotoListHandler(mContext, null));
        }
        return ret;
    }
    
    public Future<?> getNewsFeed(String _username, int page, int perpage, String type) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&page=%s&perpage=%s&feedtype=%s&lang=%s",
                "123rf.images.getNewsfeed", getApiKey(), userLogin.sesskey, _username, page, perpage, type, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putInt("page", page);
        b.putInt("perpage", perpage);
        b.putString("feedtype", type);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetNewsFeedFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret =  this.client.get(url, new GetNewsFeedHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * The numeric filter is converted to the query value by PhotoListFilter.getString, and the
     * keywords flag is sent as 1 or 0.
     */
    public Future<?> getUserPhotoList(String _username, int page, int perpage, int filter, boolean keywords) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&page=%s&perpage=%s&filter=%s&keywords=%d&lang=%s",
                "app.mobile.getPhotoList", getApiKey(), userLogin.sesskey, _username, page, perpage, PhotoListFilter.getString(filter), keywords ? 1 : 0, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putInt("page", page);
        b.putInt("perpage", perpage);
        b.putInt("perpage", perpage);
        b.putInt("filter", filter);
        b.putBoolean("keywords", keywords);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetUserPhotoListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetUserPhotoListHandler(mContext, b));
        }
        return ret;
    }
    
    /**
     * The filename is inserted as given and not encoded; only the username is encoded.
     */
    public Future<?> deletePhoto(String _username, String filename) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&filename=%s&lang=%s",
                "app.mobile.deletePhoto", getApiKey(), userLogin.sesskey, _username, filename, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("filename", filename);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("DeletePhotoFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret =  this.client.get(url, new DeletePhotoHandler(mContext, b));
        }
        return ret;
    }
    
    public Future<?> getLikedPhotoList(String _username, int page, int perpage) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&page=%s&perpage=%s&lang=%s",
                "app.mobile.getLikedList", getApiKey(), userLogin.sesskey, _username, page, perpage, LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putInt("page", page);
        b.putInt("perpage", perpage);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetLikedPhotoListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetLikedPhotoListHandler(mContext, b));
        }
        return ret;
    }

    /**
     * Uploads a JPEG with its metadata as a multipart POST and tracks its progress in
     * uploadingList.
     */
    public Future<?> uploadPhoto(byte[] ary, UploadBundle uploadBundle, String _username, Bitmap bitmap) {
        
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Unlike the GET methods, an expired session makes this return null at once. No renewal is
        // started and nothing is added to uploadingList.
        if (this.isSessionExpired()) {
            Log.e(DEBUG_TAG, "Cannot upload photo, session is expired. Unlike other APIs, upload photo does not automatically renew session key");
            return null;
        }

        RequestParams params = new RequestParams();
        
        params.put("method", "app.mobile.submitPhoto");
        // The byte array is sent as a stream under the file name upload.jpg.
        params.put("image_file", new ByteArrayInputStream(ary), "upload.jpg");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", _username);
        params.put("description", uploadBundle.description);
        
        // Coordinates are sent as their String.valueOf text, so the server receives the number
        // exactly as Java prints it.
        params.put("latitude", String.valueOf(uploadBundle.latitude));
        params.put("longitude", String.valueOf(uploadBundle.longitude));
        
        params.put("type", uploadBundle.type);
        params.put("lang", LOCALE());
        
        // The mission id is added only when it is non-null and non-empty, so an upload outside a
        // mission omits the field entirely.
        if(uploadBundle.missionId != null && !uploadBundle.missionId.equalsIgnoreCase("")) {
            params.put("mission_id", uploadBundle.missionId);
        }

        Log.d("RFService", "POST: " + BASE_URL + params);
            
        // Keywords become a JSON array of objects holding the keyword and a two-element point
        // array. For example, one tag at x 10, y 20 gives the entry keyword sky with point
        // [10,20].
        JSONArray keywordsJsonArray = new JSONArray();

        for (int i = 0, count = uploadBundle.keywordTags.size(); i < count; i++) {
            KeywordTag ele = uploadBundle.keywordTags.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("keyword", ele.keyword);
                JSONArray jsonArr = new JSONArray();
                jsonArr.put(ele.point.x);
                jsonArr.put(ele.point.y);
                obj.put("point", jsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            keywordsJsonArray.put(obj);
        }
        params.put("keywords", keywordsJsonArray.toString());
        
        UploadProgress progress = new UploadProgress();
        // The id is the upload's start time in whole seconds. Two uploads started within the same
        // second share an id, and getUploadProgressById then returns the earlier entry.
        progress.id = String.valueOf(System.currentTimeMillis() / 1000);
        progress.thumbnail = bitmap;
        progress.progress = 0;
        uploadingList.add(progress);
        
        Bundle b = new Bundle();
        // The id travels in the Bundle so the progress and finish broadcasts can name which
        // uploadingList entry they refer to.
        b.putString("id", progress.id);
        
        // The upload posts to BASE_URL as configured, without the https rewrite used for login and
        // signup.
        Future<?> ret = client.post(BASE_URL, params, new UploadPhotoHandler(mContext, b, progress));
        return ret;
        
    }
    
    /**
     * Identical to uploadPhoto except that the multipart file name is taken from
     * uploadBundle.oldFilename instead of a fixed name.
     */
    public Future<?> uploadPhotoWithOldFilename (byte[] ary, UploadBundle uploadBundle, String _username, Bitmap bitmap) {
        
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (this.isSessionExpired()) {
            Log.e(DEBUG_TAG, "Cannot upload photo, session is expired. Unlike other APIs, upload photo does not automatically renew session key");
            return null;
        }
        
        RequestParams params = new RequestParams();

        params.put("method", "app.mobile.submitPhoto");
        params.put("image_file", new ByteArrayInputStream(ary), uploadBundle.oldFilename);
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", _username);
        params.put("description", uploadBundle.description);
        
        params.put("latitude", String.valueOf(uploadBundle.latitude));
        params.put("longitude", String.valueOf(uploadBundle.longitude));
        
        params.put("type", uploadBundle.type);
        params.put("lang", LOCALE());
        
        // An empty or null mission id leaves the field out, as in uploadPhoto.
        if(uploadBundle.missionId != null && !uploadBundle.missionId.equalsIgnoreCase("")) {
            params.put("mission_id", uploadBundle.missionId);	
        }

        Log.d("RFService", "POST: " + BASE_URL + params);
            
        JSONArray keywordsJsonArray = new JSONArray();

        for (int i = 0, count = uploadBundle.keywordTags.size(); i < count; i++) {
            KeywordTag ele = uploadBundle.keywordTags.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("keyword", ele.keyword);
                JSONArray jsonArr = new JSONArray();
                jsonArr.put(ele.point.x);
                jsonArr.put(ele.point.y);
                obj.put("point", jsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            keywordsJsonArray.put(obj);
        }
        params.put("keywords", keywordsJsonArray.toString());
        
        UploadProgress progress = new UploadProgress();
        progress.id = String.valueOf(System.currentTimeMillis() / 1000);
        progress.thumbnail = bitmap;
        progress.progress = 0;
        uploadingList.add(progress);
        
        Bundle b = new Bundle();
        b.putString("id", progress.id);
        
        Future<?> ret = client.post(BASE_URL, params, new UploadPhotoHandler(mContext, b, progress));
        return ret;

    }
    
    /**
     * Posts an identity image with a country id. An expired session returns null without renewal,
     * and the handler receives no Bundle.
     */
    public Future<?> submitId(byte[] ary, String _username, String countryId) {

        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (this.isSessionExpired()) {
            Log.e(DEBUG_TAG, "Cannot upload photo, session is expired. Unlike other APIs, submit ID does not automatically renew session key");
            return null;
        }
        
        RequestParams params = new RequestParams();

        params.put("method", "123rf.contributor.submitID");
        params.put("submit_image", new ByteArrayInputStream(ary), "submit_image.jpg");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", _username);
        params.put("country", countryId);
        params.put("lang", LOCALE());

        Log.d("RFService", "POST: " + BASE_URL);
        Future<?> ret =  client.post(BASE_URL, params, new SubmitIdHandler(mContext, null));
        return ret;
    
    }
    
    /**
     * Same as submitId, plus first and last names, which are URL-encoded before they go into
     * RequestParams.
     */
    public Future<?> submitIdWithFirstLastName(byte[] ary, String _username, String countryId, String firstname, String lastname) {

        try {
            _username = URLEncoder.encode(_username, "UTF-8");
            firstname = URLEncoder.encode(firstname, "UTF-8");
            lastname = URLEncoder.encode(lastname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (this.isSessionExpired()) {
            Log.e(DEBUG_TAG, "Cannot upload photo, session is expired. Unlike other APIs, submit ID does not automatically renew session key");
            return null;
        }

        RequestParams params = new RequestParams();

        params.put("method", "123rf.contributor.submitID");
        params.put("submit_image", new ByteArrayInputStream(ary), "submit_image.jpg");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", _username);
        params.put("country", countryId);
        params.put("firstname", firstname);
        params.put("lastname", lastname);
        params.put("lang", LOCALE());

        Log.d("RFService", "POST: " + BASE_URL);
        Future<?> ret =  client.post(BASE_URL, params, new SubmitIdHandler(mContext, null));
        return ret;

    }
    
    /**
     * Checks expiry before encoding the username. An expired session returns null without renewal.
     */
    public Future<?> updateAvatar(byte[] ary, String _username) {
        
        if (this.isSessionExpired()) {
            Log.e(DEBUG_TAG, "Cannot upload photo, session is expired. Unlike other APIs, update avatar does not automatically renew session key");
            return null;
        }
        
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        RequestParams params = new RequestParams();

        params.put("method", "app.mobile.updateAvatar");
        params.put("image_file", new ByteArrayInputStream(ary), "update_avatar.jpg");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", _username);
        params.put("lang", LOCALE());
        
        Future<?> ret =  client.post(BASE_URL, params, new UpdateAvatarHandler(mContext, null));
        return ret;
        
    }
    
    /**
     * Only the payment email is URL-encoded for the query. The username, payment method and limit
     * are inserted as given, and the Bundle keeps the raw email.
     */
    public Future<?> updateEarning(String _username, String _paymentMethod, String _email,
            String _paymentLimit) {
        
        String email = "";
        try {
            email = URLEncoder.encode(_email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&pmethod=%s&email=%s&paymentlimit=%s&lang=%s",
                "123rf.contributor.updateEarning", getApiKey(), userLogin.sesskey, _username, _paymentMethod, email,
                _paymentLimit, LOCALE());

        String url = getBaseUrl() + params;
        Log.d("RFService", params);
        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("pmethod", _paymentMethod);
        b.putString("email", _email);
        b.putString("paymentlimit", _paymentLimit);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("UpdatePaymentFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new UpdatePaymentHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * Only the caller's username is encoded; the profile name goes into the query as given.
     */
    public Future<?> getFollowing(String _username, String _profileUsername) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&profile=%s",
                "123rf.contributor.getFollowing", getApiKey(), userLogin.sesskey, _username, _profileUsername);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("profileUsername", _profileUsername);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetFollowingFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetFollowingHandler(mContext, b));
        }
        return ret;
        
    }
    
    public Future<?> getFollowers(String _username, String _profileUsername) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&profile=%s",
                "123rf.contributor.getFollowers", getApiKey(), userLogin.sesskey, _username, _profileUsername);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("profileUsername", _profileUsername);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetFollowersFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetFollowersHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * Both usernames are encoded, and the action string is passed through as given.
     */
    public Future<?> updateFollow(String _username, String _targetUsername, String _action) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
            _targetUsername = URLEncoder.encode(_targetUsername, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&targetuser=%s&action=%s",
                "123rf.contributor.updateFollow", getApiKey(), userLogin.sesskey, _username, _targetUsername, _action);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("targetUsername", _targetUsername);
        b.putString("action", _action);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("UpdateFollowFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret =  this.client.get(url, new UpdateFollowHandler(mContext, b));
        }
        return ret;
        
    }
    
    public Future<?> getEarningsTotal(String _username, String _monthYear) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&monthyear=%s",
                "123rf.contributor.getEarningsTotal", getApiKey(), userLogin.sesskey, _username, _monthYear);

        String url = getBaseUrl() + params;
        
        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("monthyear", _monthYear);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetEarningsFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret =  this.client.get(url, new GetEarningsHandler(mContext, b));
        }
        return ret;
        
    }

    /**
     * Its failure action name, GetUserDownloadListFailed, does not follow the method name, so
     * listeners must use that exact string.
     */
    public Future<?> getDownloadList(String _username) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s",
                "123rf.contributor.getDownloadList", getApiKey(), userLogin.sesskey, _username);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetUserDownloadListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret =  this.client.get(url, new GetDownloadListHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * Carries no username; the like count is requested by filename and session key only.
     */
    public Future<?> getCountImageLike(String _filename) {
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&filename=%s",
                "123rf.mobile.countImageLike", getApiKey(), userLogin.sesskey, _filename);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("filename", _filename);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetCountImageLikeFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetCountImageLikeHandler(mContext, b));
        }
        return ret;
    }
    
    public Future<?> getCheckLightboxImage(String _username, String _filename) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&filename=%s",
                "123rf.mobile.checkLightboxImage", getApiKey(), userLogin.sesskey, _username, _filename);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("filename", _filename);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetCheckLightBoxImageFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetCheckLightBoxImageHandler(mContext, b));
        }
        return ret;
        
    }

    /**
     * The lightbox id, filename and action go into the query unencoded.
     */
    public Future<?> addRemoveLightboxImage(String _username, String lightboxId, String _filename,
            String action) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&lightboxid=%s&filename=%s&action=%s",
                "app.mobile.lb_addremove", getApiKey(), userLogin.sesskey, _username, lightboxId, _filename, action);
        
        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("lightboxId", lightboxId);
        b.putString("filename", _filename);
        b.putString("action", action);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("AddRemoveLightboxImageFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new AddRemoveLightboxImageHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * Page and perpage are formatted with %d, so they must be plain ints.
     */
    public Future<?> getCommentList(String _username, String _filename, int page, int perpage) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&filename=%s&page=%d&perpage=%d",
                "app.mobile.getCommentList", getApiKey(), userLogin.sesskey, _username, _filename, page, perpage);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("filename", _filename);
        b.putInt("page", page);
        b.putInt("perpage", perpage);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetCommentListFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetCommentListHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * Requests page 1 with one item, so the response stays small. Reading the count is left to
     * GetCountCommentHandler.
     */
    public Future<?> getTotalComment(String _username, String _filename) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&filename=%s&page=%d&perpage=%d",
                "app.mobile.getCommentList", getApiKey(), userLogin.sesskey, _username, _filename, 1, 1);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("filename", _filename);

        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetCountCommentFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetCountCommentHandler(mContext, b));
        }
        return ret;
        
    }

    public Future<?> submitComment(String _username, String _comment, String _filename) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // If encoding fails, the comment is sent empty rather than raw.
        String comment = "";
        try {
            comment = URLEncoder.encode(_comment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Bundle b = new Bundle();
        b.putString("username", _username);
        // The Bundle stores the unencoded comment text, while its username is the encoded form.
        b.putString("comment", _comment);
        b.putString("filename", _filename);
        Future<?> ret = null;
        String params = String.format(
                "?method=%s&apikey=%s&sesskey=%s&username=%s&comment=%s&filename=%s&lang=%s",
                "app.mobile.submitComment", getApiKey(), userLogin.sesskey, _username, comment, _filename, LOCALE());

        String url = getBaseUrl() + params;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("SubmitCommentFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new SubmitCommentHandler(mContext, null));
        }
        return ret;
    }

    
    public Future<?> removeComment(String _username, String _filename, String commentId) {
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&username=%s&filename=%s&comment_id=%s",
                "app.mobile.removeComment", getApiKey(), userLogin.sesskey, _username, _filename, commentId);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("commentId", commentId);
        b.putString("filename", _filename);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("DeleteCommentFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new DeleteCommentHandler(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * Identifies the comment by filename and comment id only; no username is sent.
     */
    public Future<?> flagComment(String _filename, String commentId) {
        String params = String.format("?method=%s&apikey=%s&sesskey=%s&filename=%s&comment_id=%s",
                "app.mobile.flagComment", getApiKey(), userLogin.sesskey, _filename, commentId);

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("commentId", commentId);
        b.putString("filename", _filename);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("FlagCommentFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new FlagCommentHandler(mContext, b));
        }
        return ret;
    }

    /**
     * Sent without a session key and without an expiry check, so it always goes out immediately.
     * It can therefore be used before any login exists.
     */
    public Future<?> linkLogin(String _action, String _email, String _deviceid, String _id) {
        String email = "";
        try {
            // If encoding fails, email stays empty and the request goes out without it.
            email = URLEncoder.encode(_email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String params = String.format("?method=%s&apikey=%s&action=%s&email=%s&devicetoken=%s&devicetype=1&id=%s",
                "123rf.mobile.linkLogin", getApiKey(), _action, email, _deviceid, _id);
        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("action", _action);
        b.putString("email", _email);
        b.putString("id", _id);
        b.putString("devicetoken", _deviceid);
        b.putString("devicetype", "1");

        Log.d("RFService", "GET: " + url);
        Future<?> ret = this.client.get(url, new GetLinkLoginHandler(mContext, b));
        return ret;
    }
    
    public Future<?> resendEmailVerification(String _username) {
        // A null username returns null before any encoding or request, so no handler runs.
        if (_username == null) {
            return null;
        }
        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Needs no session key, so there is no expiry check.
        String params = String.format("?method=%s&apikey=%s&username=%s", "app.mobile.resendEmailVeri",
                getApiKey(), _username);

        String url = getBaseUrl() + params;
        
        Log.d("RFService", "GET: " + url);
        Future<?> ret = this.client.get(url, new GetResendEmailHandler(mContext, null));
        return ret;
        
    }
    
    public Future<?> updateDeviceToken(String _username, String _deviceId) {

        try {
            _username = URLEncoder.encode(_username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // userLogin.secret is sent as the hashkey alongside the session key, so both must come
        // from the same login.
        String params = String.format(
                "?method=%s&apikey=%s&sesskey=%s&username=%s&hashkey=%s&devicetoken=%s&devicetype=1&lang=%s",
                "app.mobile.updateDeviceToken", getApiKey(), userLogin.sesskey, _username, userLogin.secret, _deviceId,
                LOCALE());

        String url = getBaseUrl() + params;

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("devicetoken", _deviceId);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetUpdateDeviceTokenFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetUpdateDeviceToken(mContext, b));
        }
        return ret;
        
    }
    
    /**
     * POSTs the raw username and friend id list as form fields; RequestParams carries them
     * unencoded.
     */
    public Future<?> getFriendsListFB(String _username, String _friendIdList) {
        RequestParams params = new RequestParams();

        params.put("username", _username);
        params.put("friendidlist", _friendIdList);
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("method", "app.mobile.getFriendsListFB");

        Bundle b = new Bundle();
        b.putString("username", _username);
        b.putString("friendidlist", _friendIdList);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            // On expiry the renewal helper gets the bare BASE_URL, because the arguments exist
            // only in RequestParams and in the Bundle.
            this.sessionRenewal.renew("GetFriendsListFBFailed", BASE_URL, b);
        } else {
            Log.d("RFService", "POST: " + BASE_URL);
            ret = client.post(BASE_URL, params, new GetFriendsListFBHandler(mContext, null));
        }
        return ret;
    }
    
    public Future<?> getSuggestedUsers(int totalRetrive) {
        RequestParams params = new RequestParams();

        params.put("method", "app.mobile.getRecommendedContri");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        // The username comes from the current login, not from a parameter, so userLogin.username
        // must be set.
        params.put("username", userLogin.username);
        params.put("total", Integer.toString(totalRetrive));
        Bundle b = new Bundle();
        b.putInt("totalRetrive", totalRetrive);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetSuggestedUsersFailed", BASE_URL, b);
        } else {
            Log.d("RFService", "POST: " + BASE_URL);
            ret = client.post(BASE_URL, params, new GetSuggestedUsersHandler(mContext, null));
        }
        return ret;
    }

    public Future<?> getMissionActivity() {
        RequestParams params = new RequestParams();

        params.put("method", "app.mobile.getMissionActivity");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", userLogin.username);
        params.put("lang", LOCALE());
        // Type is fixed to all, and the same value is stored in the Bundle for renewal.
        params.put("type", "all");
        Log.d("RFService", LOCALE());

        Bundle b = new Bundle();
        b.putString("type", "all");
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetMissionActivityFailed", BASE_URL, b);
        } else {
            Log.d("RFService", "POST: " + BASE_URL);
            ret =  client.post(BASE_URL, params, new GetMissionActivityHandler(mContext, null));
        }
        return ret;
    }

    public Future<?> getSearchedUsers(String keywords) {
        RequestParams params = new RequestParams();

        params.put("method", "app.mobile.searchUser");
        params.put("apikey", API_KEY);
        params.put("sesskey", userLogin.sesskey);
        params.put("username", userLogin.username);
        // The search keywords go into the form as given; the logged-in username is sent alongside
        // them.
        params.put("keywords", keywords);

        Bundle b = new Bundle();
        b.putString("keywords", keywords);
        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetSearchUsersFailed", BASE_URL, b);
        } else {
            Log.d("RFService", "POST: " + BASE_URL);
            ret = client.post(BASE_URL, params, new GetSearchUsersHandler(mContext, null));
        }
        return ret;
    }

    public Future<?> getSuggestedKeywords(String keywords) {
        try {
            // Keywords are encoded before being stored, so the Bundle holds the encoded form.
            keywords = URLEncoder.encode(keywords, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String params = String.format("?method=%s&apikey=%s&sesskey=%s&keyword=%s",
                "app.mobile.getSuggestedKeywords", getApiKey(), userLogin.sesskey, keywords);

        String url = getBaseUrl() + params;
        Bundle b = new Bundle();
        b.putString("keywords", keywords);

        Future<?> ret = null;
        if (this.isSessionExpired()) {
            this.sessionRenewal.renew("GetSuggestedKeywordsFailed", url, b);
        } else {
            Log.d("RFService", "GET: " + url);
            ret = this.client.get(url, new GetSuggestedKeywordsHandler(mContext, null));
        }
        return ret;
    }
    
    
    /**
     * processing response once upload completed or failed
     */
    
    private BroadcastReceiver onUploadPhotoFinish = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the finishing broadcast to carry the upload id under the key id.
            String id = intent.getExtras().getString("id");            
            
            UploadProgress progress = getUploadProgressById(id);
            // An unknown id, for example one already removed, is ignored.
            if(progress == null) return;
            
            // Removing the entry releases the list's reference to the thumbnail bitmap.
            uploadingList.remove(progress);
        }
    };
    
    /**
     * processing upload progress updates
     */
    
    private BroadcastReceiver onUploadPhotoProgress = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getExtras().getString("id");            
            
            // Progress for an id no longer in uploadingList is dropped.
            UploadProgress progress = getUploadProgressById(id);
            if(progress == null) return;
            
            // The progress and total are read as int extras and overwrite the entry's previous
            // values.
            progress.progress = intent.getExtras().getInt("progress");
            progress.total = intent.getExtras().getInt("total");
            Log.d("RFService", String.format("Upload Progress, progress %.2f, total %.2f", progress.progress, progress.total));
        }
    };
    
    private BroadcastReceiver onLoginCompleted = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the session with the parcelled login under result. lastRenewal is stamped
            // before saving because saveUserCredentialsToPref persists that field.
            userLogin = intent.getParcelableExtra("result");
            lastRenewal = System.currentTimeMillis() / 1000;
            saveUserCredentialsToPref(userLogin);
        }
    };
    
    private BroadcastReceiver onLinkLoginCompleted = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            RFLogin result = intent.getParcelableExtra("result");
            // Only a result whose status is session, in any case, replaces the current login.
            // Other statuses leave the existing session and preferences unchanged.
            if(result.loginStatus.equalsIgnoreCase("session")) {
                userLogin = result;
                lastRenewal = System.currentTimeMillis() / 1000;
                saveUserCredentialsToPref(userLogin);	
            }
        }
    };
    
    private BroadcastReceiver onGetUserProfileCompleted = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            RFUser user = intent.getExtras().getParcelable("result");
            
            // Profiles are saved only while logged in, and only when the returned username is
            // non-empty and matches the login's username ignoring case. Profiles fetched for other
            // users therefore never overwrite stored data.
            if(userLogin == null || user.username.length() == 0 || !user.username.equalsIgnoreCase(userLogin.username)) return;
            
            // -- saving to preferences

            String _genuine = user.genuine;
            String _firstname = user.firstname;
            String _lastname = user.lastname;
            String _paymentMethod = user.payment_method;
            String _paymentLimit = user.payment_limit;
            String _paymentEmail = user.payment_email;
            String _paymentAdd1 = user.street1;
            String _paymentAdd2 = user.street2;
            String _paymentState = user.state;
            String _paymentCity = user.city;
            String _paymentCountry = user.country;
            String _paymentPoscode = user.postcode;

            // Each field is written under its own key with a separate commit, twelve disk writes
            // in total.
            savePreferencesForKey("kGenuine", _genuine);
            savePreferencesForKey("kFirstname", _firstname);
            savePreferencesForKey("kLastname", _lastname);
            savePreferencesForKey("kPaymentMethod", _paymentMethod);
            savePreferencesForKey("kPaymentLimit", _paymentLimit);
            savePreferencesForKey("kPaymentEmail", _paymentEmail);
            savePreferencesForKey("kPaymentAdd1", _paymentAdd1);
            savePreferencesForKey("kPaymentAdd2", _paymentAdd2);
            savePreferencesForKey("kPaymentState", _paymentState);
            savePreferencesForKey("kPaymentCity", _paymentCity);
            savePreferencesForKey("kPaymentCountry", _paymentCountry);
            savePreferencesForKey("kPaymentPoscode", _paymentPoscode);
            
        }
    };
    
    // -----------------------------

    public UploadProgress getUploadProgressById(String id) {
        // Linear search using exact string comparison, so the first entry whose id matches wins.
        for(UploadProgress e: uploadingList) {
            if(e.id.compareTo(id) == 0) return e;
        }
        return null;
    }
    
    // -----------------------------
    
    /**
     * check if input parameter existed in share preference
     */
    public boolean checkIfValueExistInPreferenceForKey(String key) {
        // A missing key reads as an empty string, so both an absent key and a stored empty value
        // return false.
        String info = getPreferencesForKey(key);
        return info.length() != 0;
    }
    
    /**
     * Persists the login fields plus the current lastRenewal, so callers must update lastRenewal
     * before calling.
     */
    public void saveUserCredentialsToPref(RFLogin _login) {
        savePreferencesForKey("kUsername", _login.username);
        savePreferencesForKey("kSess", _login.sesskey);
        savePreferencesForKey("kSecret", _login.secret);
        savePreferencesForKey("kLightBoxId", _login.lightboxid);
        // The period and renewal time are stored as decimal text, because every preference value
        // here is a String.
        savePreferencesForKey("kPeriod", Long.toString(_login.period));
        savePreferencesForKey("kLastRenewal", Long.toString(lastRenewal));
    }

    public void savePreferencesForKey(String key, String value) {
        // Opens the shared PREF_NAME file in private mode, readable only by this app.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        editor.commit();
    }

    public void deletePreferencesForKey(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Clears every key in the file, including the stored credentials and profile fields.
     */
    public void clearAllPreferences() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public String getPreferencesForKey(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing keys yield an empty string, never null, which
        // checkIfValueExistInPreferenceForKey relies on.
        String savedString = sharedPreferences.getString(key, "");
        return savedString;
    }
   
    //-----------------------------
    
    public static final String md5(final String s) {

        // Stays empty if MD5 is unavailable, so callers then receive an empty string instead of a
        // digest.
        String digest = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digester.update(s.getBytes());
            byte[] bytes = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {

                // Masking with 0xFF turns a negative byte into 0 to 255. For example, -1 gives ff,
                // and 10 gives a, which is then padded to 0a, so the result is always 32 lowercase
                // hex characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1)
                    hexString.append('0');

                hexString.append(hex);
            }

            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
    
}
