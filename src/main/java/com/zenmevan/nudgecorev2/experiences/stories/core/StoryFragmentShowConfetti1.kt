/*
 * Builds an animator listener that hides the given Lottie view with INVISIBLE when its animation
 * ends and ignores start, cancel and repeat.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.animation.Animator
import android.view.View
import com.airbnb.lottie.LottieAnimationView

internal fun confettiAnimatorListener(lottieAnimation: LottieAnimationView): Animator.AnimatorListener =
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    lottieAnimation.visibility =
                        View.INVISIBLE  // Hide animation view after it finishes
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            }
