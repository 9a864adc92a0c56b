package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFStatus;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the response of a request that checks if a specified image is a
 * part of any LightBoxes.
 */
public class GetCheckLightBoxImageHandler extends AsyncHttpResponseHandler {
    /**
     * COMPLETED is an Intent Action that is broadcast locally. It indicates
     * that the method request has completed; the parsed status is attached as
     * the "result" extra.
     */
    public static final String COMPLETED = "GetCheckLightBoxImageCompleted";

    /**
     * FAILED is an Intent Action that is broadcast locally. It indicates that
     * the request has failed.
     */
    public static final String FAILED = "GetCheckLightBoxImageFailed";
    /**
     * uaBundle is the data will carry to the caller.
     */
    private Bundle uaBundle;
    /**
     * Context of control
     */
    private Context uaContext;

    /**
     * LocalBroadcastManager makes sure data will not leak outside of
     * application.
     */
    private LocalBroadcastManager bm;
    /**
     * Set while an "err" element is parsed, and sent by onParsed as err_code and err_message.
     */
    protected String errCode = "";
    private String errMsg = "";

    /**
     * Initialize GetCheckLightBoxImageHandler
     *
     * @param context
     *            of control
     * @param bundle - extras that are attached to every broadcast
     */
    public GetCheckLightBoxImageHandler(Context context, Bundle bundle) {

        uaContext = context;
        bm = LocalBroadcastManager.getInstance(uaContext);

        uaBundle = bundle;

    }

    @Override
    public void onFailure(Throwable error, String content) {

        super.onFailure(error, content);

        // Every failure is broadcast here, including interrupted requests.
        Intent intent = new Intent(GetCheckLightBoxImageHandler.FAILED);
        if (uaBundle != null) {
            intent.putExtras(uaBundle);
        }
        bm.sendBroadcast(intent);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // Parsing runs on a background thread, and onParsed runs afterwards through onPostExecute.
        // An AsyncTask executes only once, so each handler serves a single response.
        parseTask.execute(content);
    }

    private AsyncTask<String, Integer, RFStatus> parseTask = new AsyncTask<String, Integer, RFStatus>() {
        @Override
        protected RFStatus doInBackground(String... params) {

            String content = params[0];
            RFStatus list = null;
            try {
                list =  parse(content);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stays null on a parse error, which onParsed reports as FAILED with no error extras.
            return list;
        }

        @Override
        protected void onPostExecute(RFStatus msg) {
            super.onPostExecute(msg);
            onParsed(msg);
        }


        private RFStatus parse(String content) throws XmlPullParserException,
            IOException {

            XmlPullParser parser = Xml.newPullParser();
              parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                        false);
                parser.setInput(new StringReader(content));
                // Moves to the root start tag past whitespace and the prolog, and throws if other
                // content comes first.
                parser.nextTag();
                return readStatus(parser);
        }

        private RFStatus readStatus(XmlPullParser parser)
            throws XmlPullParserException, IOException {
            RFStatus response = new RFStatus();

            response.stat = parser.getAttributeValue(null, "stat");

            // "stat" is read before this line, so it comes from the root element. require throws
            // if the root is not "rsp".
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // "err" must match exactly, but "status" below matches in any case.
                if (name.equals("err")) {
                    errCode = parser.getAttributeValue(null, "code");
                    errMsg = parser.getAttributeValue(null, "errcode");
                } else if (name.equalsIgnoreCase("status")) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the loop resumes at the next sibling. For <status>1</status>, status becomes
                    // "1".
                    response.status = parser.nextText();
                } else {
                    skip(parser);
                }
            }
            return response;

        }

        /**
         * Skips the current element, including all nested elements.
         */
        private void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nesting so the walk stops on the matching end tag. For <a><b/></a>: <b> makes
            // depth 2, </b> makes it 1, </a> makes it 0.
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

    /**
     * Broadcast local response, if it is valid.
     *
     * @param result describing the message of response.
     */
    public void onParsed(RFStatus result) {
        Intent intent;
        if (result != null) {

            if ("ok".equals(result.stat)) {
                intent = new Intent(COMPLETED);
                intent.putExtra("result", result);
            } else {
                intent = new Intent(GetCheckLightBoxImageHandler.FAILED);
                intent.putExtra("err_code", errCode);
                intent.putExtra("err_message", errMsg);

            }
        } else {
            intent = new Intent(GetCheckLightBoxImageHandler.FAILED);
        }
        // The caller's extras go in last, so bundle keys named "result", "err_code" or
        // "err_message" replace the values set above.
        if (uaBundle != null) {
            intent.putExtras(uaBundle);
        }
        bm.sendBroadcast(intent);
    }
}
