/*
 * Handles the HTTP reply to a lightbox add or remove request and reports the outcome as a local
 * broadcast. A transport failure broadcasts FAILED at once. A successful body is parsed as XML on
 * a background thread by parseTask, whose onPostExecute hands the RFStatus to onParsed on the main
 * thread. onParsed sends COMPLETED with the status, or FAILED with the error code and message that
 * parsing stored in this handler's fields. The caller's Bundle is copied onto every broadcast.
 */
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

public class AddRemoveLightboxImageHandler extends AsyncHttpResponseHandler {

    private Context uaContext;
    private LocalBroadcastManager bm;
    private Bundle uaBundle;

    /**
     * Set while an err element is parsed, and sent with FAILED.
     */
    protected String errCode = "";
    private String errMsg = "";

    public static final String FAILED = "AddRemoveLightboxImageFailed";
    public static final String COMPLETED = "AddRemoveLightboxImageCompleted";

    public AddRemoveLightboxImageHandler(Context context, Bundle bundle) {
        this.uaContext = context;
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        this.bm = LocalBroadcastManager.getInstance(uaContext);
        this.uaBundle = bundle;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        Intent iAddRemoveLightboxImage = new Intent(FAILED);

        if (uaBundle != null) {
            iAddRemoveLightboxImage.putExtras(uaBundle);
        }

        bm.sendBroadcast(iAddRemoveLightboxImage);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // An AsyncTask runs only once, so each handler instance can parse only one successful
        // reply; a second execute call throws.
        parseTask.execute(content);
    }

    private AsyncTask<String, Integer, RFStatus> parseTask = new AsyncTask<String, Integer, RFStatus>() {

        @Override
        protected RFStatus doInBackground(String... strings) {

            String respXml = strings[0];
            RFStatus status = null;

            //Using Xml Pull Parser
            try {
                // A parse error is printed and leaves status null, which onParsed turns into a
                // bare FAILED broadcast.
                status = parse(respXml);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return status;
        }

        @Override
        protected void onPostExecute(RFStatus status) {
            super.onPostExecute(status);
            onParsed(status);
        }

        private RFStatus parse(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // Moves to the first start tag, the root element, so readStatus can read its
            // attributes.
            parser.nextTag();

            return readStatus(parser);
        }

        private RFStatus readStatus(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Reads the stat attribute of <rsp>, then its child elements.
            RFStatus status = new RFStatus();

            // Read before require, while the parser still sits on the root start tag. require then
            // throws unless that tag is rsp.
            status.stat = parser.getAttributeValue(null, "stat");

            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // The err element's code attribute goes to errCode and its errcode attribute to
                // errMsg, both on the handler rather than on the status.
                if (name.equals("err")) {
                    errCode = parser.getAttributeValue(null, "code");
                    errMsg = parser.getAttributeValue(null, "errcode");
                } else if (name.equalsIgnoreCase("action")) {
                    // nextText consumes the action element through its end tag, so the loop
                    // resumes at the next sibling.
                    status.status = parser.nextText();
                } else {
                    skip(parser);
                }
            }

            return status;
        }

        // Skips the current element and all its children by counting depth. For <a><b/></a>, the
        // start of b raises depth to 2, its end lowers it to 1, and the end of a brings it to 0.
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

    public void onParsed(RFStatus response) {
        Intent iAddRemoveLightboxImage;

        if (response != null) {
            // Putting the constant first also treats a missing stat as failure.
            if ("ok".equals(response.stat)) {
                iAddRemoveLightboxImage = new Intent(COMPLETED);
                iAddRemoveLightboxImage.putExtra("result", response);
            } else {
                iAddRemoveLightboxImage = new Intent(FAILED);
                iAddRemoveLightboxImage.putExtra("err_code", errCode);
                iAddRemoveLightboxImage.putExtra("err_message", errMsg);
            }
        } else {
            iAddRemoveLightboxImage = new Intent(FAILED);
        }

        if (uaBundle != null) {
            iAddRemoveLightboxImage.putExtras(uaBundle);
        }

        bm.sendBroadcast(iAddRemoveLightboxImage);
    }
}
