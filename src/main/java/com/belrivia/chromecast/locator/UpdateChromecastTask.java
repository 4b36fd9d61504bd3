/*
 * Refreshes a batch of Chromecast entries off the main thread. Each enabled entry's slot in the
 * result holds what ChromecastDiscovery.rediscover returns for it, disabled entries pass through
 * unchanged, and input order is kept. onPostExecute does nothing here, so callers subclass it to
 * use the result.
 */
package com.belrivia.chromecast.locator;

import android.os.AsyncTask;
import android.view.View;

import com.google.common.base.Preconditions;
import com.belrivia.chromecast.Chromecast;
import com.belrivia.chromecast.ChromecastDiscovery;

import java.util.ArrayList;
import java.util.List;

public class UpdateChromecastTask extends AsyncTask<Chromecast, Void, List<Chromecast>> {

    private final View targetView;

    public UpdateChromecastTask() {
        targetView = null;
    }

    public UpdateChromecastTask(View targetView) {
        // Guava's checkNotNull throws NullPointerException for a null view.
        this.targetView = Preconditions.checkNotNull(targetView);
    }

    @Override
    protected List<Chromecast> doInBackground(Chromecast... hosts) {
        List<Chromecast> chromecasts = new ArrayList<>();
        for (Chromecast host : hosts) {
            if (host.isEnabled()) {
                chromecasts.add(ChromecastDiscovery.rediscover(host));
            } else {
                chromecasts.add(host);
            }
        }
        return chromecasts;
    }

    @Override
    protected void onPostExecute(List<Chromecast> chromecasts) {
    }
}
