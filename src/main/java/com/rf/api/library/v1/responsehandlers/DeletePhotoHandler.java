/*
 * Handles the HTTP reply to a delete-photo request and announces the outcome as a local broadcast.
 * A transport failure broadcasts FAILED straight away. A successful body is parsed on a background
 * thread into an RFResponse, whose stat decides in onParsed between COMPLETED and FAILED. The
 * error code and message from an err element are stored in this handler's fields during parsing
 * and attached to the FAILED broadcast.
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

public class DeletePhotoHandler extends AsyncHttpResponseHandler {

    private Context uaContext;
    private LocalBroadcastManager bm;
    private Bundle uaBundle;

    /**
     * Set while an err element is parsed, and sent with FAILED.
     */
    protected String errCode = "";
    /**
     * Like errCode, this starts empty, so a FAILED reply with no err element carries empty
     * strings.
     */
    private String errMsg = "";

    public static final String FAILED = "DeletePhotoFailed";
    public static final String COMPLETED = "DeletePhotoCompleted";

    public DeletePhotoHandler(Context context, Bundle bundle) {
        this.uaContext = context;
        this.bm = LocalBroadcastManager.getInstance(uaContext);
        this.uaBundle = bundle;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        // No parsing happens on this path, so the broadcast carries only the caller's Bundle
        // extras.
        Intent iDeletePhoto = new Intent(FAILED);

        if (uaBundle != null) {
            iDeletePhoto.putExtras(uaBundle);
        }

        bm.sendBroadcast(iDeletePhoto);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // Runs the single AsyncTask this instance owns; an AsyncTask executes only once, so a
        // second success on the same handler throws.
        parseTask.execute(content);
    }

    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {

        @Override
        protected RFResponse doInBackground(String... strings) {

            String respXml = strings[0];
            RFResponse response = null;

            //Using Xml Pull Parser
            try {
                // Parse errors are printed and yield null, which onParsed reports as FAILED with
                // no error extras.
                response = parse(respXml);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(RFResponse response) {
            super.onPostExecute(response);
            onParsed(response);
        }

        private RFResponse parse(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // Advances to the root start tag so its stat attribute can be read.
            parser.nextTag();

            return readResponse(parser);
        }

        private RFResponse readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Reads the stat attribute of <rsp>, then its child elements.
            RFResponse rfResponse = new RFResponse();

            // stat is taken from the root before require confirms the root is rsp; any other root
            // makes require throw.
            rfResponse.stat = parser.getAttributeValue(null, "stat");
            parser.require(XmlPullParser.START_TAG, null, "rsp");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                // The err element's code and errcode attributes are written to the handler's
                // errCode and errMsg fields, not to rfResponse.
                if (name.equals("err")) {
                    errCode = parser.getAttributeValue(null, "code");
                    errMsg = parser.getAttributeValue(null, "errcode");
                } else {
                    skip(parser);
                }
            }

            return rfResponse;
        }

        // Consumes the current element and everything nested in it by tracking depth; for
        // <p><q/></p>, depth moves 1, 2, 1, 0 and stops at the end of p.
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
        Intent iDeletePhoto;

        if (response != null) {
            // A missing stat counts as failure, since the constant is on the left of equals.
            if ("ok".equals(response.stat)) {
                iDeletePhoto = new Intent(COMPLETED);
                iDeletePhoto.putExtra("result", response);
            } else {
                iDeletePhoto = new Intent(FAILED);
                iDeletePhoto.putExtra("err_code", errCode);
                iDeletePhoto.putExtra("err_message", errMsg);
            }
        } else {
            iDeletePhoto = new Intent(FAILED);
        }

        // Added to every outcome, so receivers get whatever the caller put in the Bundle alongside
        // the result or error extras.
        if (uaBundle != null) {
            iDeletePhoto.putExtras(uaBundle);
        }

        bm.sendBroadcast(iDeletePhoto);
    }
}
