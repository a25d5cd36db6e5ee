package com.sdk.ads.mraid.media.player;

/** Stand-in for the ad SDK's listener of an MRAID video or audio player. */
public interface PlayerListener {
	void onPlayerPrepared(PictureAd player);

	void onPlayerFinished(PictureAd player);

	void onPlayerReleased(PictureAd player);
}
