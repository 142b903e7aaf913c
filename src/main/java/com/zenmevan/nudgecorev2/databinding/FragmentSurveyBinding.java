// Stand-in for the view-binding class that the Android Gradle plugin generates from
// res/layout/fragment_survey.xml; rootLayout is the layout's root.
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.zenmevan.nudgecorev2.R;

/**
 * This binding holds four references found under the inflated root. Any view whose id the layout
 * lacks is left null.
 */
public final class FragmentSurveyBinding {
    public final FrameLayout rootLayout;
    public final ImageView close;
    public final LinearLayout surveyContainer; // Survey_Conatiner
    public final FrameLayout surveyRoot;

    private FragmentSurveyBinding(FrameLayout root) {
        rootLayout = root;
        close = root.findViewById(R.id.close);
        surveyContainer = root.findViewById(R.id.Survey_Conatiner);
        surveyRoot = root.findViewById(R.id.surveyRoot);
    }

    /**
     * The view is inflated detached, so the caller attaches rootLayout. The layout's root must be
     * a FrameLayout for the cast to succeed.
     */
    public static FragmentSurveyBinding inflate(LayoutInflater inflater) {
        return new FragmentSurveyBinding((FrameLayout) inflater.inflate(R.layout.fragment_survey, null, false));
    }
}
