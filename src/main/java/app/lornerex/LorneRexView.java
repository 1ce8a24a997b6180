/*
 * Shows a small draggable icon in its own application window over an Activity, and turns it into a
 * launcher for several SDK screens. setupView measures the display and adds the icon window.
 * buildSettingTable inflates the popup and fills it with up to four buttons chosen by stored
 * preference flags. Both must run before the first touch, because the touch listener reads the
 * window params and the popup view they create. A drag moves the window; on release it snaps
 * toward the nearest edge and, five seconds later, slides half out of view. A tap instead removes
 * the icon window, shows the popup, and re-adds the icon at its old place when the popup is
 * dismissed, with notch and navigation-bar sizes from isNotch and getNavigationBarHeight shifting
 * the snap targets.
 */
package app.lornerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.NewsPage;
import com.dordetor.softstarsdk.OrderRecords;
import com.dordetor.softstarsdk.sdk_service;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The window content added here is floatView, not this view; this instance supplies the Context,
 * resources, helper methods and the decor-view lookup used by isNotch.
 */
@SuppressLint("ViewConstructor")
public class LorneRexView extends View {
    /**
     * Must be an Activity: setupView, isNotch and each screen-opening method cast it or
     * getContext() to Activity.
     */
    public Context context;
    /**
     * Layout of the icon window; gravity is START|TOP, so x and y are pixel offsets from the
     * top-left corner. Every drag, snap and restore writes them before calling updateViewLayout or
     * addView.
     */
    public WindowManager.LayoutParams wmParams;
    public WindowManager windowManager;
    /**
     * The image inside floatView that the slide animations move; null until setupView runs.
     */
    public ImageView floatImage = null;
    // 0 = idle, 1 = dragging
    public int dragState = 0;
    public View floatView;
    /**
     * Badge on the service button, created by buildSettingTable only when the hasMessage
     * preference is true, and hidden again when the service screen is opened.
     */
    public BadgeView serviceBadge;
    /**
     * Touch position inside the icon at ACTION_DOWN, subtracted on release so the same part of the
     * icon stays under the finger: a raw x of 500 with an offset of 30 gives wmParams.x = 470.
     */
    public float mTouchStartX;
    public float mTouchStartY;
    /**
     * Half of the display size, used as the tap-time window position and as the clamp range for
     * lastX and lastY.
     */
    public int halfScreenWidth;
    public int halfScreenHeight;
    /**
     * Real display size in pixels taken once in setupView, including system bars on API 17+;
     * nothing here refreshes it after a rotation.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Window position copied at each touch event while dragState is 0, so it holds the pre-drag
     * position during a drag.
     */
    public int lastX;
    public int lastY;
    public Button button_close;
    public View settingView;
    public LinearLayout table_setting;
    /**
     * Layout resource id of the popup, looked up by name in buildSettingTable.
     */
    public int settingID;
    /**
     * View ids (1 to 4, by list position) given to the enabled popup buttons; a value of 0 means
     * that button was not enabled, since assigned ids start at 1.
     */
    public int accountID;
    public int orderID;
    public int serviceID;
    public int fansID;
    /**
     * A new PopupWindow is built on every tap and kept here, so the dismiss paths act on the
     * latest one.
     */
    public PopupWindow popupWindow;
    /**
     * Created only when null in onRelease; stopTimers cancels it and sets it back to null so the
     * next tap starts a fresh one.
     */
    public Timer timer = null;
    public TimerTask timerTask = null;
    /**
     * Window position recorded at release; restorePosition puts the icon back here when the popup
     * closes.
     */
    public int savedX;
    public int savedY;
    /**
     * Surface rotation read once in setupView; ROTATION_0 and ROTATION_180 are handled as
     * portrait, 90 and 270 as landscape.
     */
    public int rotation;
    /**
     * Notch size in pixels: the cutout safe inset on API 28+, or the status-bar height on API
     * 24–27 when isNotch judges it tall. 0 means no notch.
     */
    public int notchHeight;
    public CloseListener closeListener;
    /**
     * Holds the pending slide-off runnable; a move clears it, and each release replaces it with a
     * new Handler.
     */
    public Handler iconHandler;
    /**
     * Badge on the floating icon, created in setupView only when hasMessage is true and hidden on
     * the first tap.
     */
    public BadgeView messageBadge;
    /**
     * Private preferences file named "Preference", read for the game and server ids, the character
     * name, the four button flags and hasMessage.
     */
    public SharedPreferences prefs ;

