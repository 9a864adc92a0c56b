/*
 * Handles the HTTP reply to a delete-comment request and reports the outcome as a local broadcast.
 * A failed request broadcasts FAILED unless its cause is an interrupted I/O. A successful body is
 * parsed off the main thread into an RFResponse. onParsed then broadcasts COMPLETED with it, or
 * FAILED with the error code and message read from its err element. The error details are kept on
 * the RFResponse itself, so each parse carries its own.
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

public class DeleteCommentHandler extends AsyncHttpResponseHandler {

    private Context mContext;
    private LocalBroadcastManager bm;
    private Bundle mBundle;

    public static final String FAILED = "DeleteCommentFailed";
    public static final String COMPLETED = "DeleteCommentCompleted";

    public DeleteCommentHandler(Context context, Bundle bundle) {
        this.mContext = context;
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them.
        this.bm = LocalBroadcastManager.getInstance(mContext);
        this.mBundle = bundle;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        // Interrupted (cancelled) requests are not reported as failures
        Throwable cause = error.getCause();
        // The match compares toString, which is the bare class name only when the cause has no
        // message. Any other cause, or no cause at all, is broadcast as FAILED with the caller's
        // Bundle.
        if (cause == null || !cause.toString().equals("java.io.InterruptedIOException")) {
            Intent iDeleteComment = new Intent(FAILED);

            if (mBundle != null) {
                iDeleteComment.putExtras(mBundle);
            }

            bm.sendBroadcast(iDeleteComment);
        }
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // Each instance holds one AsyncTask, which runs only once, so one handler serves one
        // successful reply.
        parseTask.execute(content);
    }

    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {

        @Override
        protected RFResponse doInBackground(String... strings) {

            String respXml = strings[0];
            RFResponse response = null;

            //Using Xml Pull Parser
            try {
                // Parse errors are printed and leave response null, which onParsed reports as
                // FAILED without error extras.
                response = parse(respXml);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(RFResponse rfResponse) {
            super.onPostExecute(rfResponse);
            onParsed(rfResponse);
        }

        private RFResponse parse(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // Positions the parser on the root start tag before readResponse reads its stat
            // attribute.
            parser.nextTag();

            return readResponse(parser);
        }

        private RFResponse readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Reads the stat attribute of <rsp>, then its child elements.
            RFResponse rfResponse = new RFResponse();

            rfResponse.stat = parser.getAttributeValue(null, "stat");
            // Throws unless the root is rsp, which makes doInBackground return null.
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // Takes the code attribute as errCode and the errcode attribute as errMsg; every
                // other child element is skipped whole.
                if (name.equals("err")) {
                    rfResponse.errCode = parser.getAttributeValue(null, "code");
                    rfResponse.errMsg = parser.getAttributeValue(null, "errcode");
                } else {
                    skip(parser);
                }
            }

            return rfResponse;
        }

        // Depth counting consumes the current element and its subtree; for <x><y></y></x>, depth
        // goes 1, 2, 1, 0 and stops on the end of x.
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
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

    public void onParsed(RFResponse response) {
        Intent iDeleteComment;

        if (response != null) {
            // A null or non-ok stat falls to FAILED. That broadcast carries errCode and errMsg,
            // which stay null if the reply had no err element.
            if ("ok".equals(response.stat)) {
                iDeleteComment = new Intent(COMPLETED);
                iDeleteComment.putExtra("result", response);
            } else {
                iDeleteComment = new Intent(FAILED);
                iDeleteComment.putExtra("err_code", response.errCode);
                iDeleteComment.putExtra("err_message", response.errMsg);
            }
        } else {
            iDeleteComment = new Intent(FAILED);
        }

        // The Bundle's extras are added after the result extras, so a Bundle key with the same
        // name replaces them.
        if (mBundle != null) {
            iDeleteComment.putExtras(mBundle);
        }

        bm.sendBroadcast(iDeleteComment);
    }
}
