/*
 * Sends a local broadcast reporting whether the server accepted a device token update. HTTP-level
 * failures broadcast FAILED directly. A successful body goes to an AsyncTask that parses the XML
 * rsp element in the background, keeping only its stat attribute and any err element. onParsed
 * then broadcasts COMPLETED with the RFResponse when stat is "ok", or FAILED otherwise. errCode
 * and errMsg are fields that the parser sets and onParsed reads, so both must run on the same
 * handler instance.
 */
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
 * Http response handler
 */
public class GetUpdateDeviceToken extends AsyncHttpResponseHandler {
    /**
     * Action names for the broadcasts; receivers filter on these strings.
     */
    public static final String COMPLETED        = "GetUpdateDeviceTokenCompleted";

    public static final String FAILED           = "GetUpdateDeviceTokenFailed";

    private LocalBroadcastManager bm            = null;

    /**
     * Caller extras added to every outgoing broadcast; null means none.
     */
    private Bundle lBundle                      = null;

    private Context lContext                    = null;

    /**
     * Set while an err element is parsed, and sent with FAILED.
     */
    protected String errCode             = "";

    /**
     * Taken from the errcode attribute of err and sent as err_message.
     */
    private String errMsg                       = "";

    /**
     * @param  context Context
     * @param  b       Bundle
     */
    public GetUpdateDeviceToken(Context context, Bundle b)
    {
        lContext = context;
        bm       = LocalBroadcastManager.getInstance(lContext);
        lBundle  = b;
    }

    /**
     * Override error handler.
     * @param  error   Throwable
     * @param  content String
     */
    @Override
    public void onFailure(Throwable error, String content)
    {
        super.onFailure(error, content);
        Intent intent = new Intent(FAILED);
        if(lBundle != null) intent.putExtras(lBundle);
        // A transport failure carries no err_code or err_message, only the caller's extras.
        bm.sendBroadcast(intent);
    }

    /**
     * Override success handler.
     * @param  content String
     */
    @Override
    public void onSuccess(String content)
    {
        super.onSuccess(content);
        // Parsing runs off the main thread. The task is one AsyncTask object, which the platform
        // lets execute only once, so one handler serves one response.
        parseTask.execute(content);
    }

    /**
     * Broadcasts the parse result.
     * @param  resInfo RFResponse
     */
    public void onParsed(RFResponse resInfo)
    {
        Intent intent = null;
        // Three outcomes: null means the parse threw, a stat other than "ok" means a server error
        // with codes attached, and "ok" means success with the RFResponse as the result extra.
        if(resInfo != null){
            if("ok".equals(resInfo.stat)){
                intent = new Intent(COMPLETED);
                intent.putExtra("result", resInfo);
            }else{
                intent = new Intent(FAILED);
                intent.putExtra("err_code", errCode);
                intent.putExtra("err_message", errMsg);
            }
        }else{
            intent = new Intent(FAILED);
        }
        // putExtras is applied after the handler's own extras, so a caller key named result or
        // err_code would replace them.
        if(lBundle != null) intent.putExtras(lBundle);
        bm.sendBroadcast(intent);
    }

    /**
     * Parse task.
     */
    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>()
    {
        /**
         * Parsing response in background.
         * @param  strings array of string
         * @return RFResponse
         */
        @Override
        protected RFResponse doInBackground(String... strings)
        {
            String content      = strings[0];
            RFResponse _res     = null;
            try {
                // XML and IO errors are printed and swallowed, leaving _res null.
                _res = parse(content);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return _res;
        }

        @Override
        protected void onPostExecute(RFResponse result)
        {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground and passes along its result, including
            // null.
            onParsed(result);
        }

        /**
         * Parse the string input.
         * @param  in The string input
         * @return RFResponse
         */
        private RFResponse parse(String in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            // Advances to the first start tag, which must be rsp for readUpdateDeviceToken.
            parser.nextTag();
            return readUpdateDeviceToken(parser);
        }

        /**
         * Read update device token.
         * @param  parser XmlPullParser
         * @return RFResponse
         */
        private RFResponse readUpdateDeviceToken(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFResponse _info = new RFResponse();

            // stat is read while the parser is still on rsp; a missing attribute gives null, which
            // onParsed treats as failure.
            _info.stat = parser.getAttributeValue(null, "stat");

            parser.require(XmlPullParser.START_TAG, null, "rsp");
            // Walks the direct children of rsp until its end tag; err is read where it stands and
            // every other child is skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if (name.equals("err")) {
                    errCode = parser.getAttributeValue(null, "code");
                    errMsg  = parser.getAttributeValue(null, "errcode");
                } else {
                    skip(parser);
                }
            }

            return _info;
        }

        /**
         * Skip parser tag.
         * @param  parser XmlPullParser
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Starts at depth 1 for the current tag. For <a><b/></a> the events are b start (2), b
            // end (1) and a end (0), so it stops on a's end tag.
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
