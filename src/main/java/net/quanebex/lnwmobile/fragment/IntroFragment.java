/*
 * Runs an intro screen where a draggable sprite sits over a cover and a map, and leaves the intro
 * by broadcasting a move request. The ways out are a quick tap on the sprite, flinging or dragging
 * it off screen, letting the static icon shake twice while the cover is up, or dropping the sprite
 * on the map marker and answering the popup. onCreateView wires everything together: a view model
 * supplies the location fields, touches feed a gesture detector and a 10 ms handler loop that
 * eases the sprite toward a target, and a one-time layout listener fixes the sprite's home
 * position. Shared flags (covered, isCallMoveMain, the drag state) link these callbacks. setMarker
 * places the map only once layout has recorded the home position; until then the layout listener
 * does it.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Random;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFIntroRootViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.SpriteView;

public class IntroFragment extends Fragment implements OZFViewModelDelegate {
    private static final String TAG = IntroFragment.class.getSimpleName();

    /**
     * Set once the off-screen check or the fling timer has left the intro, so those two paths do
     * not broadcast a second time.
     */
    private boolean isCallMoveMain = false;

    private FrameLayout cover;

    /**
     * True while the cover is shown; the shake timer only moves toward leaving while this holds,
     * and hideCover does nothing once it is false.
     */
    private boolean covered;

    private Animation mCoverAnimation = null;

    private Animation mIconShakeAnimation = null;

    private SpriteView _walkIcon;
    /**
     * Home position of the sprite, copied from the static icon's layout position on the first
     * layout pass; a released drag eases back here.
     */
    private int _walkIconInitX;
    private int _walkIconInitY;
    /**
     * Counts shake starts since the last hideCover; when the second shake has finished, the timer
     * calls skipIntro.
     */
    private int _iconShakeCount;
    private boolean _walkIconPositionInit;

    private View mLayout;

    private static final LatLng INIT_LATLNG = new LatLng(38.8912455, 125.2410978);
    private String mLatitude;
    private String mLongitude;
    private boolean mIsShowMarker;
    private LatLng mMarkerPosition = null;
    /**
     * Starts true, so initMap only centres on the marker position until setMarkerHidden(false) is
     * called.
     */
    private boolean mMarkerIsHidden = true;

    private SupportMapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    private Marker mMarker;

    private ImageView _iconK;
    private View _viewMarkerArea;

    private DisplayMetrics metrics;

    private OZFIntroRootViewModel ozIntroRootViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        UIUtil.hideKeyboard(getActivity());

        ozIntroRootViewModel = OZFIntroRootViewModel.createInstance();
        // The delegate is set before refreshData so that the view model's update callback reaches
        // this fragment.
        ozIntroRootViewModel.setDelegate(this);

        initLocation();

        // Refresh only when there is no data
        if (mLatitude == null) {
            // initLocation has already copied any cached values; a null latitude means there are
            // none yet, and didUpdateViewModelWithErrorCode reloads them when the view model
            // answers.
            ozIntroRootViewModel.refreshData();
        }

        mLayout = inflater.inflate(R.layout.fragment_intro, container, false);

        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (mGoogleMap != null) {
            // Wide view at zoom 4 with zoom controls and all gestures turned off, so the user
            // cannot move the map; only initMap moves the camera.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(INIT_LATLNG, 4.0f));
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        _viewMarkerArea = mLayout.findViewById(R.id.view_marker_area);
        _viewMarkerArea.setVisibility(View.INVISIBLE);

        _iconK = (ImageView) mLayout.findViewById(R.id.icon_k);
        _walkIcon = (SpriteView) mLayout.findViewById(R.id.word_k);
        // The sprite starts invisible and the static icon _iconK is what the user sees; the two
        // swap visibility when a drag starts and again when the sprite settles.
        _walkIcon.setAlpha(0.f);
        _walkIcon.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector mGestureDetector;
            private int mOnDownX;
            private int mOnDownY;
            public boolean mIsDown;

            private static final int HANDLER_DRAG_PROCESS = 1;

            private int diffX;
            private int diffY;

            private int goX;
            private int goY;

            private boolean fling = false;
            private double speed = 5;

            private boolean drag;

            // Easing loop: each tick moves the sprite 1/speed of the remaining distance to (goX,
            // goY) and reschedules itself 10 ms later. For example, a sprite 100 px away at speed
            // 5 moves 20 px. The loop keeps running after release so the sprite can glide home or
            // away.
            private final Handler dragHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == HANDLER_DRAG_PROCESS && getActivity() != null) {
                        _walkIcon.x += (goX - _walkIcon.x) / speed;
                        _walkIcon.y += (goY - _walkIcon.y) / speed;

                        _walkIcon.drawPosition();

                        // The next tick is queued before the checks below so that removeMessages
                        // can cancel it once the sprite has settled.
                        sendEmptyMessageDelayed(HANDLER_DRAG_PROCESS, 10);

                        if (!drag) {
                            // After release, a sprite within 10 px of its target snaps onto it,
                            // hides and hands back to the static icon, which starts shaking again.
                            if (Math.abs(goX - _walkIcon.x) < 10 && Math.abs(goY - _walkIcon.y) < 10) {
                                _walkIcon.x = goX;
                                _walkIcon.y = goY;

                                _walkIcon.drawPosition();
                                _walkIcon.setAlpha(0.f);
                                _iconK.setVisibility(View.VISIBLE);
                                startIconShake();

                                removeMessages(HANDLER_DRAG_PROCESS);
                            } else if (isCallMoveMain == false &&
                                    (_walkIcon.x > metrics.widthPixels || _walkIcon.x < 0 - _walkIcon.getWidth()
                                            || _walkIcon.y > metrics.heightPixels || _walkIcon.y < 0 - _walkIcon.getHeight())) {
                                // A fling target can lie far off screen; once the sprite's frame
                                // has fully left the display bounds the intro is left, and the
                                // flag keeps later ticks from repeating it.
                                skipIntro(false);
                                isCallMoveMain = true;
                            }
                        }
                    }
                }
            };

            {
                mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                            float distanceY) {
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                           float velocityY) {
                        // The fling threshold is 200 dp per second converted to pixels, e.g. 400
                        // px/s at density 2.
                        float s = getResources().getDisplayMetrics().density * 200;

                        Log.d(TAG, "Fling " + velocityX + " / " + velocityY + " s=" + s);

                        if (Math.abs(velocityX) > s || Math.abs(velocityY) > s) {
                            // The target is four times the velocity away, and speed 100 moves only
                            // 1% of the remaining distance per tick, which gives a long, slowing
                            // glide that can carry the sprite off screen.
                            goX = _walkIcon.x + (int) (velocityX * 4.f);
                            goY = _walkIcon.y + (int) (velocityY * 4.f);
                            speed = 100;
                            fling = true;

                            // Leave the intro after 4 sec if it has not been left yet
                            mLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    if (isCallMoveMain == true) {
                                        return;
                                    }
                                    skipIntro(false);
                                    isCallMoveMain = true;
                                }
                            }, 4000);
                        }

                        return true;
                    }
                });
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so flings are caught even though the
                // branches below handle down, up and move themselves.
                mGestureDetector.onTouchEvent(event);

                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();

                if (action == MotionEvent.ACTION_DOWN) {
                    // A press only counts when it lands inside the sprite's current frame;
                    // otherwise mIsDown stays false, and the return value declines the rest of the
                    // gesture.
                    if (_walkIcon.x < x && (_walkIcon.x + _walkIcon.frameWidth) > x &&
                            _walkIcon.y < y && (_walkIcon.y + _walkIcon.frameHeight) > y) {
                        mIconDownTime = System.currentTimeMillis();
                        mOnDownX = x;
                        mOnDownY = y;
                        mIsDown = true;
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    mIsDown = false;

                    // a tap shorter than 0.5 sec skips the intro
                    if (!drag && !fling && System.currentTimeMillis() - mIconDownTime < 500) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        skipIntro(false);
                    }

                    _walkIcon.stopAnimation();
                    _walkIcon.goFirstFrame();

                    if (drag) {
                        drag = false;

                        // Releasing a plain drag sends the sprite back home and restores the
                        // cover; after a fling, the glide target set in onFling is kept.
                        if (!fling) {
                            goX = _walkIconInitX;
                            goY = _walkIconInitY;

                            showCover();
                        }
                        return true;
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (!drag) {
                        // Movement of less than 10 dp from the press point is still treated as a
                        // possible tap.
                        if (Math.abs(y - mOnDownY) > UIUtil.dpToPx(10) || Math.abs(x - mOnDownX) > UIUtil.dpToPx(10))
                            startDrag(x, y);
                    }

                    if (drag) {
                        // diffX and diffY keep the grab point under the finger, so the sprite does
                        // not jump to centre itself on it.
                        _walkIcon.x = goX = x - _walkIcon.frameWidth / 2 + diffX;
                        _walkIcon.y = goY = y - _walkIcon.frameHeight / 2 + diffY;

                        if (mMarker != null && mGoogleMap != null) {
                            Point markerPos = mGoogleMap.getProjection().toScreenLocation(mMarker.getPosition());
                            // Bringing the sprite's centre within 40 px of the marker's screen
                            // point opens the popup; the positive button leaves the intro with the
                            // search extra set.
                            if (Math.abs(goX + _walkIcon.frameWidth / 2 - markerPos.x) < 40 &&
                                    Math.abs(goY + _walkIcon.frameHeight / 2 - markerPos.y) < 40) {
                                _walkIcon.stopAnimation();

                                Popup.show(Popup.Catalog.FoundIntroMapMarker, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        boolean search = (which == DialogInterface.BUTTON_POSITIVE);
                                        skipIntro(search);
                                    }
                                });

                                // after show popup, cancel dragging
                                drag = false;
                            }
                        }

                        // hide the cover once the icon is dragged more than 80px away
                        if ((covered && Math.abs(_walkIconInitX - x) > 80) || Math.abs(_walkIconInitY - y) > 80) {
                            // hideCover returns early when the cover is already hidden, so
                            // repeated moves past the threshold only animate once.
                            hideCover();
                        }
                    }

                }
                // Returning mIsDown consumes the gesture only when the press began on the sprite.
                return mIsDown;
            }

            private void startDrag(int x, int y) {
                // Swaps the static icon for the movable sprite at the same position.
                _iconK.setVisibility(View.INVISIBLE);
                _walkIcon.setAlpha(1.f);

                // set origin icon position
                diffX = _walkIcon.x + _walkIcon.frameWidth / 2 - x;
                // Chosen so that x - frameWidth/2 + diffX equals the sprite's current position,
                // which keeps the first drag move from jumping.
                diffY = _walkIcon.y + _walkIcon.frameHeight / 2 - y;

                goX = _walkIcon.x;
                goY = _walkIcon.y;

                try {
                    synchronized (this) {
                        // Starts the easing loop; goX and goY equal the current position at first,
                        // so the early ticks hold the sprite still.
                        dragHandler.sendEmptyMessage(HANDLER_DRAG_PROCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                drag = true;
                _walkIcon.startAnimation();
            }
        });

        ImageView iconPlayMen = (ImageView) mLayout.findViewById(R.id.icon_playme);
        cover = (FrameLayout) mLayout.findViewById(R.id.layout_cover);

        _iconShakeCount = 0;

        mIconShakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_loop);
        mIconShakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Counted on start, so the count reaches 2 as soon as the second shake begins.
                _iconShakeCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIconShakeAnimation.reset();
                _iconK.clearAnimation();

                // One second after each shake ends, the intro is left if the cover is still up and
                // two shakes have run; otherwise the icon shakes again. A hidden cover stops the
                // cycle.
                _iconK.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        if (covered == false) {
                            return;
                        }

                        if (_iconShakeCount >= 2) {
                            skipIntro(false);
                        } else {
                            startIconShake();
                        }
                    }
                }, 1000);
            }
        });

        showCover();

        // on global layout
        _walkIconPositionInit = false;
        // The listener fires on every layout pass; the flag limits the setup to the first pass,
        // when the views have real positions.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null) {
                    return;
                }

                UIUtil.hideKeyboard(getActivity());

                if (_walkIconPositionInit == false) {
                    _iconK.setVisibility(View.VISIBLE);

                    _walkIcon.x = _walkIconInitX = _iconK.getLeft();
                    _walkIcon.y = _walkIconInitY = _iconK.getTop();

                    _walkIcon.drawPosition();
                    _walkIcon.stopAnimation();
                    _walkIcon.setVisibility(View.VISIBLE);
                    _walkIcon.setAlpha(0.f);

                    _walkIconPositionInit = true;

                    // fix marker on moved position
                    if (mMarkerPosition != null) {
                        // A marker set before layout is placed here, because setMarker skipped
                        // initMap at that point.
                        initMap(mMarkerPosition);
                    }
                }
            }
        });

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view model created in onCreateView and drops the reference.
        ozIntroRootViewModel.destroyInstance();
        ozIntroRootViewModel = null;
    }

    @Override
    public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode) {
        // Any update, with or without an error code, just copies the location fields again.
        initLocation();
    }

    private void skipIntro(boolean arg) {
        Intent intent = new Intent(Global.Broadcast.move);
        // MainActivity.MOVE_CONTENTS is the target; the optional search extra is added only when
        // the marker popup was accepted.
        intent.putExtra("serial", MainActivity.MOVE_CONTENTS);

        if (arg) {
            intent.putExtra("search", true);
        }

        // The broadcast needs an attached activity; the activation check runs even when the
        // fragment is detached.
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }

        lnwmobileApplication.getInstance().checkActivationOnFirstStart();
    }

    private void initLocation() {
        mIsShowMarker = ozIntroRootViewModel.isShowMarker();
        mLatitude = ozIntroRootViewModel.getLatitude();
        mLongitude = ozIntroRootViewModel.getLongitude();
    }

    public void setMarkerHidden(boolean hidden) {
        mMarkerIsHidden = hidden;
    }

    public void setMarker(String latitude, String longitude) {
        // Double.parseDouble throws on null or non-numeric text, so callers must pass numeric
        // strings.
        mMarkerPosition = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

        // Before the first layout, the marker area and home position are not known; the layout
        // listener picks up mMarkerPosition later.
        if (_walkIconPositionInit) {
            initMap(mMarkerPosition);
        }
    }

    private void hideCover() {
        if (covered) {
            Log.d(TAG, "HideCover");

            covered = false;

            mCoverAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_left);
            cover.clearAnimation();
            cover.startAnimation(mCoverAnimation);

            // Hiding the cover resets the shake count, so the idle exit needs two fresh shakes
            // after the cover returns.
            _iconShakeCount = 0;
            mIconShakeAnimation.reset();
            _iconK.clearAnimation();
        }
    }

    private void showCover() {
        if (getActivity() == null) {
            return;
        }

        Log.d(TAG, "ShowCover");

        mCoverAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        cover.clearAnimation();

        // The fade-in only plays below Lollipop; on later versions the cover is just marked as
        // covered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cover.startAnimation(mCoverAnimation);
        }

        // Shaking only starts while the sprite is invisible, that is, while the static icon is on
        // screen.
        if (_walkIcon.getAlpha() == 0.f) {
            startIconShake();
        }

        covered = true;
    }

    /**
     * Time of the last press on the sprite; it is compared against 500 ms on release to detect a
     * tap.
     */
    private long mIconDownTime = 0;

    private void startIconShake() {
        _iconK.clearAnimation();
        _iconK.startAnimation(mIconShakeAnimation);
    }

    private void initMap(LatLng markerPos) {
        if (mGoogleMap == null) {
            return;
        }

        if (mMarkerIsHidden == false) {
            Random r = new Random();

            // nextInt needs a positive bound, so the marker area must have a nonzero laid-out size
            // when this runs.
            Point centerPoint = new Point(_viewMarkerArea.getLeft() + r.nextInt(_viewMarkerArea.getWidth()), _viewMarkerArea.getTop() + r.nextInt(_viewMarkerArea.getHeight()));

            // The camera jumps onto the marker at zoom 13 only to convert the random screen point
            // into a map position at that zoom. It then resets to the wide view and animates to
            // that position, so the marker does not end at the centre.
            moveCamera(markerPos, false);
            LatLng startPos = mGoogleMap.getProjection().fromScreenLocation(centerPoint);
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(INIT_LATLNG, 4.0f));
            moveCamera(startPos, true);

            createMarker(markerPos);
        } else {
            // With the marker hidden, the camera just animates to the position and no marker is
            // added.
            moveCamera(markerPos, true);
        }
    }

    private void moveCamera(LatLng position, boolean animation) {
        if (mGoogleMap != null) {
            if (animation) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 13.0f));
            } else {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13.0f));
            }
        }
    }

    private void createMarker(LatLng position) {
        // Removes any earlier marker, so only one marker is on the map at a time.
        if (mMarker != null) {
            mMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);

        mMarker = mGoogleMap.addMarker(markerOptions);
    }
}
