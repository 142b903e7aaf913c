// Stand-in for the view-binding class that the Android Gradle plugin generates from
// res/layout/fragment_story.xml; rootLayout is the layout's root.
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import com.airbnb.lottie.LottieAnimationView;
import com.zenmevan.nudgecorev2.R;
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.SegmentedProgressBar;

/**
 * Fields are named after the layout ids in camel case. ActivityStoryBinding looks up the same ids,
 * so for example its animationTint and this segmentProgressBar are found by the same id.
 */
public final class FragmentStoryBinding {
    /**
     * The root is a public field here rather than behind a getter. Callers read it to attach or
     * return the view.
     */
    public final FrameLayout rootLayout;
    public final ImageView btnClose;
    public final View btnNext;
    public final View btnPrevious;
    public final LinearLayout btnSwipeUp;
    public final FrameLayout flPageBuilder;
    public final FrameLayout flStory;
    public final ImageView ivStoryPreview;
    public final LottieAnimationView lottieAnimation;
    public final SegmentedProgressBar segmentProgressBar;
    public final ImageView storyImageView;
    public final PlayerView storyMediaPlayer;
    public final TextView storySubTitle;
    public final TextView storyTitle;
    public final TextView tvCtaText;

    /**
     * Each lookup runs once, at construction. A view missing from the layout leaves its field
     * null, and the binding still builds.
     */
    private FragmentStoryBinding(FrameLayout root) {
        rootLayout = root;
        btnClose = root.findViewById(R.id.btnClose);
        btnNext = root.findViewById(R.id.btn_next);
        btnPrevious = root.findViewById(R.id.btn_previous);
        btnSwipeUp = root.findViewById(R.id.btn_swipeup);
        flPageBuilder = root.findViewById(R.id.flPageBuilder);
        flStory = root.findViewById(R.id.fl_story);
        ivStoryPreview = root.findViewById(R.id.iv_Story_Preview);
        lottieAnimation = root.findViewById(R.id.lottieAnimation);
        segmentProgressBar = root.findViewById(R.id.segmentProgressBar);
        storyImageView = root.findViewById(R.id.story_imageview);
        storyMediaPlayer = root.findViewById(R.id.story_media_player);
        storySubTitle = root.findViewById(R.id.storySubTitle);
        storyTitle = root.findViewById(R.id.storyTitle);
        tvCtaText = root.findViewById(R.id.tv_ctatext);
    }

    /**
     * The view is inflated with no parent and not attached, so the root element's layout_
     * attributes are dropped. The cast throws ClassCastException if the layout's root is not a
     * FrameLayout.
     */
    public static FragmentStoryBinding inflate(LayoutInflater inflater) {
        return new FragmentStoryBinding((FrameLayout) inflater.inflate(R.layout.fragment_story, null, false));
    }
}
