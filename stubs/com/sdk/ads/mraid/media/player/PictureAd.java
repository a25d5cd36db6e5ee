package com.sdk.ads.mraid.media.player;

import android.os.Parcelable;
import android.view.View;

import com.inmobi.ads.device.PlayerState;

/**
 * Stand-in for the ad SDK's MRAID video or audio player. Players are made only by the SDK's
 * script bridge, which is not rebuilt, so nothing here creates one.
 */
public interface PictureAd {
	void play();

	void stop();

	void pause();

	void hide();

	void setVolume(int volume);

	void seekTo(int ms);

	void setDismissable(boolean dismissable);

	PlayerState getState();

	String getPropertyId();

	String getExpandUrl();

	Parcelable getExpandDimensions();

	Parcelable getPlayerProperties();

	View getView();

	void setListener(PlayerListener listener);
}
