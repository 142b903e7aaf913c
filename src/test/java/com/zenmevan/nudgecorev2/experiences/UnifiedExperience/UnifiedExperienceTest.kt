package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import androidx.fragment.app.Fragment
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import com.zenmevan.nudgecorev2.experiences.fragments
import com.zenmevan.nudgecorev2.experiences.windows
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * E2-E5 from the example host: each campaign of campaigns.json opens in its container through the
 * launch path. (A full-screen campaign's page is drawn through the template step, which throws, so
 * it does not open: see the README; the survey opens a full-screen fragment of its own.) One class a container, so each runs in a fresh process (the SDK keeps its state in
 * process-wide objects).
 */
abstract class ExperienceHost {
    protected val events = java.util.Collections.synchronizedList(ArrayList<String>())
    protected lateinit var activity: ExampleActivity

    /** Starts the host, identifies a user and tracks event; the campaigns are fetched first. */
    protected fun start(user: String, event: String) {
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { events.add(event.action) }
        })
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleUntil(30_000) { NudgeCentralRepository.requireInstance().getTask("ue_full") != null }
        Nudge.getInstance().userIdentifier(user)
        idleUntil(30_000) { NudgeCentralRepository.requireInstance().userDetails?.uid != null }
        Nudge.getInstance().track(event)
    }

    /** Waits until the stand-in got OPENED for root (and the open event went out). */
    protected fun opened(root: String) {
        idleUntil(30_000) { calls("POST /api/sdk/submit").any { "OPENED" in it && "\"$root\"" in it } }
        idleUntil { "NUDGE_EXPERIENCE_OPEN" in events }
    }

    protected fun fragments(): List<Fragment> = fragments(activity.supportFragmentManager)

    protected fun calls(prefix: String) = stubs.backend.requests.toList().filter { it.startsWith(prefix) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class UnifiedExperienceTest : ExperienceHost() {
    @Test
    fun bottomSheetCampaignOpensThroughTheLaunchPath() {
        start("bea", "ue_sheet_seen")
        opened("b1")
        idleUntil { fragments().any { it is NudgeBottomDialogFragment && it.dialog?.isShowing == true } }
        // The user swipes the sheet away: DISMISSED is reported and the dismiss event goes out.
        fragments().filterIsInstance<NudgeBottomDialogFragment>().single().dialog!!.cancel()
        idleUntil { calls("POST /api/sdk/submit").any { "DISMISSED" in it && "\"b1\"" in it } }
        idleUntil { "NUDGE_EXPERIENCE_DISMISS" in events }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ModalExperienceTest : ExperienceHost() {
    /** ue_reward's root is a modal; answering it is what grants the reward (RewardDeliveryTest). */
    @Test
    fun modalCampaignOpensInADialog() {
        start("mo", "ue_reward_seen")
        opened("r1")
        idleUntil { fragments().any { it is ModalExperience && it.dialog?.isShowing == true } }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class FloaterExperienceTest : ExperienceHost() {
    @Test
    fun floaterCampaignOpensAPopupOverTheActivityUntilItsDurationEnds() {
        start("flo", "ue_floater_seen")
        idleUntil(30_000) { windows().size == 2 }
        opened("fl1")
        // Its 4 s are up: the floater closes itself and reports DISMISSED.
        idleUntil { windows().size == 1 && calls("POST /api/sdk/submit").any { "DISMISSED" in it && "\"fl1\"" in it } }
        idleUntil { "NUDGE_EXPERIENCE_DISMISS" in events }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class RewardDeliveryTest : ExperienceHost() {
    /** welcome's reward comes back with the track answer and shows in its template's container (a modal). */
    @Test
    fun rewardInATrackAnswerShowsInItsTemplatesContainer() {
        start("rita", "app_opened")
        idleUntil(30_000) { "NUDGE_REWARD_RECEIVED" in events }
        idleUntil { fragments().any { it is ModalExperience && it.dialog?.isShowing == true } }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class AppComponentTest : ExperienceHost() {
    /** ue_banner's root registers under home_banner; the host's NudgeAppComponent tagged so takes it inline. */
    @Test
    fun appComponentRootShowsInTheViewTaggedWithItsLabel() {
        start("abe", "ue_banner_seen")
        val banner = activity.window.decorView.findViewWithTag<NudgeAppComponent>("home_banner")
        opened("ab1")
        idleUntil { banner.childCount == 1 }
    }
}
