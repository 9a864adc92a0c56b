package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFComment;
import com.rf.api.library.v1.models.RFCommentList;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the response of a request that gets a list of comments.
 */
public class GetCommentListHandler extends AsyncHttpResponseHandler {

    /**
     * FAILED is an Intent Action that is broadcast locally. It indicates that
     * the method request has failed.
     */
    public static final String FAILED = "GetCommentListFailed";

    /**
     * COMPLETED is an Intent Action that is broadcast locally. It indicates
     * that the method request has completed; the parsed list is attached as
     * the "result" extra.
     */
    public static final String COMPLETED = "GetCommentListCompleted";

    /**
     * bundle is going to carry data to the caller of the method.
     */
    private Bundle mBundle;

    /**
     * LocalBroadcastManager makes sure data will not leak outside of
     * application.
     */
    private LocalBroadcastManager bm;

    /**
     * Context that is required to create LocalBroadcastManager.
     */
    private Context mContext;

    /**
     * @param context of the one who made the request, which is the caller
     * @param bundle object that will send data along with broadcast action
     */
    public GetCommentListHandler(Context context, Bundle bundle) {

        mContext = context;
        bm = LocalBroadcastManager.getInstance(mContext);

        mBundle = bundle;
    }

    /**
     * Overriding the method so that it will broadcast intent in case of response
     * failure, unless the request was interrupted.
     */
    @Override
    public void onFailure(Throwable error, String content) {

        super.onFailure(error, content);

        // Throwable.toString() adds ": message" when a message is set, so only an
        // InterruptedIOException cause with no message matches. That case sends no broadcast.
        if (error.getCause() == null || !error.getCause().toString().equals("java.io.InterruptedIOException")) {
            Intent intent = new Intent(GetCommentListHandler.FAILED);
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
     * parseTask is an AsyncTask that parses response String as an RFCommentList
     * Object.
     */
    private AsyncTask<String, Integer, RFCommentList> parseTask = new AsyncTask<String, Integer, RFCommentList>() {

        @Override
        protected RFCommentList doInBackground(String... params) {

            String content = params[0];
            RFCommentList list = null;
            try {

                list =  parse(content);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stays null on a parse error, and onParsed then sends FAILED.
            return list;
        }

        @Override
        protected void onPostExecute(RFCommentList msg) {
            super.onPostExecute(msg);
            onParsed(msg);
        }

        private RFCommentList parse(String content) throws XmlPullParserException, IOException {

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            parser.setInput(new StringReader(content));
            parser.nextTag();
            return readCommentList(parser);
        }
        private RFCommentList readCommentList(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            RFCommentList response = new RFCommentList();
            response.stat = parser.getAttributeValue(null, "stat");

            // "stat" is read before this line, so it comes from the root element. require throws
            // if the root is not "rsp".
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("comments")) {
                    // total, page and perpage must all be present as decimal integers. For
                    // example, total="42" page="2" perpage="20" gives 42, 2 and 20.
                    response.total = Integer.parseInt(parser.getAttributeValue(
                            null, "total"));
                    response.page = Integer.parseInt(parser.getAttributeValue(
                            null, "page"));
                    response.perPage = Integer.parseInt(parser.getAttributeValue(
                            null, "perpage"));
                    // readComment returns the same object it was given, so the counts set above
                    // are kept.
                    response = readComment(parser, response);
                } else {
                    skip(parser);
                }
            }
            return response;

        }

        private RFCommentList readComment(XmlPullParser parser, RFCommentList response)
                throws XmlPullParserException, IOException {
            // A new list is made for each "comments" element, so a later one replaces the comments
            // read from an earlier one.
            response.listOfComments = new ArrayList<RFComment>();
            parser.require(XmlPullParser.START_TAG, null, "comments");
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                // A comment object is created for every child element, but it is only added when
                // the element is "comment".
                RFComment parsed = new RFComment();
                if (name.equals("comment")) {

                    parsed.comment_id = parser.getAttributeValue(null, "id");
                    parsed.username = parser.getAttributeValue(null, "username");
                    parsed.datePosted = parser.getAttributeValue(null, "posted");
                    // Text is taken only when it comes directly after the start tag, so for
                    // <comment .../> the comment field stays null. For <comment
                    // id="7">Nice</comment>, comment becomes "Nice".
                    if(parser.next() == XmlPullParser.TEXT){
                        parsed.comment = parser.getText();
                        // Moves on from the text toward the comment's end tag, so the loop can
                        // continue with the next sibling.
                        parser.nextTag();
                    }
                    response.listOfComments.add(parsed);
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
     * @param commentList object representing the response
     */
    public void onParsed(RFCommentList commentList) {

        Intent intent;

        if (commentList != null) {

            // Unlike the other handlers, a stat other than "ok" sends FAILED with no error extras.
            if ("ok".equals(commentList.stat)) {

                intent = new Intent(GetCommentListHandler.COMPLETED);
                intent.putExtra("result", commentList);
            } else {

                intent = new Intent(GetCommentListHandler.FAILED);
            }
        } else {
            intent = new Intent(GetCommentListHandler.FAILED);
        }
        // The caller's extras go in last, so a bundle key named "result" replaces the list set
        // above.
        if (mBundle != null) {
            intent.putExtras(mBundle);
        }
        bm.sendBroadcast(intent);
    }

}
