/*
 * An Activity that, on creation, gets the manager singleton and logs a warning that it may have
 * been recreated. It records whether it has been stopped and finishes as soon as any activity
 * result arrives.
 */
package jp.co.weltalin.approach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import sdk.DeferredCallback;

public class DeferredActivity extends Activity {
    /**
     * Set true in onStop and never reset; read only in onActivityResult.
     */
    private boolean stopped;
    private ApproachManager approach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder().append("DeferredActivity ").append(hashCode());
        approach = ApproachManager.getInstance(getApplicationContext());
        // Runs on every onCreate, so the warning appears even on the first creation.
        reportRecreated();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        new StringBuilder().append("DeferredActivity ").append(hashCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        new StringBuilder().append("DeferredActivity ").append(hashCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder().append("DeferredActivity ").append(hashCode());

    }

    @Override
    protected void onPause() {
        super.onPause();
        new StringBuilder().append("DeferredActivity ").append(hashCode());
    }

    @Override
    protected void onStop() {
        super.onStop();
        new StringBuilder().append("DeferredActivity ").append(hashCode());
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        new StringBuilder().append("DeferredActivity ").append(hashCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DeferredCallback deferredCallback = approach.getCallback();

        new StringBuilder().append("DeferredActivity ").append(hashCode());

        // Taken only for request code 200 after the activity has been stopped at least once.
        if (requestCode == 200 && stopped) {
            new StringBuilder().append("DeferredActivity ").append(hashCode());
        }

        // Finishes whatever the request or result code.
        finish();
    }

    private void reportRecreated() {
        // getCallback returns null in the shown manager.
        DeferredCallback deferredCallback = approach.getCallback();

        String message = "DeferredActivity may be recreated.";
        // The tag includes hashCode to tell instances apart in the log.
        Log.w("DeferredActivity " + hashCode(), " Unexpected Error: " + message);
    }
}
