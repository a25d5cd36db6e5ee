/*
 * Player callbacks that remove a finished or released PictureAd from the layout. Finishing is
 * handled as a release, which clears the web view's videoBusy flag, detaches the player's view
 * from its parent and drops its listener. If it is the current player, webView.currentPlayer is
 * cleared.
 */
package com.lorvira.view;

import android.view.ViewGroup;
import com.inmobi.ads.device.AppConfig;
import com.sdk.ads.mraid.media.player.PictureAd;
import com.sdk.ads.mraid.media.player.PlayerListener;

class PlayerReleaseListener implements PlayerListener {

    final AdWebView webView;

    PlayerReleaseListener(final AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPlayerPrepared(final PictureAd player) {
        // Do nothing
    }

    @Override
    public void onPlayerFinished(final PictureAd player) {
        onPlayerReleased(player);
    }

    @Override
    public void onPlayerReleased(final PictureAd player) {
        webView.videoBusy = false;
        // Any exception while detaching is swallowed, so the current-player check below still
        // runs.
        try {
            final ViewGroup parentView = (ViewGroup) player.getView().getParent();
            if (parentView != null) {
                parentView.removeView(player.getView());
            }
            player.setListener(null);
        } catch (Exception exception) {
            if (AppConfig.DEBUG) {
            }
        }
        synchronized (this) {
            // Players match by property id ignoring case. Releasing any other player leaves
            // currentPlayer untouched.
            if (webView.currentPlayer != null
                    && player.getPropertyId().equalsIgnoreCase(webView.currentPlayer.getPropertyId())) {
                webView.currentPlayer = null;
            }
        }
    }
}
