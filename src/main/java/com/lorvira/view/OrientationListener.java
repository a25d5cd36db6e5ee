/*
 * Turns sensor updates into a relayout of an AdWebView when the display rotation changes. Each
 * update reads the rotation, ignores repeats by comparing against lastOrientation and shifts it on
 * tablets. Unless lockedLayout is set, it recomputes layoutState's width, height and padding so
 * the ad stays on screen. It then pushes them to the container frame, the inner layout, the close
 * button and the web view or its parent. It finishes by calling applyOrientation and recording
 * previousOrientation; all state lives on the shared AdWebView and every exception is swallowed.
 */
package com.lorvira.view;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.inmobi.ads.device.AppConfig;
import com.adsdk.android.mraid.support.Offset;
import com.adsdk.android.mraid.support.overlay.OverlayAd;

class OrientationListener implements SensorEventListener {
    /**
     * The shared web view whose fields are both read and written here; this listener keeps no
     * state of its own.
     */
    final AdWebView webView;


    OrientationListener(AdWebView adWebView) {
        webView = adWebView;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // getRotation is used from API level 8; older devices fall back to getOrientation.
        if (Build.VERSION.SDK_INT >= 8) {
            webView.orientation = webView.display.getRotation();
        } else {
            webView.orientation = webView.display.getOrientation();
        }

        // A reading of -5 is ignored entirely, leaving lastOrientation and previousOrientation
        // unchanged.
        if (webView.orientation == -5) {
            return;
        }

        // Only a rotation that differs from the last handled one triggers work; repeated readings
        // return without touching anything.
        if (webView.orientation != webView.lastOrientation) {
            try {

                if (AppConfig.DEBUG) {
                    String debugMessage = "IMWebView-> SensorEventListener, It came inside the listener"
                            + webView.orientation;

                }
                // lastOrientation keeps the raw rotation from before the tablet shift, while
                // previousOrientation, set at the end, keeps the shifted value.
                webView.lastOrientation = webView.orientation;


                // Display metrics may report either side as the width; the branches below sort
                // them so sw and sh match the new rotation.
                int displayWidth = webView.context.getResources().getDisplayMetrics().widthPixels;
                int displayHeight = webView.context.getResources().getDisplayMetrics().heightPixels;

                //
                // on tablets the rotation is shifted by one step, wrapping from 3 back to 0
                //
                if (webView.isTablet) {
                    // Example: a tablet reporting rotation 3 becomes 4, wraps to 0 and takes the
                    // 0/2 path below; rotation 0 becomes 1 and takes the 1/3 path.
                    webView.orientation = webView.orientation + 1;
                    if (webView.orientation > 3) {
                        webView.orientation = 0;
                    }
                    if (AppConfig.DEBUG) {
                        String debugMessage = "IMWebView-> SensorEventListener, It is a tablet" + webView.orientation;
                    }
                }

                // A locked layout skips only the size and padding work; applyOrientation and the
                // previousOrientation update below still run.
                if (webView.lockedLayout) {
                    //
                    // layout is locked: leave the view as it is.
                    //
                } else {
                    int sw, sh;
                    // Rotations 0 and 2 use the requested size as the maximum unchanged and give
                    // sw the shorter display side. Example: metrics of 1920 by 1080 give sw 1080
                    // and sh 1920.
                    if (webView.orientation == 0 || webView.orientation == 2) {
                        webView.layoutState.maxWidth = webView.layoutState.sizeWidth;
                        webView.layoutState.maxHeight = webView.layoutState.sizeHeight;
                        if (displayWidth > displayHeight) {
                            sw = displayHeight;
                            sh = displayWidth;
                        } else {
                            sw = displayWidth;
                            sh = displayHeight;
                        }
                    } else {
                        // Rotations 1 and 3 swap the requested width and height into the maxima
                        // and give sw the longer side. Example: metrics of 1080 by 1920 give sw
                        // 1920 and sh 1080.
                        webView.layoutState.maxWidth = webView.layoutState.sizeHeight;
                        webView.layoutState.maxHeight = webView.layoutState.sizeWidth;
                        if (displayWidth < displayHeight) {
                            sw = displayHeight;
                            sh = displayWidth;
                        } else {
                            sw = displayWidth;
                            sh = displayHeight;
                        }
                    }

                    // forceFullSize replaces the maxima with the full screen size, taken before
                    // the status bar is subtracted, so maxHeight can exceed the usable height; the
                    // clamps below still bound it.
                    if (webView.layoutState.forceFullSize == true) {
                        webView.layoutState.maxWidth = sw;
                        webView.layoutState.maxHeight = sh;
                    }

                    // From here on sh is the height left below the status bar, the bound for every
                    // height and vertical shift.
                    sh = sh - webView.layoutState.statusBarHeight;

                    // A previousOrientation of -5 skips this relayout and the applyOrientation
                    // call below, but previousOrientation is still overwritten at the end.
                    if (webView.previousOrientation == -5) {
                        //
                        // don't do anything
                        //
                    } else {
                        FrameLayout root;
                        // An inline ad finds the content frame from its parent web view's root
                        // view, matching the parent whose layout params are set below.
                        if (webView.isInlineInParent)
                            root = (FrameLayout) webView.parentWebView.getRootView().findViewById(android.R.id.content);
                        else
                            root = (FrameLayout) webView.getRootView().findViewById(android.R.id.content);

                        // container frame and the layout holding the ad inside it
                        FrameLayout fl;
                        RelativeLayout rel;
                        // The container frame is found by id 435 and the layout inside it by id
                        // 438. With no content frame both stay null, so layoutState is still
                        // updated but no view is touched.
                        if (root != null) {
                            fl = (FrameLayout) root.findViewById(435);
                            rel = (RelativeLayout) fl.findViewById(438);
                        } else {
                            fl = null;
                            rel = null;
                        }


                        if (webView.orientation == 0 || webView.orientation == 2) {
                            if (AppConfig.DEBUG) {

                            }

                            //
                            // we set the x,y as requested originally and the wdith/height
                            // change with the rotation.
                            //
                            webView.layoutState.width = Math.min(sw, webView.layoutState.maxWidth);
                            // Width is capped by the screen width, and height by the room between
                            // y and the bottom of the usable area. Example: sh 1200, y 1000 and
                            // maxHeight 400 give height 200.
                            int spareH = sh - webView.layoutState.y;
                            webView.layoutState.height = Math.min(webView.layoutState.maxHeight, spareH);

                            int x = webView.layoutState.x;
                            int y = webView.layoutState.y;

                            // A box that runs past the right edge is moved left by the overflow
                            // instead of being narrowed. Example: sw 720, x 600 and width 300 give
                            // spareW -180 and x 420.
                            int spareW = sw - (webView.layoutState.x + webView.layoutState.width);

                            if (spareW < 0) {
                                x = webView.layoutState.x + spareW;
                                if (x < 0) {
                                    x = 0;
                                    webView.layoutState.width = webView.layoutState.width + spareW + webView.layoutState.x;
                                }
                            }

                            // Padding on the container places the ad at (x, y). The values are
                            // also kept in layoutState and, for an inline ad, copied into the
                            // parent's layoutState.
                            if (fl != null) {
                                fl.setPadding(x, y, 0, 0);

                                webView.layoutState.paddingX = x;
                                webView.layoutState.paddingY = y;

                                AdWebView wc = webView;
                                OverlayAd closeButton = wc.overlayAd;
                                if (wc.isInlineInParent) {
                                    wc = webView.parentWebView;
                                    wc.layoutState.paddingX = webView.layoutState.paddingX;
                                    wc.layoutState.paddingY = webView.layoutState.paddingY;
                                    closeButton = wc.overlayAd;
                                }

                                // A positionable close button with a non-negative offset is padded
                                // to the ad position plus that offset. Example: x 420, y 100 and
                                // offset (10, 5) give (430, 105); a negative offset on either axis
                                // leaves the button where it was.
                                if ((null != closeButton) && (closeButton.isPositionable())) {
                                    Offset off = closeButton.getOffset();
                                    if (null != off) {
                                        if ((off.x >= 0) && (off.y >= 0)) {

                                            FrameLayout cb = (FrameLayout) closeButton.getContentView();
                                            cb.setPadding(x + off.x, y + off.y, 0, 0);

                                        }
                                    }
                                }


                                // The inner layout gets FrameLayout params and the web view, or
                                // its parent when inline, gets RelativeLayout params, both with
                                // the new size; adWidth tracks the new width.
                                rel.setLayoutParams(new FrameLayout.LayoutParams(webView.layoutState.width, webView.layoutState.height));
                                if (webView.isInlineInParent) {
                                    webView.parentWebView.setLayoutParams(new RelativeLayout.LayoutParams(webView.layoutState.width, webView.layoutState.height));
                                    webView.parentWebView.adWidth = webView.layoutState.width;
                                } else {
                                    webView.setLayoutParams(new RelativeLayout.LayoutParams(webView.layoutState.width, webView.layoutState.height));
                                    webView.adWidth = webView.layoutState.width;
                                }
                                if (AppConfig.DEBUG) {
                                    String debugMessage = "Dimentions: {" + x + " ," + y + " ,"
                                            + webView.layoutState.width + " ," + webView.layoutState.height + "}";
                                }
                            }
                        } else if (webView.orientation == 1 || webView.orientation == 3) {
                            if (AppConfig.DEBUG) {

                            }
                            //
                            // we set the x,y as requested originally and the wdith/height
                            // change with the rotation.
                            //

                            //
                            // check we have enough space below ?
                            //
                            webView.layoutState.height = Math.min(sh, webView.layoutState.maxHeight);

                            int x = webView.layoutState.x;
                            int y = webView.layoutState.y;

                            // In rotations 1 and 3 the roles swap: height is capped by the usable
                            // height and width by the room right of x. Example: sw 1920, x 1500
                            // and maxWidth 600 give width 420.
                            int spareW = sw - webView.layoutState.x;
                            webView.layoutState.width = Math.min(webView.layoutState.maxWidth, spareW);

                            int spareH = sh - (webView.layoutState.y + webView.layoutState.height);

                            // A box that runs past the bottom is moved up by the overflow.
                            // Example: sh 1000, y 900 and height 400 give spareH -300 and y 600.
                            if (spareH < 0) {
                                y = webView.layoutState.y + spareH;
                                if (y < 0) {
                                    y = 0;
                                    webView.layoutState.height = webView.layoutState.height + spareH + webView.layoutState.y;
                                }
                            }
                            // These are the same padding, close-button and size updates as in the
                            // other branch, using this branch's x, y, width and height.
                            if (fl != null) {
                                fl.setPadding(x, y, 0, 0);

                                webView.layoutState.paddingX = x;
                                webView.layoutState.paddingY = y;

                                AdWebView wc = webView;
                                OverlayAd closeButton = wc.overlayAd;
                                if (wc.isInlineInParent) {
                                    wc = webView.parentWebView;
                                    wc.layoutState.paddingX = webView.layoutState.paddingX;
                                    wc.layoutState.paddingY = webView.layoutState.paddingY;
                                    closeButton = wc.overlayAd;
                                }

                                if ((null != closeButton) && (closeButton.isPositionable())) {

                                    Offset off = closeButton.getOffset();
                                    if (null != off) {
                                        if ((off.x >= 0) && (off.y >= 0)) {

                                            FrameLayout cb = (FrameLayout) closeButton.getContentView();
                                            cb.setPadding(x + off.x, y + off.y, 0, 0);

                                        }
                                    }
                                }

                                //
                                // Setting the new height/width
                                //
                                rel.setLayoutParams(new FrameLayout.LayoutParams(webView.layoutState.width, webView.layoutState.height));
                                if (webView.isInlineInParent) {
                                    webView.parentWebView.setLayoutParams(new RelativeLayout.LayoutParams(webView.layoutState.width, webView.layoutState.height));
                                    webView.parentWebView.adWidth = webView.layoutState.width;
                                } else {
                                    webView.setLayoutParams(new RelativeLayout.LayoutParams(webView.layoutState.width, webView.layoutState.height));
                                    webView.adWidth = webView.layoutState.width;
                                }
                                if (AppConfig.DEBUG) {
                                    String debugMessage = "Dimentions: {" + x + " ," + y + " ,"
                                            + webView.layoutState.width + " ," + webView.layoutState.height + "}";
                                }
                            }
                        }
                    }
                }
                // applyOrientation runs even when the layout is locked, but not when
                // previousOrientation is -5; previousOrientation then takes the value used here,
                // tablet shift included.
                if (webView.previousOrientation != -5)
                    webView.applyOrientation(webView.orientation);
                webView.previousOrientation = webView.orientation;
            } catch (Exception ister) {
                // Any failure, such as a missing view or a failed cast, is swallowed.
                // lastOrientation has already moved on, so this rotation is not retried until the
                // reading changes again.
                if (AppConfig.DEBUG) {

                }
            }
        }
    }
}
