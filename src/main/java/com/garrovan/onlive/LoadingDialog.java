/*
 * Wraps an AlertDialog built from a custom layout with heading and body text to show progress
 * messages. startLoadingDialog must run before changeValue or dismissDialog, because it creates
 * the dialog and looks up the text views they use.
 */
package com.garrovan.onlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public class LoadingDialog {

    Activity activity;
    AlertDialog alertDialog;
    String heading, body;
    TextView headingTv,bodyTv;
    boolean cancelable;

    public LoadingDialog(Activity activity, String heading, String body, boolean cancelable) {
        this.activity = activity;
        this.heading = heading;
        this.body = body;
        this.cancelable = cancelable;
    }

    /**
     * Inflates the layout on each call and shows a new dialog with the stored heading, body and
     * cancelable flag.
     */
    public void startLoadingDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.loading_dialog,null);
        headingTv = view.findViewById(R.id.dialogHeading);
        headingTv.setText(heading);

        bodyTv = view.findViewById(R.id.dialogBody);
        bodyTv.setText(body);

        builder.setView(view);
        builder.setCancelable(cancelable);
        alertDialog = builder.create();
        alertDialog.show();

    }
    public void dismissDialog(){
        alertDialog.dismiss();
    }

    /**
     * Changes the shown dialog's text in place without rebuilding it.
     */
    public void changeValue(String heading, String body){
        headingTv.setText(heading);
        bodyTv.setText(body);
    }
}
