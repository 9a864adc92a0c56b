/*
 * Turns each comment in the shared list into a row showing the author, the text and a relative
 * posting time, reusing row views through a holder kept in the row tag. Each row's action button
 * carries its position. A tap stores that position in the activity's editIndex, then opens a
 * remove prompt for the current user's own comments or a flag prompt for anyone else's. Confirming
 * a prompt reads the comment at editIndex again and calls the activity's deleteComment or
 * flagComment, whose outcome the activity's receivers handle.
 */
package com.rf.otg.comment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rf.api.library.v1.models.RFComment;
import com.rf.otg.R;
import com.rf.otg.helper.TimeAgoHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommentAdapter extends ArrayAdapter<RFComment> {
    int layoutResourceId;
    /**
     * The same list object the activity holds in commentList, so changes made there show here
     * after notifyDataSetChanged.
     */
    List<RFComment> listOfComment;
    CommentActivity comAct;

    public CommentAdapter(CommentActivity activity, int viewResourceId, List<RFComment> listComment) {
        super(activity, viewResourceId, listComment);

        this.comAct = activity;
        this.layoutResourceId = viewResourceId;
        this.listOfComment = listComment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Container holder = null;

        RFComment com = listOfComment.get(position);
        // A new row is inflated and its views looked up only once; a recycled row brings its
        // holder back from the tag.
        if (row == null) {
            LayoutInflater inflater = comAct.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Container();

            holder.imgBtnCommenter = (ImageView) row.findViewById(R.id.btnImgCommenter);
            holder.txtCommenter = (TextView) row.findViewById(R.id.txtCommenterName);
            holder.txtComment = (TextView) row.findViewById(R.id.txtComment);
            holder.txtDatePosted = (TextView) row.findViewById(R.id.txtDatePosted);

            holder.imgAction = (ImageView) row.findViewById(R.id.imgAction);
            holder.btnAction = (Button) row.findViewById(R.id.btnAction);
            row.setTag(holder);
        }
        else
        {
            holder = (Container) row.getTag();
        }

        holder.txtCommenter.setText(com.username);
        holder.txtComment.setText(com.comment);
        holder.txtDatePosted.setText(getReadableTimeFormat(com.datePosted));
        // Usernames are compared without regard to case: a match shows the close icon, and any
        // other author gets the flag icon.
        holder.imgAction.setBackgroundResource(com.username.equalsIgnoreCase(comAct.currentUser.username) ? R.drawable.ic_close_small
                : R.drawable.ic_flag);

        // Tag and listener are set on every bind, because a recycled row's button still carries
        // the position of the comment it showed before.
        holder.btnAction.setTag(position);
        holder.btnAction.setOnClickListener(mActionClickListener);

        return row;
    }

    static class Container {
        ImageView imgBtnCommenter;

        TextView txtCommenter;
        TextView txtComment;
        TextView txtDatePosted;

        ImageView imgAction;
        Button btnAction;
    }

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button's tag holds the row position
            comAct.editIndex = Integer.parseInt(v.getTag().toString());
            Log.d("Debug", "BtnIdx= " + comAct.editIndex);
            // The same case-insensitive username test as in getView picks the prompt, so the icon
            // and the action agree.
            RFComment com = listOfComment.get(comAct.editIndex);
            // Own comments can be removed, others can be flagged
            if (com.username.equalsIgnoreCase(comAct.currentUser.username))
            {
                promptRemoveComment();
            } else {
                promptFlagComment();
            }
        }

    };

    /**
     * Parses the server time as yyyy-MM-dd HH:mm:ss in a fixed GMT-4 zone, turns it into epoch
     * milliseconds through a Calendar, and hands that to TimeAgoHelper for a relative phrase. A
     * new formatter is built on each call.
     */
    private String getReadableTimeFormat(String givenDate) {
        String readableTime = "";
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf_US = new SimpleDateFormat(dateTimeFormat, Locale.US);
        sdf_US.setTimeZone(TimeZone.getTimeZone("GMT-4"));

        Calendar cal = Calendar.getInstance();

        Date dt = null;
        try {
            dt = sdf_US.parse(givenDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // An empty or unreadable date shows no time.
            return readableTime;
        }

        cal.setTime(dt);

        long givenTime = cal.getTimeInMillis();
        readableTime = TimeAgoHelper.getTimeAgo(givenTime, comAct.getApplicationContext());

        return readableTime;
    }

    private void promptRemoveComment() {
        AlertDialog.Builder _adBuilder = new AlertDialog.Builder(comAct);
        _adBuilder.setTitle(R.string.remove_comment);
        _adBuilder.setMessage(R.string.remove_this_comment_permanently);
        _adBuilder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The comment is looked up again at confirm time, using the editIndex set by the
                // latest action tap.
                RFComment com = listOfComment.get(comAct.editIndex);
                comAct.deleteComment(com.username, comAct.photoFilename, com.comment_id);
            }
        });

        _adBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; no request is sent.
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = _adBuilder.create();
        alertDialog.show();
    }

    private void promptFlagComment() {
        AlertDialog.Builder _adBuilder = new AlertDialog.Builder(comAct);
        _adBuilder.setTitle(R.string.flag_comment);
        _adBuilder.setMessage(R.string.flag_this_comment_as_inappropriate);
        _adBuilder.setPositiveButton(R.string.flag, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    // Flagging sends the photo file name and the comment id but no username.
                    RFComment com = listOfComment.get(comAct.editIndex);
                    comAct.flagComment(comAct.photoFilename, com.comment_id);
            }
        });
        _adBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = _adBuilder.create();
        alertDialog.show();
    }

}
