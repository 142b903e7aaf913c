// Stand-in for the view-binding class that the Android Gradle plugin generates from
// res/layout/activity_story.xml, the same viewer layout as fragment_story. The activity's code
// names the views otherwise than the layout's ids: each field says which id it holds.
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
 * Each view is looked up once by id under the inflated root. A field is null when the layout has
 * no view with that id, because findViewById returns null in that case.
 */
public final class ActivityStoryBinding {
    /**
     * This root is private and is reached through getRoot. FragmentStoryBinding exposes its root
     * as a public field instead.
     */
    private final FrameLayout rootView;
    public final SegmentedProgressBar animationTint; // segmentProgressBar
    public final ImageView closeButton;              // btnClose
    public final FrameLayout flPageBuilder;
    public final FrameLayout flStory;                // fl_story
    public final ImageView imageSlide;               // story_imageview
    public final ImageView imageView;                // iv_Story_Preview
    public final LottieAnimationView lottieAnimation;
    public final TextView rapperName;                // storySubTitle
    public final TextView rapperTitle;               // storyTitle
    public final LinearLayout slide;                 // btn_swipeup
    public final View tapLeft;                       // btn_previous
    public final View tapRight;                      // btn_next
    public final PlayerView videoPlayer;             // story_media_player
    public final TextView widgetsCopy;               // tv_ctatext

    /**
     * The constructor is private, so inflate is the only way to build this binding, and every
     * instance wraps a root inflated from activity_story.
     */
    private ActivityStoryBinding(FrameLayout root) {
        rootView = root;
        animationTint = root.findViewById(R.id.segmentProgressBar);
        closeButton = root.findViewById(R.id.btnClose);
        flPageBuilder = root.findViewById(R.id.flPageBuilder);
        flStory = root.findViewById(R.id.fl_story);
        imageSlide = root.findViewById(R.id.story_imageview);
        imageView = root.findViewById(R.id.iv_Story_Preview);
        lottieAnimation = root.findViewById(R.id.lottieAnimation);
        rapperName = root.findViewById(R.id.storySubTitle);
        rapperTitle = root.findViewById(R.id.storyTitle);
        slide = root.findViewById(R.id.btn_swipeup);
        tapLeft = root.findViewById(R.id.btn_previous);
        tapRight = root.findViewById(R.id.btn_next);
        videoPlayer = root.findViewById(R.id.story_media_player);
        widgetsCopy = root.findViewById(R.id.tv_ctatext);
    }

    /**
     * This returns the FrameLayout that inflate produced. That view is not attached anywhere, so
     * the caller must set it as the content view or add it to a parent.
     */
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passing a null parent with attachToRoot false leaves the view detached, and the root
     * element's own layout_ attributes are not applied. The cast needs the layout's root to be a
     * FrameLayout; otherwise it throws ClassCastException.
     */
    public static ActivityStoryBinding inflate(LayoutInflater inflater) {
        return new ActivityStoryBinding((FrameLayout) inflater.inflate(R.layout.activity_story, null, false));
    }
}
