/*
 * Runs a multiple-choice quiz in two modes chosen by the "state" extra. In state 0 the user taps
 * one of four option views per question, each tap records its index and advances. After the last
 * question the activity restarts itself in state 1 with the answers serialized as "userResponse".
 * In state 1 it shows, per step, the chosen option and the correct one, with Next and Back moving
 * between steps. currentStep is shared by both modes and by the companion helpers, which reach
 * into the activity's views.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.databinding.QuizScreenBinding
import com.zenmevan.nudgecorev2.experiences.quiz.components.NudgeOptionView
import com.zenmevan.nudgecorev2.experiences.quiz.models.QuizResponse
import com.zenmevan.nudgecorev2.experiences.quiz.models.QuizTask
import com.zenmevan.nudgecorev2.utility.Logger

class QuizScreenActivity : AppCompatActivity() {
    private var quizList: List<QuizTask> = ArrayList<QuizTask>()
    private lateinit var binding: QuizScreenBinding
    /**
     * One-based question index; both modes subtract 1 before indexing nudgeData.
     */
    private var currentStep = 1
    /**
     * Option indices (0 to 3) tapped in answering mode, one per question in order; serialized as
     * QuizResponse for the review screen.
     */
    private val answers = ArrayList<Int>()
    /**
     * Kept so the review launch can pass the same quiz JSON on unchanged.
     */
    private var campaignDataJson: String = ""
    /**
     * In answering mode all four views show options; in review mode only the first two are
     * attached, holding the chosen and correct answers.
     */
    private lateinit var nudgeOptionOne: NudgeOptionView
    private lateinit var nudgeOptionTwo: NudgeOptionView
    private lateinit var nudgeOptionThree: NudgeOptionView
    private lateinit var nudgeOptionFour: NudgeOptionView
    private lateinit var respondedScreenTv1: TextView
    private lateinit var respondedScreenTv2: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = QuizScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra gives 0, so a launch from QuizCampaignTrigger opens in answering mode.
        val state = intent.getIntExtra("state", 0)
        val userResponse = intent.getStringExtra("userResponse")
        // A missing extra becomes the text "null" through toString.
        campaignDataJson = intent.getStringExtra("campaignData").toString()
        nudgeOptionOne = NudgeOptionView(this)
        nudgeOptionTwo = NudgeOptionView(this)
        nudgeOptionThree = NudgeOptionView(this)
        nudgeOptionFour = NudgeOptionView(this)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val marginHorizontal = 0
        val marginTop = 20
        val marginBottom = 20
        // setMargins takes pixels: 20 above and below, none at the sides; the same params object
        // is shared by both labels.
        layoutParams.setMargins(marginHorizontal, marginTop, marginHorizontal, marginBottom)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        respondedScreenTv1 = TextView(this)
        respondedScreenTv1.text = " Your Response"
        respondedScreenTv1.textSize = 16F
        respondedScreenTv1.setTextColor(Color.parseColor("#495E10"))

        respondedScreenTv2 = TextView(this)
        respondedScreenTv2.textSize = 16F
        respondedScreenTv2.text = " Correct Answer"
        respondedScreenTv2.setTextColor(Color.parseColor("#495E10"))


        respondedScreenTv1.layoutParams = layoutParams
        respondedScreenTv2.layoutParams = layoutParams
        val gson = Gson()
        val campaignData = gson.fromJson(campaignDataJson, QuizTask::class.java)

        // The listeners capture this launch's state, parsed campaign and userResponse; they never
        // change while the activity lives.
        binding.nextButton.setOnClickListener {
            onNextClicked(state, campaignData, this, userResponse, it)
        }

        binding.backButton.setOnClickListener {
            onBackClicked(state, this, userResponse, campaignData, it)
        }

        if (state == 0) {
            binding.optionsContainer.addView(nudgeOptionOne)
            binding.optionsContainer.addView(nudgeOptionTwo)
            binding.optionsContainer.addView(nudgeOptionThree)
            binding.optionsContainer.addView(nudgeOptionFour)
            showQuestion(campaignData)
        } else {
            // Order gives label, chosen answer, label, correct answer, matching what selectStep
            // writes into the first two option views.
            binding.optionsContainer.addView(respondedScreenTv1)
            binding.optionsContainer.addView(nudgeOptionOne)
            binding.optionsContainer.addView(respondedScreenTv2)
            binding.optionsContainer.addView(nudgeOptionTwo)

            val quizResponse: QuizResponse = gson.fromJson(userResponse, QuizResponse::class.java)
            // Review opens at step 1 right away; currentStep is still its initial 1 here.
            selectStep(this, currentStep, quizResponse.iA, campaignData)
        }

        logCampaignStep(currentStep, campaignData)
    }

    /**
     * Shows the options of question currentStep. A tap records the option's index as the answer and
     * moves to the next question; after the last one the screen reopens in the answered state
     * (state 1) with the answers as userResponse.
     */
    private fun showQuestion(campaign: QuizTask) {
        // getOrNull leaves views past the end of a short option list with null text; for 3
        // options, the fourth view is blank but still clickable.
        val options = campaign.nudgeData!![currentStep - 1].options
        listOf(nudgeOptionOne, nudgeOptionTwo, nudgeOptionThree, nudgeOptionFour).forEachIndexed { index, option ->
            option.text = options.getOrNull(index)
            // Each call replaces the listeners, so a tap always acts on the question now shown.
            option.setOnClickListener {
                answers.add(index)
                // With 3 questions, taps at steps 1 and 2 advance to 2 and 3; at step 3 the check
                // 3 < 3 fails and review opens.
                if (currentStep < campaign.nudgeData.size) {
                    currentStep += 1
                    showQuestion(campaign)
                } else {
                    startActivity(Intent(this, QuizScreenActivity::class.java)
                        .putExtra("state", 1)
                        .putExtra("userResponse", Gson().toJson(QuizResponse(answers)))
                        .putExtra("campaignData", campaignDataJson))
                    // Finishing removes the answering screen, so leaving the review does not
                    // return to a half-answered quiz.
                    finish()
                }
            }
        }
    }

    /**
     * Logs the step number; the nudgeData access has no other effect and its result is dropped.
     */
    fun logCampaignStep(currentStep: Int, campaign: QuizTask) {
        Logger.log("", currentStep.toString())
        // Fails when the campaign carries no questions
        campaign.nudgeData!!
    }

    companion object {
        // Steps are counted from 1. Shows the chosen option under "Your Response" and the correct
        // one under "Correct Answer".
        fun selectStep(activity: QuizScreenActivity, step: Int, response: List<Int>, campaign: QuizTask) {
            // Example: step 2 with response [1, 3] shows options[3] of the second question as the
            // chosen answer; an index past the options list yields null text.
            val question = campaign.nudgeData!![step - 1]
            activity.nudgeOptionOne.text = question.options.getOrNull(response[step - 1])
            activity.nudgeOptionTwo.text = question.options.getOrNull(question.answer)
        }

        private fun onNextClicked(
            state: Int,
            campaign: QuizTask,
            activity: QuizScreenActivity,
            userResponse: String?,
            view: View
        ) {
            // In answering mode Next has no navigation role; moving on happens only by tapping an
            // option.
            if (state == 0) {
                // Fails when the campaign carries no questions
                campaign.nudgeData!![0]
                return
            }
            // The step moves before lookup and stops at the last question. From step 2, Next reads
            // nudgeData[2].
            if (activity.currentStep >= campaign.nudgeData!!.size) return
            activity.currentStep+=1
            // userResponse is parsed again on every click rather than cached.
            var gson = Gson()
            val quizResponse: QuizResponse = gson.fromJson(userResponse, QuizResponse::class.java)
            // With 3 questions, Next from step 1 shows nudgeData[1]; at step 3 the guard above
            // returns before any change.
            selectStep(activity, activity.currentStep, quizResponse.iA, campaign)
        }

        private fun onBackClicked(
            state: Int,
            activity: QuizScreenActivity,
            userResponse: String?,
            campaign: QuizTask,
            view: View
        ) {
            // Back is inert in answering mode, so recorded answers cannot be revisited there.
            if (state == 0) {
                return
            }
            // Back stops at step 1.
            if (activity.currentStep <= 1) return
            // From step 3 Back shows nudgeData[1]; repeated taps stop at nudgeData[0].
            activity.currentStep-=1
            var gson = Gson()
            val quizResponse: QuizResponse = gson.fromJson(userResponse, QuizResponse::class.java)
            selectStep(activity, activity.currentStep, quizResponse.iA, campaign)
        }
    }
}
