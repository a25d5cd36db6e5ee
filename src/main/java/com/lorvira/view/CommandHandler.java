/*
 * Commands arrive as Messages and run on the handler's thread, reading their arguments from the
 * message Bundle and, for several player commands, taking the player from message.obj. Layout
 * commands move the web view through expand, resize, collapse and hide with webView.lastParams.
 * Player commands find players in webView.players or through findPlayer by id. Failures are
 * reported back to the page as mraidview error events through evaluateJs.
 */
package com.lorvira.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.inmobi.ads.device.AppConfig;
import com.inmobi.ads.device.PlayerState;
import com.sdk.ads.mraid.media.player.PictureAd;

// Runs the MRAID commands posted to the web view; message.what selects the command.
class CommandHandler extends Handler {
    /**
     * The handler reads and writes this web view's state, players and flags directly.
     */
    final AdWebView webView;

    CommandHandler(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message message) {
        if (AppConfig.DEBUG) {
            String debugMessage = "IMWebView->handleMessag: msg:" + message;
        }

        // getData creates an empty Bundle when none was attached, so cases read keys without a
        // null check. A missing key yields null from getString and 0 from getInt.
        Bundle data = message.getData();
        switch (message.what) {
            case 1010: {
                // Clears videoBusy, the same flag PlayerReleaseListener clears when a player is
                // released.
                webView.videoBusy = false;
                break;
            }
            case 1011: {
                webView.notifyReady();
                break;
            }
            case 1027: {
                webView.open(data.getString("expand_url"));
                break;
            }
            case 1008: {
                webView.resize(data, webView.lastParams);
                break;
            }
            case 1004: {
                // A resize is applied only while the view is EXPANDING. In any other state the
                // message is dropped silently.
                if (webView.state == ViewState.EXPANDING) {
                    webView.applyResize(data);
                }
                break;
            }
            case 1007: {
                // Any exception from expand is swallowed so the handler keeps running. With DEBUG
                // set, it is only printed.
                try {
                    webView.expand(data, webView.lastParams);
                }catch (Exception exception) {
                    if (AppConfig.DEBUG) {
                        exception.printStackTrace();
                    }
                }
                break;
            }
            case 1001: {
                // What close does depends on the state. An expanded or expanding view collapses
                // and clears closeInProgress. A default view returns to its default layout when
                // shouldExpand is set and hides otherwise. A hidden view gets an error event
                // instead.
                switch (webView.state) {
                    case EXPANDED: {
                        webView.collapse(webView.lastParams);
                        webView.closeInProgress = false;
                        break;
                    }
                    case EXPANDING: {
                        webView.collapse(webView.lastParams);
                        webView.closeInProgress = false;
                        break;
                    }
                    case DEFAULT: {
                        if (webView.shouldExpand) {
                            webView.restoreDefault(webView.lastParams);
                        } else {
                            webView.hide();
                        }
                        break;
                    }
                    case HIDDEN: {
                        webView.evaluateJs(
                                "window.mraidview.fireErrorEvent(\"Current state is not expanded or default\", \"close\")");
                        break;
                    }
                }
                break;
            }
            case 1003: {
                // Tells the page the state is back to default and makes the view visible. Unlike
                // 1002, this case does not call setState.
                webView.evaluateJs("window.mraidview.fireChangeEvent(" + "{ state: 'default' });");
                webView.setVisibility(View.VISIBLE);
                break;
            }
            case 1009: {
                // Message and action are each wrapped in double quotes inside the script. A
                // missing key is concatenated as the text null.
                String error = "window.mraidview.fireErrorEvent(\""
                        + data.getString("message") + "\", \"" + data.getString("action") + "\")";
                webView.evaluateJs(error);
                break;
            }
            case 1002: {
                webView.setVisibility(View.INVISIBLE);
                // Hides the view and records HIDDEN, which makes a later close (1001) answer with
                // an error event.
                webView.setState(ViewState.HIDDEN);
                break;
            }
            case 1005: {
                // The listener is optional, and without one this command does nothing.
                if (webView.listener != null) {
                    webView.listener.onVisibilityChanged();
                }
                break;
            }
            case 1025: {
                if (webView.listener != null) {
                    webView.listener.onAdInteraction();
                }
                break;
            }
            case 1017: {
                // Cases that cast message.obj require the sender to attach a PictureAd. A missing
                // object throws NullPointerException here, and any other type throws
                // ClassCastException.
                PictureAd player = (PictureAd) message.obj;
                player.play();
                break;
            }
            case 1018: {
                PictureAd player = (PictureAd) message.obj;
                player.stop();
                break;
            }
            case 1019: {
                PictureAd player = (PictureAd) message.obj;
                player.setVolume(data.getInt("volume"));
                break;
            }
            case 1020: {
                PictureAd player = (PictureAd) message.obj;
                // The seek value is multiplied by 1000 before seekTo, so a seek of 3 becomes 3000.
                player.seekTo(data.getInt("seek") * 1000);
                break;
            }
            case 1021: {
                // Looks the player up under the aplayerref key in webView.players. An unknown
                // reference is ignored and no error event is sent.
                PictureAd player = (PictureAd) webView.players.get(data.getString("aplayerref"));
                if (player != null) {
                    player.play();
                }
                break;
            }
            case 1022: {
                PictureAd player = (PictureAd) webView.players.get(data.getString("aplayerref"));
                if (player != null) {
                    player.stop();
                }
                break;
            }
            case 1023: {
                PictureAd player = (PictureAd) webView.players.get(data.getString("aplayerref"));
                if (player != null) {
                    // Volume comes from the vol key here, whereas 1019 reads volume.
                    player.setVolume(data.getInt("vol"));
                }
                break;
            }
            case 1024: {
                PictureAd player = (PictureAd) message.obj;
                // Same scaling as 1020, but reads the seekaudio key.
                player.seekTo(data.getInt("seekaudio") * 1000);
                break;
            }
            case 1012: {
                PictureAd player = (PictureAd) webView.players.get(data.getString("aplayerref"));
                if (player != null) {
                    player.pause();
                }
                break;
            }
            case 1013: {
                String pid = data.getString("pid");
                // findPlayer resolves by pid, and only a PLAYING player is paused. That success
                // path returns and skips super.handleMessage, while both error paths break and
                // reach it.
                PictureAd player = webView.findPlayer(pid);
                if (player != null) {
                    if (player.getState() == PlayerState.PLAYING) {
                        player.pause();
                        return;
                    } else {
                        webView.evaluateJs("window.mraidview.fireErrorEvent(\"Invalid player state\", \"pauseVideo\")");
                        break;
                    }
                } else {
                    webView.evaluateJs("window.mraidview.fireErrorEvent(\"Invalid property ID\", \"pauseVideo\")");
                }
                break;
            }
            case 1014: {
                PictureAd player = (PictureAd) message.obj;
                player.setDismissable(false);
                break;
            }
            case 1015: {
                String pid = data.getString("pid");
                PictureAd player = webView.findPlayer(pid);
                if (player != null) {
                    // A player that is not released is stored in hiddenPlayers under its pid, so
                    // 1016 can find it again. It is then hidden and made non-dismissable.
                    if (player.getState() != PlayerState.RELEASED) {
                        webView.hiddenPlayers.put(pid, player);
                        player.hide();
                        player.setDismissable(false);
                        return;
                    } else {
                        webView.evaluateJs("window.mraidview.fireErrorEvent(\"Invalid player state\", \"hideVideo\")");
                        break;
                    }
                } else {
                    webView.evaluateJs("window.mraidview.fireErrorEvent(\"Invalid property ID\", \"hideVideo\")");
                }
                break;
            }
            case 1016: {
                String pid = data.getString("pid");
                PictureAd player = webView.findPlayer(pid);
                if (player != null) {
                    // A show goes ahead only for a player in the RELEASED state. There must also
                    // be no current player, or one whose property id equals pid ignoring case. The
                    // player then leaves hiddenPlayers and is expanded from a new Bundle holding
                    // its expand_url, expand_dimensions and player_properties.
                    if (player.getState() != PlayerState.RELEASED) {
                        webView.evaluateJs("window.mraidview.fireErrorEvent(\"Invalid player state\", \"showVideo\")");
                    } else if (webView.currentPlayer == null || webView.currentPlayer.getPropertyId().equalsIgnoreCase(pid)) {
                        webView.hiddenPlayers.remove(pid);
                        Bundle showData = new Bundle();
                        showData.putString("expand_url", player.getExpandUrl());
                        showData.putParcelable("expand_dimensions", player.getExpandDimensions());
                        showData.putParcelable("player_properties", player.getPlayerProperties());
                        webView.expand(showData, webView.lastParams);
                        return;
                    } else {
                        webView.evaluateJs("window.mraidview.fireErrorEvent(\"Show failed. There is already a video playing\", \"showVideo\")");
                    }
                } else {
                    webView.evaluateJs("window.mraidview.fireErrorEvent(\"Invalid property ID\", \"showVideo\")");
                }
                break;
            }
            case 1026: {
                webView.resetVideos();
                break;
            }
        }

        // Reached after every break. The early returns in 1013, 1015 and 1016 skip it.
        super.handleMessage(message);
    }
}
