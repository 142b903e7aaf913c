package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import androidx.fragment.app.Fragment
import com.zenmevan.nudgecorev2.R

/**
 * The holder FullScreenExperienceHost puts over android.R.id.content; the full screens it stacks
 * go into its NudgeFullPageConatainer through its child fragment manager.
 */
class NudgeEmptyFragment : Fragment(R.layout.fragment_nudge_empty)
