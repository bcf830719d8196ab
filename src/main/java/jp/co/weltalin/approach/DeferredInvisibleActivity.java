/*
 * The intent extras decide which URL is registered and its expiry.
 */
package jp.co.weltalin.approach;

import android.app.Activity;
import android.os.Bundle;

/**
 * Registers the fallback URL passed in the intent and finishes immediately.
 */
public class DeferredInvisibleActivity extends Activity {

    ApproachManager approach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fallbackUrl = getIntent().getStringExtra("fallbackUrl");
        // A missing extra yields 0, never null, so the configured-timeout default in
        // setFallbackUrl is not used here.
        int expire = getIntent().getIntExtra("expire", 0);

        approach = ApproachManager.getInstance(this);
        // A missing or invalid URL throws IllegalArgumentException out of onCreate, and finish is
        // not reached.
        approach.setFallbackUrl(fallbackUrl, expire);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
