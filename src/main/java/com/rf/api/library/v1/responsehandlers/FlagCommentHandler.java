package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the response of a request that flags a comment.
 */
public class FlagCommentHandler extends AsyncHttpResponseHandler {

    /**
     * FAILED is an Intent Action that is broadcast locally. It indicates that
     * the method request has failed.
     */
    public static final String FAILED = "FlagCommentFailed";

    /**
     * COMPLETED is an Intent Action that is broadcast locally. It indicates
     * that the method request has completed; the parsed response is attached
     * as the "result" extra.
     */
    public static final String COMPLETED = "FlagCommentCompleted";

    /**
     * bundle is going to carry data to the caller of the method.
     */
    private Bundle mBundle;

    /**
     * LocalBroadcastManager makes sure data will not leak outside of
     * application.
     */
    private LocalBroadcastManager bm;
    private Context mContext;

    /**
     * @param context
     * @param bundle - extras that are attached to every broadcast.
     */
    public FlagCommentHandler(Context context, Bundle bundle) {
        mContext = context;
        // The broadcast manager is looked up once here and then used for every broadcast this
        // handler sends.
        bm = LocalBroadcastManager.getInstance(mContext);
        mBundle = bundle;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        // Throwable.toString() adds ": message" when a message is set, so only an
        // InterruptedIOException cause with no message matches. That case sends no broadcast at
        // all.
        if (error.getCause() == null || !error.getCause().toString().equals("java.io.InterruptedIOException")) {
            Intent intent = new Intent(FlagCommentHandler.FAILED);
            if (mBundle != null) {
                intent.putExtras(mBundle);
            }
            bm.sendBroadcast(intent);
        }
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // Parsing runs on a background thread, and onParsed runs afterwards through onPostExecute.
        // An AsyncTask executes only once, so each handler instance serves a single response.
        parseTask.execute(content);
    }

    /**
     * AsyncTask to parse HTTPResponseMessage.
     */
    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {

        @Override
        protected RFResponse doInBackground(String... params) {

            String content = params[0];
            RFResponse list = null;
            try {

                list = parse(content);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stays null when the XML could not be parsed. onParsed reports that as FAILED with no
            // error extras.
            return list;
        }

        @Override
        protected void onPostExecute(RFResponse msg) {
            super.onPostExecute(msg);
            onParsed(msg);
        }

        /**
         * parse HTTPResponseMessage as xml.
         */
        private RFResponse parse(String content)
                throws XmlPullParserException, IOException {

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names such as "rsp" are matched exactly as
            // written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(content));
            // Moves to the root start tag past whitespace and the prolog, and throws if other
            // content comes first.
            parser.nextTag();
            return readResponse(parser);
        }

        private RFResponse readResponse(XmlPullParser parser)
                throws XmlPullParserException, IOException {

            RFResponse response = new RFResponse();
            // This is read before require, so it comes from the root element. require then throws
            // if the root is not "rsp".
            response.stat = parser.getAttributeValue(null, "stat");

            parser.require(XmlPullParser.START_TAG, null, "rsp");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("err")) {
                    response.errCode = parser.getAttributeValue(null, "code");
                    response.errMsg = parser.getAttributeValue(null, "errcode");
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
     * Broadcasts the parsed response.
     */
    public void onParsed(RFResponse response) {

        Intent intent;

        if (response != null) {

            if ("ok".equals(response.stat)) {
                intent = new Intent(FlagCommentHandler.COMPLETED);
                intent.putExtra("result", response);
            } else {
                intent = new Intent(FlagCommentHandler.FAILED);
                intent.putExtra("err_code", response.errCode);
                intent.putExtra("err_message", response.errMsg);
            }
        } else {
            intent = new Intent(FlagCommentHandler.FAILED);
        }

        // The caller's extras are added last, so a bundle key named "result", "err_code" or
        // "err_message" replaces the value set above.
        if (mBundle != null) {
            intent.putExtras(mBundle);

        }
        bm.sendBroadcast(intent);
    }

}
