/*
 * Turns the callbacks of one photo upload request into local broadcasts. Start, byte progress and
 * failure are announced directly, while a successful XML reply is parsed off the main thread and
 * then announced as completed or failed depending on its stat attribute. Every broadcast carries
 * the caller's bundle, if one was given, so receivers can tell which upload it concerns. Progress
 * is also copied into a shared UploadProgress object. The parse task is a single AsyncTask
 * instance, so each handler serves one request.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.core.RFService;
import com.rf.api.library.v1.core.UploadProgress;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UploadPhotoHandler extends AsyncHttpResponseHandler {

    /**
     * Intent actions of the broadcasts sent here; receivers must register for them on
     * LocalBroadcastManager, since nothing is sent system-wide.
     */
    public static final String PROGRESS_UPDATED = "UploadPhotoProgressUpdated";
    public static final String COMPLETED = "UploadPhotoCompleted";
    public static final String FAILED = "UploadPhotoFailed";
    public static final String STARTED = "UploadPhotoStarted";

    protected String errCode = "";
    private String errMsg = "";

    private Context suContext;
    private LocalBroadcastManager bm;
    /**
     * Optional extras merged onto every broadcast after the handler's own extras, so a key in it
     * named progress, total or result replaces the handler's value.
     */
    private Bundle suBundle;
    /**
     * Shared progress holder updated in place on each progress callback; it must be non-null
     * before progress arrives.
     */
    private UploadProgress mUploadProgress;

    public UploadPhotoHandler(Context context, Bundle bundle, UploadProgress uploadProgress) {
        super();
        suContext = context;
        bm = LocalBroadcastManager.getInstance(suContext);
        suBundle = bundle;
        mUploadProgress = uploadProgress;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("DesDebug", "on Start");
        Intent intent = new Intent(STARTED);
        if (suBundle != null) {
            intent.putExtras(suBundle);
        }
        bm.sendBroadcast(intent);
    }

    @Override
    public void onProgress(int progress, int total) {
        super.onProgress(progress, total);
        Log.d("DesDebug", "on Progress");
        Log.d(RFService.DEBUG_TAG, String.format("Upload Progress %d/%d bytes", progress, total));

        // Receivers get raw byte counts, for example progress 51200 of total 204800 meaning a
        // quarter sent; no percentage is computed here.
        Intent intent = new Intent(PROGRESS_UPDATED);
        intent.putExtra("progress", progress);
        intent.putExtra("total", total);

        mUploadProgress.progress = progress;
        mUploadProgress.total = total;

        if (suBundle != null) {
            intent.putExtras(suBundle);
        }
        bm.sendBroadcast(intent);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        Log.d("DesDebug", "on Failure content - " + content);
        Log.d("DesDebug", "on Failure errorMsg - " + error.getMessage());
        Log.d("DesDebug", "on Failure error - " + error.toString());
        Log.d("RFService", "uploadPhotoHandler onFailure " + content);
        // The failure broadcast carries neither the error nor the response body; only the caller's
        // bundle identifies it.
        Intent intent = new Intent(FAILED);
        if (suBundle != null) {
            intent.putExtras(suBundle);
        }
        bm.sendBroadcast(intent);
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        Log.d("DesDebug", "on Success");
        Log.d("RFService", "uploadPhotoHandler onSuccess " + response);
        // Parsing is handed to the background task; an AsyncTask instance can run only once, so a
        // second success on this handler would make execute throw.
        parseTask.execute(response);
        Log.d(RFService.DEBUG_TAG, response);
    }

    /**
     * Returns null when the XML cannot be parsed, which onParsed turns into a FAILED broadcast;
     * onPostExecute runs on the main thread, so onParsed broadcasts from there.
     */
    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {
        @Override
        protected RFResponse doInBackground(String... strings) {
            String content = strings[0];
            RFResponse _su = null;
            try {
                _su = parse(content);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return _su;
        }

        @Override
        protected void onPostExecute(RFResponse response) {
            super.onPostExecute(response);
            onParsed(response);
        }

        private RFResponse parse(String in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            // Moves to the root start tag, which readResponse then requires to be rsp.
            parser.nextTag();
            return readResponse(parser);
        }

        private RFResponse readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFResponse _info = new RFResponse();
            // stat is read before require, so it comes from whatever the root element is; require
            // then throws if the root is not rsp, and doInBackground catches that and returns
            // null.
            _info.stat = parser.getAttributeValue(null, "stat");
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            // Walks the children until the first end tag. err and image are read from their
            // attributes only, and other elements are skipped whole so their inner end tags don't
            // stop the loop. If several image elements appear, the last one is kept.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("err")) {
                    _info.errCode = parser.getAttributeValue(null, "code");
                    _info.errMsg = parser.getAttributeValue(null, "errcode");
                } else if (name.equalsIgnoreCase("image")) {
                    RFPhoto imgObj = new RFPhoto();
                    imgObj.id = parser.getAttributeValue(null, "id");
                    imgObj.contributorId = parser.getAttributeValue(null, "contributorid");
                    imgObj.folder = parser.getAttributeValue(null, "folder");
                    imgObj.filename = parser.getAttributeValue(null, "filename");
                    imgObj.description = parser.getAttributeValue(null, "description");
                    _info.extra = imgObj;
                } else {
                    skip(parser);
                }
            }
            return _info;
        }

        // Consumes an element and all its descendants by counting depth. For <a><b/></a> starting
        // at a, the b start raises depth to 2 and b's end lowers it to 1. The end of a brings it
        // to 0 and stops there.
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

    /**
     * Chooses the broadcast. A stat of exactly ok gives COMPLETED, and any other stat, including
     * null, gives FAILED with the server's error fields. A null response from a parse failure
     * gives FAILED with a null result.
     */
    public void onParsed(RFResponse response) {
        Intent intent = null;

        if (response != null) {
            if ("ok".equals(response.stat)) {
                intent = new Intent(COMPLETED);
                intent.putExtra("result", response);
            } else {
                intent = new Intent(FAILED);
                intent.putExtra("result", response);
                intent.putExtra("err_code", response.errCode);
                intent.putExtra("err_message", response.errMsg);
            }
        } else {
            intent = new Intent(FAILED);
            intent.putExtra("result", response);
        }
        if (suBundle != null) {
            intent.putExtras(suBundle);
        }
        bm.sendBroadcast(intent);
    }
}