    /**
     * Reloaded from prefs each time a screen is opened, so they always carry the latest stored
     * values or "" when unset.
     */
    public String GameId,ServerId,ChaName;
    /**
     * These fields persist across the events of one gesture: ACTION_DOWN sets them, and
     * ACTION_MOVE and onRelease read them.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Raw screen coordinates of the finger at ACTION_DOWN; startX and startY hold the window
        // position at that moment.
        public float downX;
        public float downY;
        public int startX;
        public int startY;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Secondary-pointer and cancel actions match no case and reach default, which consumes
            // them without moving the window.
            int action = event.getAction();
            // Raw coordinates are relative to the screen, unlike getX/getY at ACTION_DOWN, which
            // are relative to the icon.
            final float x = event.getRawX();
            final float y = event.getRawY();

            if(dragState == 0) {
                lastX = wmParams.x;
                lastY = wmParams.y;
            }
            // setFillAfter keeps an animation's end offset drawn, but the window itself never
            // moves; clearing here draws the icon at its real window position again as soon as it
            // is touched.
            floatImage.clearAnimation();
            if(messageBadge!=null) {
                messageBadge.clearAnimation();
            }
            switch (action) {


                case MotionEvent.ACTION_MOVE:
                    // Drops a pending slide so it cannot fire in the middle of a drag.
                    if(iconHandler!=null) {
                        iconHandler.removeCallbacksAndMessages(null);
                    }
                    // Example: DOWN at raw (200, 300) with the window at (0, 250), then a move to
                    // (260, 340), puts the window at (60, 290).
                    int movedX = (int) (x - downX);
                    int movedY = (int) (y - downY);
                    wmParams.x = startX + movedX;
                    wmParams.y = startY + movedY;
                    // Setting 1 stops the check at the top of onTouch from overwriting lastX and
                    // lastY for the rest of the drag.
                    dragState = 1;
                    windowManager.updateViewLayout(floatView, wmParams);
                    floatImage.invalidate();
                    return true;

                case MotionEvent.ACTION_DOWN:
                    // Offset inside the icon, later subtracted from the raw release point when the
                    // icon snaps.
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                    downX = x;
                    downY = y;
                    startX = wmParams.x;
                    startY = wmParams.y;
                    // Kept as ints; hidePopup and the popup's outside-touch handler write them
                    // into wmParams after dismissing.
                    downRawX = (int) x;
                    downRawY = (int) y;
                    break;

                case MotionEvent.ACTION_UP:
                    // onRelease runs first, so the window is already snapped, or removed for a
                    // tap, when the slide is scheduled; the slide direction still uses the raw
                    // release point, not the snapped position.
                    onRelease(x, y);
                    if (floatView != null) {
                        if (context != null && floatView != null) {
                            if(iconHandler!=null) {
                                iconHandler.removeCallbacksAndMessages(null);
                            }
                            // The no-argument Handler uses the looper of the calling thread, which
                            // for touch dispatch is the main thread.
                            iconHandler = new Handler();
                            // after 5 seconds, slide the icon half off the nearest screen edge
                            iconHandler.postDelayed(()-> {

                                @SuppressLint("RtlHardcoded") TranslateAnimation translateAnimation = null;
                                // y exactly equal to screenHeight / 2 matches neither branch, so
                                // no slide is scheduled. Example: screenHeight 2340 gives a half
                                // of 1170 and a quarter of 585, so a release at y = 400 falls in
                                // the top strip and slides up.
                                if (y < screenHeight / 2) {
                                    if (y < screenHeight / 4) {
                                        // ROTATION_90 and ROTATION_270 are the landscape rotations. In
                                        // portrait on a notched display the upward slide is
                                        // skipped and the icon stays fully visible.
                                        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ) {
                                            // Moves the drawing up by half the image height using
                                            // integer division: a 91 px image moves 45 px.
                                            translateAnimation = new TranslateAnimation(0f, 0f, 0f, 0 - floatImage.getHeight() / 2);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000);
                                            floatImage.startAnimation(translateAnimation);
                                            if(messageBadge!=null) {
                                                // The badge only moves along when it is currently
                                                // shown, so a hidden badge keeps its place.
                                                if (messageBadge.shown) {
                                                    messageBadge.startAnimation(translateAnimation);
                                                }
                                            }

                                        } else {
                                            if(isNotch()){
                                                return;
                                            }
                                            translateAnimation = new TranslateAnimation(0f, 0f, 0f, 0 - floatImage.getHeight() / 2);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000);
                                            floatImage.startAnimation(translateAnimation);
                                            if(messageBadge!=null) {
                                                if (messageBadge.shown) {
                                                    messageBadge.startAnimation(translateAnimation);
                                                }
                                            }

                                        }
                                    } else {

                                        // In the band below the top strip, the icon slides
                                        // sideways toward the side of the release point, except in
                                        // landscape on a notched display, where it stays fully
                                        // visible.
                                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                            if (x < screenWidth / 2) {
                                                // Left half: the icon slides left by half its width;
                                                // the else branch slides right by the same amount.
                                                translateAnimation = new TranslateAnimation(0f, 0 - floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }
                                            } else {
                                                translateAnimation = new TranslateAnimation(0f, floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }

                                            }
                                        } else {
                                            if(isNotch()){
                                                return;
                                            }
                                            if (x < screenWidth / 2) {
                                                translateAnimation = new TranslateAnimation(0f, 0 - floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }
                                            } else {
                                                translateAnimation = new TranslateAnimation(0f, floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                } else if (y > screenHeight / 2) {
                                    // Bottom strip example: with screenHeight 2340, a release at y
                                    // = 1900 leaves 440 px to the bottom, which is under the 585
                                    // px quarter, so the icon slides down.
                                    if (screenHeight - y < screenHeight / 4) {
                                        // Landscape always slides down here; portrait slides down
                                        // only when isNotch reports no notch.
                                        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ) {
                                            translateAnimation = new TranslateAnimation(0f, 0f, 0f, floatImage.getHeight() / 2);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000);
                                            floatImage.startAnimation(translateAnimation);
                                            if(messageBadge!=null) {
                                                if (messageBadge.shown) {
                                                    messageBadge.startAnimation(translateAnimation);
                                                }
                                            }
                                        } else {
                                            if(isNotch()){
                                                return;
                                            }
                                            translateAnimation = new TranslateAnimation(0f, 0f, 0f, floatImage.getHeight() / 2);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000);
                                            floatImage.startAnimation(translateAnimation);
                                            if(messageBadge!=null) {
                                                if (messageBadge.shown) {
                                                    messageBadge.startAnimation(translateAnimation);
                                                }
                                            }

                                        }
                                    } else {
                                        // Same sideways rule as the upper band: portrait always
                                        // slides, landscape returns early when a notch is
                                        // reported.
                                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                            if (x < screenWidth / 2) {
                                                translateAnimation = new TranslateAnimation(0f, 0 - floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }
                                            } else {
                                                translateAnimation = new TranslateAnimation(0f, floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }
                                            }
                                        } else {
                                            if(isNotch()){
                                                return;
                                            }
                                            if (x < screenWidth / 2) {
                                                translateAnimation = new TranslateAnimation(0f, 0 - floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }
                                            } else {
                                                translateAnimation = new TranslateAnimation(0f, floatImage.getWidth() / 2, 0f, 0f);
                                                translateAnimation.setFillAfter(true);
                                                translateAnimation.setDuration(1000);
                                                floatImage.startAnimation(translateAnimation);
                                                if(messageBadge!=null) {
                                                    if (messageBadge.shown) {
                                                        messageBadge.startAnimation(translateAnimation);
                                                    }
                                                }

                                            }

                                        }
                                    }


                                }
                            },5000);
                        }
                    }
                    // Redraw after the release handling so the new window position or removal
                    // shows at once.
                    floatImage.invalidate();
                    break;

                // Consumed without the invalidate at the end; ACTION_MOVE returns early as well.
                default:
                    return true;
            }

            // Reached only after ACTION_DOWN and ACTION_UP.
            floatView.invalidate();
            return true;
        }

        // Decides between tap and drag by how far the window moved during the gesture, then either
        // opens the popup or snaps the icon to an edge.
        public final void onRelease(float x, float y) {
            // Recorded before any snap, so restorePosition brings the icon back to where it was
            // released; for a tap that is the unmoved position.
            savedX = wmParams.x;
            savedY = wmParams.y;
            // a release close to the start position counts as a tap: open the settings popup
            if ((startX - 20 < savedX && savedX < startX + 20) && (startY - 20 < savedY && savedY < startY + 20)) {
                // Bounds are strict and both axes must pass: with startX 100, a savedX of 119
                // counts as a tap and 120 as a drag.
                if (messageBadge != null) {
                    messageBadge.setVisibility(View.GONE);
                    messageBadge.shown = false;
                }
                // The window is removed below, so this position only holds until the dismiss
                // listener overwrites it with savedX and savedY.
                wmParams.x = halfScreenWidth;

                wmParams.y = halfScreenHeight;


                // Full-screen and focusable, so the popup takes input until it is dismissed.
                popupWindow = new PopupWindow(settingView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);

                popupWindow.setOutsideTouchable(true);
                popupWindow.setTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // ACTION_OUTSIDE dismisses the popup; returning false for every other event lets
                // the popup handle it normally.
                popupWindow.setTouchInterceptor(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                                wmParams.x = downRawX;
                                wmParams.y = downRawY;
                            }
                            return true;
                        }
                        return false;
                    }
                });

                popupWindow.setContentView(settingView);


                // Clamps into ±half the display size: with halfScreenWidth 540, a lastX of -700
                // becomes -540.
                if (Math.abs(lastX) > halfScreenWidth) {
                    if (lastX > 0) {
                        lastX = halfScreenWidth;
                    } else {
                        lastX = -halfScreenWidth;
                    }
                }
                if (Math.abs(lastY) > halfScreenHeight) {
                    if (lastY > 0) {
                        lastY = halfScreenHeight;
                    } else {
                        lastY = -halfScreenHeight;
                    }
                }

                // The icon window is taken out while the popup is open; restorePosition's addView
                // depends on this, because WindowManager rejects adding a view that is already
                // attached.
                windowManager.removeView(floatView);

                if (popupWindow != null) {
                    popupWindow.showAtLocation(settingView, Gravity.CENTER, 0, 0);
                }
                // The timer runs a PopupCheckTask built with this view immediately and then every
                // 100 ms, and is reused until stopTimers clears it.
                if (timer == null) {
                    timer = new Timer();
                    timerTask = new PopupCheckTask(LorneRexView.this);
                    timer.schedule(timerTask, 0, 100);
                }


                // Every way the popup closes, including the close button, an outside touch and
                // opening a screen, ends in restorePosition, which re-adds the icon.
                popupWindow.setOnDismissListener(() -> restorePosition());
            } else {
                // Drag release: clearing the flag lets the next touch capture lastX and lastY
                // again.
                dragState = 0;

                // Integer half of the height, converted to float. A release exactly on it matches
                // neither branch, leaving the icon where it was dragged.
                float half = screenHeight / 2;
                if (y < half) {
                    int quarter = screenHeight / 4;
                    // Top strip: x stays under the finger and y goes to the top edge, pushed down
                    // by notchHeight only in portrait on a notched display below API 28.
                    if (y < quarter) {
                        // Example: a raw x of 640 with a touch offset of 40 gives wmParams.x =
                        // 600.
                        wmParams.x = (int) (x - mTouchStartX);
                        if (isNotch()) {
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    wmParams.y = 0;
                                } else {
                                    wmParams.y = notchHeight;
                                }
                            } else {
                                wmParams.y = 0;
                            }
                        } else {
                            wmParams.y = 0;
                        }

                    } else {
                        // Otherwise the icon snaps to the nearer side edge: with screenWidth 1080
                        // the split is at 540, so x = 300 snaps to the left edge.
                        int j = screenWidth / 2;
                        if (x < j) {
                            if (isNotch()) {
                                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                        wmParams.x = 0;
                                    } else {
                                        wmParams.x = notchHeight;
                                    }
                                } else {
                                    wmParams.x = 0;
                                }
                            } else {
                                wmParams.x = 0;
                            }
                        } else {
                            if (isNotch()) {
                                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    // In landscape on a notched display the right-edge target is
                                    // pulled in by twice the notch: 2340 - 2 × 80 = 2180.
                                    wmParams.x = screenWidth - notchHeight * 2;

                                } else {
                                    wmParams.x = screenWidth;
                                }
                            } else {
                                wmParams.x = screenWidth;
                            }
                        }
                        // y follows the finger minus the touch offset; in portrait on a notched
                        // display on API 28+, notchHeight is subtracted as well.
                        if (isNotch()){
                            if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    wmParams.y = (int) (y - mTouchStartY - notchHeight);
                                }else{
                                    wmParams.y = (int) (y - mTouchStartY);
                                }
                            }else{
                                wmParams.y = (int) (y - mTouchStartY);
                            }
                        }else {
                            wmParams.y = (int) (y - mTouchStartY);
                        }

                    }

                } else if (y > half) {
                    int quarter = screenHeight / 4;
                    // Bottom strip: x stays under the finger and y goes to the bottom edge; in
                    // portrait on a notched display it is lifted by the navigation bar height, or
                    // by twice notchHeight when that height reads 0. For example, 2340 - 126 =
                    // 2214.
                    if (screenHeight - y < quarter) {
                        wmParams.x = (int) (x - mTouchStartX);
                        if (isNotch()) {

                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                if (readNavBarHeight(LorneRexView.this) != 0) {

                                    wmParams.y = screenHeight - readNavBarHeight(LorneRexView.this);

                                } else {

                                    wmParams.y = screenHeight - notchHeight * 2;
                                }
                            } else {

                                wmParams.y = screenHeight;
                            }

                        } else {

                            wmParams.y = screenHeight;
                        }


                    } else {
                        int j = screenWidth / 2;
                        if (x < j) {
                            if ((isNotch() && rotation == Surface.ROTATION_90) || rotation == Surface.ROTATION_270) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    wmParams.x = 0;
                                } else {
                                    wmParams.x = notchHeight;
                                }
                            } else {
                                wmParams.x = 0;
                            }
                        } else {
                            // Right-half snap uses the same targets as the upper band.
                            if (isNotch()) {
                                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    wmParams.x = screenWidth - notchHeight * 2;

                                } else {
                                    wmParams.x = screenWidth;
                                }
                            } else {
                                wmParams.x = screenWidth;
                            }
                        }
                        // Same vertical rule as the upper band: the finger position minus the
                        // offset, with notchHeight also removed in portrait on notched API 28+
                        // displays.
                        if (isNotch()){
                            if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    wmParams.y = (int) (y - mTouchStartY - notchHeight);
                                }else{
                                    wmParams.y = (int) (y - mTouchStartY);
                                }
                            }else{
                                wmParams.y = (int) (y - mTouchStartY);
                            }
                        }else {
                            wmParams.y = (int) (y - mTouchStartY);
                        }

                    }
                }
                // Applies the snapped position to the icon window.
                windowManager.updateViewLayout(floatView, wmParams);
            }
        }

        // Re-adds the icon window at the release position; it must be detached at this point,
        // which the tap branch of onRelease ensures before the popup can be dismissed.
        private void restorePosition() {
            wmParams.x = savedX;
            wmParams.y = savedY;
            if (context != null) {
                windowManager.addView(floatView, wmParams);
            }
        }
    };

    /**
     * Only stores the context and listener and opens prefs; setupView and buildSettingTable must
     * be called afterward before the icon is usable.
     */
    public LorneRexView(Context context, CloseListener closeListener) {
        super(context);
        this.context = context;
        this.closeListener = closeListener;
        prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }
    /**
     * Dismissing runs the popup's dismiss listener, which re-adds the icon window; the icon view
     * is made invisible so it stays hidden while the launched screen is open.
     */
    private void openOrderRecords(View view) {
        popupWindow.dismiss();
        floatView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, OrderRecords.class);
        // An unset GameID is sent as "". All four screens are started for a result with request
        // code 1.
        GameId = prefs.getString("GameID", "");
        intent.putExtra("GAME_ID",GameId);
        ((Activity)this.context).startActivityForResult(intent, 1);
    }

    /**
     * Same dismiss-and-hide sequence as the other screens, but no extras are sent.
     */
    private void openAccountManager(View view) {
        popupWindow.dismiss();
        floatView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, AccountManager.class);
        ((Activity)this.context).startActivityForResult(intent, 1);
    }

    /**
     * Opening the service screen clears its badge and passes the game id, server id and character
     * name from prefs, each "" when unset.
     */
    private void openService(View view) {
        if(serviceBadge!=null) {
            serviceBadge.setVisibility(View.GONE);
            serviceBadge.shown = false;
        }
        popupWindow.dismiss();
        floatView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, sdk_service.class);
        GameId = prefs.getString("GameID", "");
        ServerId = prefs.getString("server_id", "");
        ChaName = prefs.getString("chaname","");
        intent.putExtra("GAME_ID",GameId);
        intent.putExtra("server_id",ServerId);
        intent.putExtra("chaname",ChaName);

        ((Activity)this.context).startActivityForResult(intent, 1);
    }

    /**
     * Sends the game id together with a fixed fansflag extra.
     */
    private void openNewsPage(View view) {
        popupWindow.dismiss();
        floatView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, NewsPage.class);
        GameId = prefs.getString("GameID", "");
        intent.putExtra("GAME_ID",GameId);
        intent.putExtra("fansflag","fansflag");
        ((Activity)this.context).startActivityForResult(intent, 1);
    }



    /**
     * Close-button handler. The position written after dismiss is the raw touch-down point of the
     * last tap.
     */
    private void hidePopup(View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            wmParams.x = downRawX;
            wmParams.y = downRawY;
        }
    }



    /**
     * Must run before buildSettingTable's popup is used or any touch arrives: it creates
     * windowManager, wmParams, floatView and floatImage, which the listener and every other method
     * read.
     */
    public final void setupView() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getContext() must be an Activity; any other Context fails at this cast.
        Activity activity = (Activity) getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        rotation = display.getRotation();
        Point screenSize = new Point();
        // getRealSize includes the system bars; the fallback getSize on older versions excludes
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        } else {
            display.getSize(screenSize);
        }
        halfScreenWidth = screenSize.x / 2;
        halfScreenHeight = screenSize.y / 2;
        screenHeight = screenSize.y;
        screenWidth = screenSize.x;
        // The layout and image id are looked up by name in the host package at runtime, so
        // resources with these names must exist there.
        int resId = context.getResources().getIdentifier("easy_touch_view","layout",context.getPackageName());
        int resId2 =context.getResources().getIdentifier("easy_touch_view_imageview","id",context.getPackageName());
        floatView = LayoutInflater.from(context).inflate(resId, null);
        floatImage = floatView.findViewById(resId2);

        // The badge is shown with a fixed text of "1" whenever the hasMessage preference is true.
        if(prefs.getBoolean("hasMessage", false)){

                messageBadge = new BadgeView(context,null, android.R.attr.textViewStyle, floatImage, 0);
                messageBadge.setText("1");
                messageBadge.show();


        }
        floatView.setBackgroundColor(Color.TRANSPARENT);
        floatView.setOnTouchListener(touchListener);
        wmParams = new WindowManager.LayoutParams();
        // An ordinary application window type, added through the Activity's WindowManager rather
        // than as a system overlay.
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;





        // NOT_FOCUSABLE keeps key input with the Activity, and NOT_TOUCH_MODAL lets touches
        // outside the small icon window reach the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;



        wmParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        wmParams.gravity = Gravity.START | Gravity.TOP;
        // The icon starts at the top-left corner, moved in by notchHeight on the notched side only
        // below API 28.
        if(isNotch()) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
                    wmParams.x = 0;
                }else {
                    wmParams.x = notchHeight;
                }
            }else{
                wmParams.x = 0;
            }
        }else{
            wmParams.x = 0;
        }

        if(isNotch()) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
                    wmParams.y = 0;
                }else {
                    wmParams.y = notchHeight;
                }
            }else{
                wmParams.y = 0;
            }
        }else{
            wmParams.y = 0;
        }

        // Size example: at density 3.0 a phone gets a 100 px square and a large or xlarge screen
        // gets 200 px; at density 2.75 the phone size truncates from 91.67 to 91.
        float f = getResources().getDisplayMetrics().density;
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            wmParams.width = wmParams.height = (int) (2 * 100 * f/3);
        } else {
            wmParams.width = wmParams.height = (int) (100 * f/3);
        }

        wmParams.format = PixelFormat.TRANSLUCENT;
        // After this call the icon is on screen, and the touch listener may fire.
        windowManager.addView(floatView, wmParams);



            // First slide-off after five seconds: without a notch the icon always slides up; with
            // a notch it slides up only in landscape.
            if (context != null && floatView != null) {
                if(!isNotch()) {
                    iconHandler = new Handler();
                    iconHandler.postDelayed(() -> {

                        // Moves up by half the image height; unlike the release path, the badge
                        // moves whenever it exists.
                        TranslateAnimation ta = new TranslateAnimation(0f, 0f, 0f, 0 - floatImage.getHeight() / 2);
                        ta.setFillAfter(true);
                        ta.setDuration(1000);
                        floatImage.startAnimation(ta);
                        if(messageBadge!=null) {
                            messageBadge.startAnimation(ta);
                        }

                    },5000);
                }else if (isNotch()) {
                    if((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)){
                        iconHandler = new Handler();
                        iconHandler.postDelayed(() -> {
                            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, 0 - floatImage.getHeight() / 2);
                            translateAnimation.setFillAfter(true);
                            translateAnimation.setDuration(1000);
                            floatImage.startAnimation(translateAnimation);
                            if (messageBadge != null) {
                                messageBadge.startAnimation(translateAnimation);
                            }
                        },5000);
                    }
                }


            }


    }


    /**
     * Builds the popup content: the close button, then four image buttons in one horizontal row,
     * of which only the ones enabled by preference flags are visible and wired.
     */
    @SuppressLint("NewApi")
    public final void buildSettingTable() {
        settingID = context.getResources().getIdentifier("show_setting_table","layout",context.getPackageName());
        int resId =context.getResources().getIdentifier("setting_table","id",context.getPackageName());
        settingView = LayoutInflater.from(context)
                .inflate(settingID, null);

        int resId2 =context.getResources().getIdentifier("closeBtn","id",context.getPackageName());

        button_close = settingView.findViewById(resId2);
        // The close button only dismisses; the dismiss listener set in onRelease then restores the
        // icon.
        button_close.setOnClickListener(view -> hidePopup(view));

        // Fixed order for the enabled buttons: account, orders, service, fans. A flag enables its
        // button only when its stored string equals "1".
        ArrayList<String> tableviewList = new ArrayList<>();
        if(prefs.getString("Float_Acc","").equals("1")) {
            tableviewList.add("show_accountmanager_button");

        }
        if(prefs.getString("Float_Order","").equals("1")) {
            tableviewList.add("show_orderrecords_button");

        }
        if(prefs.getString("Float_Service","").equals("1")) {
            tableviewList.add("show_service_button");

        }
        if(prefs.getString("Float_Fans","").equals("1")) {
            tableviewList.add("show_fanspage_button");

        }
        String[] tableViewsetting =tableviewList.toArray(new String[tableviewList.size()]);
        table_setting = settingView.findViewById(resId);
        table_setting.setOrientation(LinearLayout.HORIZONTAL);
        table_setting.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        );
        // Margins are set only for four or three enabled buttons; other counts keep zero margins.
        if(tableViewsetting.length==4) {
            params.setMargins(24, 12, 24, 48);
        }else if(tableViewsetting.length==3) {
            params.setMargins(72, 12, 72, 48);

        }

        // Four buttons are always added, with ids 1–4 by position. Example: with only the order
        // and service flags set, orders gets id 1, service gets id 2, and buttons 3 and 4 are
        // GONE.
        for (int i = 0; i < 4; i++) {
            ImageButton button = new ImageButton(context);
            if (tableViewsetting.length > i) {
                button.setId(i + 1);
                if(tableViewsetting[i].equals("show_accountmanager_button")) {
                    accountID = button.getId();
                }
                if(tableViewsetting[i].equals("show_orderrecords_button")) {
                    orderID = button.getId();
                }
                if(tableViewsetting[i].equals("show_service_button")) {
                    serviceID = button.getId();
                }
                if(tableViewsetting[i].equals("show_fanspage_button")) {
                    fansID = button.getId();
                }
            } else {
                button.setId(i + 1);
                button.setVisibility(View.GONE);
            }

            // 將按鈕添加到表格中
            table_setting.addView(button, params);
        }
        // Shared by every enabled button below; setLayoutParams replaces the weighted params those
        // buttons were added with.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(10, 10, 10, 10);

        // A nonzero id means the account button was enabled; the same test gates the three blocks
        // below.
        if(accountID!=0) {
            ImageButton btnAccountManager = settingView.findViewById(accountID);
            int buttonAccountinformation = context.getResources().getIdentifier("button_accountinformation","drawable",context.getPackageName());
            btnAccountManager.setImageResource(buttonAccountinformation);
            btnAccountManager.setScaleType(ImageView.ScaleType.CENTER_CROP);
            btnAccountManager.setAdjustViewBounds(true);
            btnAccountManager.setPadding(4, 4, 4, 4);
            btnAccountManager.setLayoutParams(layoutParams);
            btnAccountManager.setOnClickListener(view -> openAccountManager(view));

        }

        if(orderID!=0) {
            ImageButton btnOrderRecords = settingView.findViewById(orderID);
            int buttonPurchasedinformation = context.getResources().getIdentifier("button_purchasedinformation","drawable",context.getPackageName());
            btnOrderRecords.setImageResource(buttonPurchasedinformation);
            btnOrderRecords.setScaleType(ImageView.ScaleType.CENTER_CROP);
            btnOrderRecords.setAdjustViewBounds(true);
            btnOrderRecords.setPadding(4, 4, 4, 4);
            btnOrderRecords.setLayoutParams(layoutParams);
            btnOrderRecords.setOnClickListener(view -> openOrderRecords(view));

        }
        if(serviceID!=0) {
            ImageButton btnService = settingView.findViewById(serviceID);
            // The service badge follows the same hasMessage preference as the icon badge, with a
            // 10 px margin.
            if(prefs.getBoolean("hasMessage", false)){
                serviceBadge = new BadgeView(context,null, android.R.attr.textViewStyle, btnService, 0);
                serviceBadge.setText("1");
                serviceBadge.setBadgeMargin(10);
                serviceBadge.show();

            }
            int buttonServiceinformation = context.getResources().getIdentifier("button_serviceinformation","drawable",context.getPackageName());
            btnService.setImageResource(buttonServiceinformation);
            btnService.setScaleType(ImageView.ScaleType.CENTER_CROP);
            btnService.setAdjustViewBounds(true);
            btnService.setPadding(4, 4, 4, 4);
            btnService.setLayoutParams(layoutParams);
            btnService.setOnClickListener(view -> openService(view));
        }
        if(fansID!=0) {
            ImageButton btnFansPage = settingView.findViewById(fansID);
            int buttonFansinformation = context.getResources().getIdentifier("button_fansinformation","drawable",context.getPackageName());
            btnFansPage.setImageResource(buttonFansinformation);
            btnFansPage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            btnFansPage.setAdjustViewBounds(true);
            btnFansPage.setPadding(4, 4, 4, 4);
            btnFansPage.setLayoutParams(layoutParams);
            btnFansPage.setOnClickListener(view -> openNewsPage(view));

        }


    }

    /**
     * Reports whether a notch is present and may update notchHeight as a side effect. It is called
     * many times per touch, so its result can change between calls.
     */
    public final boolean isNotch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // On API 28+ the result comes from the last completed readNotchInset, so a call made
        // before any read has run returns false.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){

                View decorView = ((Activity)getContext()).getWindow().getDecorView();
                // the cutout inset is read asynchronously; the current value of notchHeight is used here
                decorView.post(() -> readNotchInset(decorView));

                return notchHeight > 0;


        }
        // API 24–27: the status-bar height from the system dimension resource, or 0 when that
        // resource is missing.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = 0;
        }
        // a status bar taller than the default 24dp indicates a notch
        int defaultHeight = Math.round(Resources.getSystem().getDisplayMetrics().densityDpi
                / 160.0F * 24.0F);
        // Example: densityDpi 440 gives 440 / 160 × 24 = 66 px; a status bar of 80 px exceeds it,
        // so notchHeight becomes 80.
        if (statusBarHeight > defaultHeight) {
            notchHeight = statusBarHeight;
            return true;
        }
        return false;
    }

    /**
     * Reads the system navigation_bar_height dimension and returns 0 when it is missing; the value
     * comes from resources, not from current window insets.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Callback that the constructor stores in closeListener.
     */
    public interface CloseListener {
        void OnCloseService(boolean closeService);
    }

    /**
     * Raw touch-down point stored at ACTION_DOWN and used by the popup dismiss paths.
     */
    public int downRawX;
    public int downRawY;

    /**
     * Runs on the decor view's queue, posted by each isNotch call on API 28+.
     */
    private void readNotchInset(View view) {
        // The left safe inset (landscape) or the top one (portrait) is stored. A cutout that only
        // insets another edge leaves notchHeight at 0, and isNotch() then reports no notch.
        DisplayCutout cutout = view.getRootWindowInsets().getDisplayCutout();
        if (cutout != null) {

            // Example: a portrait cutout with a top inset of 96 and a left inset of 0 stores 96.
            notchHeight = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop());


        } else {
          notchHeight = 0;

        }
    }

    /**
     * Static access to getNavigationBarHeight, used by the bottom-strip snap in onRelease.
     */
    public static int readNavBarHeight(LorneRexView lorneRexView) {
        return lorneRexView.getNavigationBarHeight();
    }
    /**
     * Nulls both fields after cancelling, so the null check in onRelease schedules a new timer on
     * the next tap.
     */
    public final void stopTimers() {

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }
    /**
     * Bound to the main looper, so messages sent from another thread, such as a Timer thread, are
     * handled where views may be changed. Messages with a what value other than 0 or 1 are
     * ignored.
     */
    public Handler iconUpdateHandler= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // what 0 sets the box_n drawable as the icon background and stops the timers; what
                // 1 sets the same drawable but leaves the timers running.
                case 0:
                    int resIdImage =context.getResources().getIdentifier("box_n","drawable",context.getPackageName());
                    Drawable iconUpdate = getResources().getDrawable(resIdImage);
                    floatImage.setBackgroundDrawable(iconUpdate);
                    stopTimers();
                    break;
                case 1:
                    int resIdImage2 =context.getResources().getIdentifier("box_n","drawable",context.getPackageName());
                    Drawable iconUpdate2 = getResources().getDrawable(resIdImage2);
                    floatImage.setBackgroundDrawable(iconUpdate2);
                    break;
            }
        }
    };


}
