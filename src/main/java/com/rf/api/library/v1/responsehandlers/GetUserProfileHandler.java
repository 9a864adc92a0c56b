/*
 * Turns an XML user profile response into an RFUser and broadcasts it locally. HTTP failures
 * broadcast FAILED at once. A successful body is parsed by an AsyncTask off the main thread, where
 * readUserProfile walks the children of rsp. It fills scalar fields from leaf elements through
 * readText and hands the payment and address sections to readPayment and readAddress, which fill
 * the same RFUser. onPostExecute then passes the result to onParsed, which broadcasts COMPLETED
 * with the user as the result extra when stat is "ok", or FAILED otherwise.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFUser;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetUserProfileHandler extends AsyncHttpResponseHandler{
    /**
     * Action names for the broadcasts; receivers filter on these strings.
     */
    public static final String COMPLETED			    = "GetUserProfileCompleted";

    public static final String FAILED				    = "GetUserProfileFailed";

    private LocalBroadcastManager bm			        = null;

    /**
     * Caller extras copied onto every broadcast; null means none.
     */
    private Bundle upBundle					            = null;

    private Context upContext					        = null;

    /**
     * GetUserProfileHandler construct
     */
    public GetUserProfileHandler(Context context, Bundle b) {
        upContext       = context;
        // LocalBroadcastManager delivers within the app's own process; it is looked up once and
        // reused for every broadcast.
        bm              = LocalBroadcastManager.getInstance(upContext);
        upBundle		= b;
    }

    @Override
    public void onFailure(Throwable error, String content)
    {
        super.onFailure(error, content);
        Intent intent 		= new Intent(FAILED);
        if(upBundle != null) intent.putExtras(upBundle);
        // No parsing is attempted after an HTTP failure, so only the caller's extras go out with
        // FAILED.
        bm.sendBroadcast(intent);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // The parse runs in the background. The AsyncTask is a single field and can execute only
        // once, so each handler instance handles one response.
        parseTask.execute(content);
    }

    /**
     * On parsed
     * @param  usrProfile the user profile
     */
    public void onParsed(RFUser usrProfile)
    {
        Intent intent = null;
        // Null means the parse threw, and a stat other than "ok" means the server reported a
        // problem. Both give FAILED, which carries no error detail in this handler.
        if(usrProfile != null){
            if("ok".equals(usrProfile.stat)){
                intent = new Intent(COMPLETED);
                intent.putExtra("result", usrProfile);
            }else{
                intent = new Intent(FAILED);
            }
        }else{
            intent = new Intent(FAILED);
        }
        // The caller's extras are merged last, so they also reach receivers of COMPLETED.
        if(upBundle != null) intent.putExtras(upBundle);
        bm.sendBroadcast(intent);
    }

    /**
     * Parsing task
     */
    private AsyncTask<String, Integer, RFUser> parseTask = new AsyncTask<String, Integer, RFUser>()
    {
        @Override
        protected RFUser doInBackground(String... strings)
        {
            String content		    = strings[0];
            RFUser up	            = null;
            try {
                // XML and IO errors are printed and swallowed, leaving up null, which onParsed
                // turns into FAILED.
                up		            = parse(content);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return up;
        }

        @Override
        protected void onPostExecute(RFUser result)
        {
            super.onPostExecute(result);
            // Runs on the main thread, so onParsed and its broadcast happen there.
            onParsed(result);
        }

        /**
         * Parse the input string
         * @param  in The input string
         * @return RFUser User profile
         */
        private RFUser parse(String in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            // Moves to the root start tag, which readUserProfile requires to be rsp.
            parser.nextTag();
            return readUserProfile(parser);
        }

        /**
         * Read user profile from parser
         * @param  parser XmlPullParser
         * @return RFUser User profile object
         */
        private RFUser readUserProfile(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFUser up 	                    = new RFUser();
            // stat is read before require, while the parser is on rsp; a missing attribute gives
            // null and so FAILED.
            up.stat 					    = parser.getAttributeValue(null, "stat");

            parser.require(XmlPullParser.START_TAG, null, "rsp");
            // Each pass handles one direct child of rsp. Known leaves are read with readText,
            // payment and address descend into their own readers, and anything unrecognised is
            // skipped along with its subtree.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String name = parser.getName();

                if(name.equals("profile")){
                    // The username comes from an attribute of profile, not from element text.
                    up.username 			= parser.getAttributeValue(null, "username");

                }else if(name.equals("user_firstname")){
                    up.firstname 			= readText(parser, "user_firstname");

                }else if(name.equals("user_lastname")){
                    up.lastname 			= readText(parser, "user_lastname");

                }else if(name.equals("user_email")){
                    up.email 			    = readText(parser, "user_email");

                }else if(name.equals("user_country")){
                    up.country 			    = readText(parser, "user_country");

                }else if(name.equals("user_activation")){
                    // Activation is true only when the text, uppercased in the English locale,
                    // equals YES, so "yes" and "Yes" also count; an empty element gives false.
                    up.activation 			= readText(parser, "user_activation").toUpperCase(Locale.ENGLISH).equals("YES") ? true : false;

                }else if(name.equals("user_genuine")){
                    up.genuine 			    = readText(parser, "user_genuine");

                }else if(name.equals("followers_total")){
                    String _followers_total = readText(parser, "followers_total");
                    // An empty element, which readText returns as "" when there is no text, counts
                    // as 0 followers.
                    if(!_followers_total.equals("")){
                        up.followers_total  = Integer.parseInt(_followers_total);
                    }else{
                        up.followers_total  =0;
                    }

                }else if(name.equals("followings_total")){
                    String _followings_total    = readText(parser, "followings_total");
                    // Same rule as followers: empty text gives 0, and otherwise the text is parsed
                    // as an integer.
                    if(!_followings_total.equals("")){
                        up.followings_total     = Integer.parseInt(_followings_total);
                    }else{
                        up.followings_total = 0;
                    }

                }else if(name.equals("published_total")){
                    String _published_total     = readText(parser, "published_total");
                    if(!_published_total.equals("")){
                        // Only published_total also falls back to 0 when the text is not a number,
                        // for example "12a".
                        try{
                            up.published_total  = Integer.parseInt(_published_total);
                        }catch (Exception e){
                            up.published_total  = 0;
                        }
                    }else{
                        up.published_total      = 0;
                    }

                }else if(name.equals("user_total_stars")){
                    String _user_total_stars    = readText(parser, "user_total_stars");
                    // Empty text gives 0 stars; otherwise the text is parsed as an integer.
                    if(!_user_total_stars.equals("")){
                        up.user_total_stars     = Integer.parseInt(_user_total_stars);
                    }else{
                        up.user_total_stars     = 0;
                    }

                }else if(name.equals("payment")){
                    // readPayment and readAddress fill and return the same RFUser object, so this
                    // reassignment leaves up pointing at it.
                    up = readPayment(parser, up);

                }else if(name.equals("address")){
                    up = readAddress(parser, up);

                }else{
                    skip(parser);
                }
            }

            return up;
        }

        /**
         * Read user payment information
         * @param  parser XmlPullParser
         * @param  up User Object Profile container
         * @return RFUser User object profile
         */
        private RFUser readPayment(XmlPullParser parser, RFUser up) throws XmlPullParserException, IOException {
            // Reads the children of payment until its end tag. Fields whose child elements are
            // absent keep their previous values.
            parser.require(XmlPullParser.START_TAG, null, "payment");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    String name = parser.getName();
                    if(name.equals("method")){
                        up.payment_method 		= readText(parser, "method");

                    }else if(name.equals("email")){
                        up.payment_email 		= readText(parser, "email");

                    }else if(name.equals("limit")){
                        up.payment_limit 		= readText(parser, "limit");

                    }else{
                        skip(parser);
                }
            }

            return up;
        }

        /**
         * Read user Address profile
         * @param  parser XmlPullParser
         * @param  up RFUser Profile object container
         * @return RFUser User profile object
         */
        private RFUser readAddress(XmlPullParser parser, RFUser up) throws XmlPullParserException, IOException {
            // Reads the children of address until its end tag, filling only the five known fields
            // and skipping any other element.
            parser.require(XmlPullParser.START_TAG, null, "address");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    String name = parser.getName();
                    if(name.equals("street1")){
                        up.street1 		= readText(parser, "street1");

                    }else if(name.equals("street2")){
                        up.street2 		= readText(parser, "street2");

                    }else if(name.equals("city")){
                        up.city			= readText(parser, "city");

                    }else if(name.equals("state")){
                        up.state		= readText(parser, "state");

                    }else if(name.equals("postcode")){
                        up.postcode 	= readText(parser, "postcode");

                    }else {
                        skip(parser);
                }
            }

            return up;
        }

        /**
         * Read the text of the given tag
         * @param  parser XmlPullParser
         * @param  tag String tag
         * @return String the text
         */
        private String readText(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, tag);
            // The text stays empty when the element has none: for <city/> the next event is the
            // end tag, so "" is returned.
            String text = "";
            if (parser.next() == XmlPullParser.TEXT) {
                text = parser.getText();
                // After the text, nextTag moves to the end tag, which the require below then
                // checks.
                parser.nextTag();
            }
            // Leaves the parser on the element's end tag, which the caller's next() then moves
            // past.
            parser.require(XmlPullParser.END_TAG, null, tag);
            return text;
        }

        /**
         * Skip the tag
         * @param  parser XmlPullParser
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Depth counts nesting from the current start tag. For <x><y/></x> it goes 2, 1, 0,
            // ending on x's end tag so the caller's loop continues with x's next sibling.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    };
}
