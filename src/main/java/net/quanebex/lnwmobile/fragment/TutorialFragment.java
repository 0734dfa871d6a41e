/*
 * Decides when the view is created whether to show a seven-page swipe tutorial, by comparing the
 * app's current version with the version at which the tutorial was last seen, as kept by a view
 * model. If they match, it broadcasts a move at once and returns a loading layout. Otherwise it
 * builds a ViewPager whose pages pair a guide text with an image, updates a page indicator on each
 * selection, and shows a start button only on the last page. Both paths end in goIntro, which
 * records the current version as seen and broadcasts a move to the intro, or to contents when a
 * queued push value exists.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFTutorialViewModel;

public class TutorialFragment extends Fragment {
    private static final String TAG = TutorialFragment.class.getCanonicalName();

    /**
     * Kept for the pager adapter, which inflates pages later when the pager asks for them.
     */
    private LayoutInflater mInflater;
    private View mLayout;

    private OZFTutorialViewModel ozTutorialViewModel;
    private ImageView mIvIndicator;
    private TextView mBtnStart;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Created before the version check because onDestroy destroys it on both paths.
        ozTutorialViewModel = OZFTutorialViewModel.createInstance();
        String currentVersion = ozTutorialViewModel.getCurrentVersion();
        String lastSeenVersion = ozTutorialViewModel.getTutorialLastSeenVersion();

        Log.d(TAG, "current=" + currentVersion + " / lastSeen=" + lastSeenVersion);

        // check showing tutorial
        if (currentVersion.equals(lastSeenVersion)) {
            // Leaves at once and returns a placeholder loading layout; mLayout and the pager
            // fields stay null on this path.
            goIntro();
            return inflater.inflate(R.layout.fragment_loading, container, false);
        } else {
            mInflater = inflater;
            mLayout = inflater.inflate(R.layout.fragment_tutorial, container, false);

            // 버튼
            mBtnStart = (TextView) mLayout.findViewById(R.id.btn_start);

            // 멘트, 이미지 출력
            mIvIndicator = (ImageView) mLayout.findViewById(R.id.iv_indicator);

            ViewPager vpTutorial = (ViewPager) mLayout.findViewById(R.id.vp_tutorial);
            vpTutorial.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    // Must match cases 0 to 6 in both switches below; a page beyond them would
                    // keep the layout's default text and image.
                    return 7;
                }

                @Override
                public boolean isViewFromObject(View v, Object obj) {
                    // Each page object is the view returned by instantiateItem, so identity
                    // comparison is enough.
                    return v == obj;
                }

                @Override
                public Object instantiateItem(ViewGroup container, final int position) {
                    View item = mInflater.inflate(R.layout.fragment_tutorial_content, container, false);

                    TextView tvGuide = (TextView) item.findViewById(R.id.tv_guide);
                    ImageView ivGuide = (ImageView) item.findViewById(R.id.iv_guide);

                    switch (position) {
                        case 0:
                            tvGuide.setText(R.string.MessageTutorialIntroSwipe);
                            ivGuide.setImageResource(R.drawable.tutorial_01);
                            break;
                        case 1:
                            tvGuide.setText(R.string.MessageTutorialContentsMenuSlide);
                            ivGuide.setImageResource(R.drawable.tutorial_02);
                            break;
                        case 2:
                            tvGuide.setText(R.string.MessageTutorialContentsMenuList);
                            ivGuide.setImageResource(R.drawable.tutorial_03);
                            break;
                        case 3:
                            tvGuide.setText(R.string.MessageTutorialContentsSearch);
                            ivGuide.setImageResource(R.drawable.tutorial_04);
                            break;
                        case 4:
                            tvGuide.setText(R.string.MessageTutorialContentsGallery);
                            ivGuide.setImageResource(R.drawable.tutorial_05);
                            break;
                        case 5:
                            tvGuide.setText(R.string.MessageTutorialContentsMenuIcon);
                            ivGuide.setImageResource(R.drawable.tutorial_06);
                            break;
                        case 6:
                            tvGuide.setText(R.string.MessageTutorialSettingLanguage);
                            ivGuide.setImageResource(R.drawable.tutorial_07);
                            break;
                    }

                    container.addView(item, 0);

                    return item;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removes the page view that instantiateItem added to the container.
                    container.removeView((View) object);
                }
            });
            vpTutorial.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Every selection resets the indicator to visible and the button to hidden, so
                    // only position 6 shows the button; swiping from page 6 back to 5 shows
                    // indicator 06 and hides the button again.
                    mIvIndicator.setVisibility(View.VISIBLE);
                    mBtnStart.setVisibility(View.GONE);
                    switch (position) {
                        case 0:
                            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_01);
                            break;
                        case 1:
                            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_02);
                            break;
                        case 2:
                            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_03);
                            break;
                        case 3:
                            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_04);
                            break;
                        case 4:
                            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_05);
                            break;
                        case 5:
                            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_06);
                            break;
                        case 6:
                            mIvIndicator.setVisibility(View.INVISIBLE);
                            mBtnStart.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // The initial indicator and button state is set directly at the end of this branch
            // rather than through a selection callback.
            vpTutorial.setCurrentItem(0);

            // The start button, visible only on the last page, marks the tutorial as seen and
            // moves on.
            mBtnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ozTutorialViewModel.setTutorialLastSeenVersion(ozTutorialViewModel.getCurrentVersion());
                    goIntro();
                }
            });

            mIvIndicator.setImageResource(R.drawable.tutorial_indicator_01);
            mIvIndicator.setVisibility(View.VISIBLE);
            mBtnStart.setVisibility(View.GONE);
        }

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroyed unconditionally, relying on onCreateView having created the view model.
        ozTutorialViewModel.destroyInstance();
        ozTutorialViewModel = null;
    }

    private void goIntro() {
        // 이미 보여졌으므로 보여졌다고 체크
        String currentVersion = ozTutorialViewModel.getCurrentVersion();
        ozTutorialViewModel.setTutorialLastSeenVersion(currentVersion);

        Intent intent = new Intent(Global.Broadcast.move);
        // A null QUEUE_PUSH_VALUE leads to MOVE_INTRO; any other value leads straight to
        // MOVE_CONTENTS.
        if (Global.QUEUE_PUSH_VALUE == null) {
            intent.putExtra("serial", MainActivity.MOVE_INTRO);
        } else {
            intent.putExtra("serial", MainActivity.MOVE_CONTENTS);
        }
        // Needs an attached activity; it is reached from onCreateView or a click, when the
        // fragment is attached.
        getActivity().sendBroadcast(intent);
    }
}
