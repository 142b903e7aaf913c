// Stand-in for the view-binding class that the Android Gradle plugin generates, here over
// res/layout/activity_quiz_screen.xml (the quiz screen's layout); each field says which id it holds.
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import com.zenmevan.nudgecorev2.R;

public final class QuizScreenBinding {
    private final LinearLayout rootView;
    public final Button backButton;            // btnPrev
    public final Button nextButton;            // btnNext
    public final LinearLayout optionsContainer; // llOptionView

    private QuizScreenBinding(LinearLayout root) {
        rootView = root;
        backButton = root.findViewById(R.id.btnPrev);
        nextButton = root.findViewById(R.id.btnNext);
        optionsContainer = root.findViewById(R.id.llOptionView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static QuizScreenBinding inflate(LayoutInflater inflater) {
        return new QuizScreenBinding((LinearLayout) inflater.inflate(R.layout.activity_quiz_screen, null, false));
    }
}
