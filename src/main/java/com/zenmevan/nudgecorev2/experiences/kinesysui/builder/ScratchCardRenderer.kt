/*
 * Renders a scratch card container. render() builds a ContainerView3, fills it with the
 * component's widgets through KinesysUiBuilder, and starts loading the background asset while the
 * outer container stays invisible. When the image arrives, ScratchCardCallback adds a full-size
 * layer and waits 50 ms plus one more message-queue turn so the layer has been measured. Only then
 * does it build the ScratchCardView from that layer's size and show the container. The shared Ref
 * holders (stateRef, indexRef, scratchJson) are read at each step, so their values at that moment
 * decide the outcome: state 1 lets a tap open a dialog, and states 2–4 hide the layer.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView3
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ScratchCardView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.quiz.core.ImageLoadCallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Holds every input needed to render one ContainerComponent as a scratch card. render() is the
 * single entry point and passes most fields straight through to KinesysUiBuilder.buildWidgets or
 * ScratchCardCallback. autoLoad, showProgress, pageSize, isInitial and depth go only to
 * buildWidgets.
 */
internal class ScratchCardRenderer(
    private val context: Context,
    private val component: ContainerComponent,
    private val container: ViewGroup,
    private val listenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val stateRef: Ref.IntRef,
    private val builder: KinesysUiBuilder,
    private val autoLoad: Boolean,
    private val showProgress: Boolean,
    private val params: HashMap<String, String>,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val pageSize: Int?,
    private val dataJson: JSONObject?,
    private val styleJson: JSONObject?,
    private val metaJson: JSONObject?,
    private val onDismiss: () -> Unit,
    private val configJson: JSONObject?,
    private val onFirstAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSecondAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onThirdAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFourthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFifthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSixthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onComplexAction: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val maxItems: Int?,
    val isInitial: Boolean,
    val depth: Int,
    private val scratchJson: Ref.ObjectRef<JsonObject>,
    private val isModal: Boolean
) {

    /**
     * Builds the view tree synchronously and then starts the asynchronous image load. An exception
     * in any step is logged under the KINESYS tag and swallowed, so views added before the failure
     * stay in place.
     */
    fun render() {
        try {
            // stateRef.element is passed as a plain Int read now; renderScratchCard and the click
            // handler read stateRef again later and may see a different value.
            val containerView = ContainerView3(
                context,
                component.props,
                container,
                stateRef.element
            )

            // Attaching the view first lets the layer added in onLoaded go through a real layout
            // pass, which renderScratchCard depends on for a nonzero height.
            container.addView(containerView)
            container.requestLayout()

            Logger.log("UI", "Rendered ${component.id}")
            // INVISIBLE rather than GONE keeps the container in layout, so its children are still
            // measured. Only renderScratchCard makes it VISIBLE again, and only when it builds the
            // card. A failed image load or a zero-height layer therefore leaves it hidden.
            container.visibility = View.INVISIBLE

            // Render widgets inside this container
            builder.buildWidgets(
                autoLoad,
                showProgress,
                params,
                indexRef.element,
                pageSize,
                dataJson,
                styleJson,
                component.widgets,
                metaJson,
                onDismiss,
                context,
                containerView.getLinearContainer(),
                configJson,
                onFirstAction,
                onSecondAction,
                onThirdAction,
                onFourthAction,
                onFifthAction,
                onSixthAction,
                onComplexAction, maxItems, isInitial, depth
            )

            // LOAD BACKGROUND AND ADD SCRATCH LAYER
            val backgroundImageUrl = NudgeSessionData.baseAssetUrl + component.props.sAsset
            // The URL is a plain concatenation of the session base asset URL and sAsset, with no
            // separator added. render() returns before the image arrives, so the callback is given
            // its own references to everything it needs later.
            ContainerView3.loadImage(container = containerView, url = backgroundImageUrl, callback = ScratchCardCallback(
                context,
                containerView,
                scratchJson,
                isModal,
                metaJson,
                stateRef,
                container,
                onDismiss,
                component,
                builder,
                params,
                indexRef,
                dataJson,
                styleJson,
                configJson,
                onFirstAction,
                onSecondAction,
                onThirdAction,
                onFourthAction,
                onFifthAction,
                onSixthAction,
                onComplexAction,
                maxItems
            ))

            // This local shadows the container field. From here on, "container" means the
            // ContainerView3, and the outer ViewGroup must be reached as this.container.
            val container = containerView

            // ANIMATION (optional)
            if (component.props.hasTransition) {
                // The animation is built against the outer ViewGroup but attached to the
                // ContainerView3.
                val anim = builder.slideInAnimation(component.props.transition, this.container)
                container.animation = anim
            }
            // Reached right after the image load is started, so the component counts as rendered
            // before the scratch layer exists. It is skipped if any earlier step throws.
            builder.markRendered(component.id)

        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Scratchcard Ui "),
                "KINESYS"
            )
        }
    }
}

/**
 * Callback for loading the scratch card background image.
 */
class ScratchCardCallback(
    private val context: Context,
    private val containerView: ContainerView3,
    private val scratchJson: Ref.ObjectRef<JsonObject>,
    private val isModal: Boolean,
    private val metaJson: JSONObject?,
    private val stateRef: Ref.IntRef,
    private val container: ViewGroup,
    private val onDismiss: () -> Unit,
    private val component: ContainerComponent,
    private val builder: KinesysUiBuilder,
    private val params: HashMap<String, String>,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val dataJson: JSONObject?,
    private val styleJson: JSONObject?,
    private val configJson: JSONObject?,
    private val onFirstAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSecondAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onThirdAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFourthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFifthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSixthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onComplexAction: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val maxItems: Int?
) : ImageLoadCallback {

    /**
     * Adds an empty full-size LinearLayout to hold the scratch surface. The layer has zero height
     * until the next layout pass, which is why the actual rendering is deferred.
     */
    override fun onLoaded(drawable: BitmapDrawable) {
        // Create scratch layer with proper parameters
        val scratchLayer = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // The layer is added inside containerView, so it shares that view's bounds with the
        // widgets built in render().
        containerView.addView(scratchLayer)

        // Defer scratch card rendering
        Handler(Looper.getMainLooper()).postDelayed({
            // The 50 ms delay on the main looper, plus the extra post in postScratchRender, gives
            // layout time to size scratchLayer. If layout still hasn't run, renderScratchCard sees
            // a height of 0 and builds nothing.
            postScratchRender(
                scratchLayer,
                scratchJson,
                drawable,
                containerView,
                isModal,
                context,
                metaJson,
                stateRef,
                container,
                onDismiss,
                component,
                builder,
                params,
                indexRef,
                dataJson,
                styleJson,
                configJson,
                onFirstAction,
                onSecondAction,
                onThirdAction,
                onFourthAction,
                onFifthAction,
                onSixthAction,
                onComplexAction,
                maxItems
            )
        }, 50)
    }

    /**
     * A failed load adds no layer, so the outer container keeps the INVISIBLE state set in
     * render().
     */
    override fun onLoadFailed() {
    }

    companion object {

        /**
         * Defers renderScratchCard onto scratchLayer's own queue. View.post runs on the UI thread
         * after messages already queued, such as a pending layout traversal.
         */
        private fun postScratchRender(
            scratchLayer: LinearLayout,
            scratchJson: Ref.ObjectRef<JsonObject>,
            drawable: Drawable?,
            containerView: ContainerView3,
            isModal: Boolean,
            context: Context,
            metaJson: JSONObject?,
            stateRef: Ref.IntRef,
            container: ViewGroup,
            onDismiss: () -> Unit,
            component: ContainerComponent,
            builder: KinesysUiBuilder,
            params: HashMap<String, String>,
            indexRef: Ref.ObjectRef<Int?>,
            dataJson: JSONObject?,
            styleJson: JSONObject?,
            configJson: JSONObject?,
            onFirstAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onSecondAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onThirdAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onFourthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onFifthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onSixthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onComplexAction: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
            maxItems: Int?
        ) {
            scratchLayer.post {
                renderScratchCard(
                    scratchJson,
                    scratchLayer,
                    drawable,
                    containerView,
                    isModal,
                    context,
                    metaJson,
                    stateRef,
                    container,
                    onDismiss,
                    component,
                    builder,
                    params,
                    indexRef,
                    dataJson,
                    styleJson,
                    configJson,
                    onFirstAction,
                    onSecondAction,
                    onThirdAction,
                    onFourthAction,
                    onFifthAction,
                    onSixthAction,
                    onComplexAction,
                    maxItems
                )
            }
        }


        /**
         * Handles a tap on the transparent click container. The parameter names don't match the
         * call site: renderScratchCard passes the click container as scratchLayer and the scratch
         * layer as scratchLayerParent. maxItems and view are accepted but not read here.
         */
        private fun onScratchClick(
            stateRef: Ref.IntRef,
            containerView: ContainerView3,
            builder: KinesysUiBuilder,
            scratchContainer: JsonObject,
            metaJson: JSONObject?,
            scratchLayer: LinearLayout,
            scratchLayerParent: LinearLayout,
            params: HashMap<String, String>,
            indexRef: Ref.ObjectRef<Int?>,
            dataJson: JSONObject?,
            styleJson: JSONObject?,
            configJson: JSONObject?,
            onFirstAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onSecondAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onThirdAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onFourthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onFifthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onSixthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onComplexAction: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
            maxItems: Int?,
            view: View?
        ) {
            // stateRef is read at tap time, not render time, so a state change after rendering
            // changes what a tap does.
            if (stateRef.element == 1) {
                Logger.log("ScratchCard", "Scratch Card Clicked")
                // Opens the dialog from the wrapped widgets JSON and passes a no-op lambda as the
                // fourth argument. It uses builder.configJson rather than the configJson argument,
                // and passes stateRef.element as read now.
                containerView.showCustomDialog(
                    builder.jsonMap,
                    scratchContainer.toString(), metaJson,
                    {
                    },
                    scratchLayer,
                    scratchLayerParent,
                    params,
                    indexRef.element,
                    dataJson,
                    styleJson, onFirstAction,
                    onSecondAction,
                    onThirdAction,
                    onFourthAction,
                    onFifthAction,
                    onSixthAction,
                    onComplexAction, stateRef.element, builder.configJson
                )
            } else {
                // Any state other than 1 hides both views, so the card can't be tapped again. For
                // example, state 0 or a state set to 2 after rendering.
                scratchLayer.visibility = View.GONE
                scratchLayerParent.visibility = View.GONE
            }
        }

        /**
         * Builds the scratch surface once the layer has been measured. It wraps the scratch widget
         * JSON, creates the ScratchCardView at the layer's height, adds a click container at the
         * layer's width, and shows the outer container. It does nothing when the height is 0 or
         * the drawable is null.
         */
        private fun renderScratchCard(
            scratchJson: Ref.ObjectRef<JsonObject>,
            scratchLayer: LinearLayout,
            drawable: Drawable?,
            containerView: ContainerView3,
            isModal: Boolean,
            context: Context,
            metaJson: JSONObject?,
            stateRef: Ref.IntRef,
            container: ViewGroup,
            onDismiss: () -> Unit,
            component: ContainerComponent,
            builder: KinesysUiBuilder,
            params: HashMap<String, String>,
            indexRef: Ref.ObjectRef<Int?>,
            dataJson: JSONObject?,
            styleJson: JSONObject?,
            configJson: JSONObject?,
            onFirstAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onSecondAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onThirdAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onFourthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onFifthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onSixthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            onComplexAction: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
            maxItems: Int?

        ) {
            // Example: if scratchJson.element is {"type":"text"}, currentJson becomes
            // {"widgets":[{"type":"text"}]}. That string feeds both the card view and, on tap, the
            // dialog. The element is read here, so later reassignments of scratchJson are not
            // seen.
            val currentJson = JsonObject().apply {
                val widgetsArray = JsonArray().apply {
                    add(scratchJson.element)
                }
                add("widgets", widgetsArray)
            }

            // The layer's measured height is what gets passed to createScratchCardView, and its
            // width is the click container's width. It is zero until a layout pass has run, and
            // zero skips the whole card.
            val layerHeight = scratchLayer.height
            if (layerHeight > 0 && drawable != null) {
                // The first argument is true only in non-modal rendering.
                val scratchView = containerView.createScratchCardView(
                    !isModal,
                    context,
                    drawable,
                    object : ScratchCardView.OnScratchListener {
                        // doScratch false does nothing. true calls onDismiss and hides the layer
                        // holding this view.
                        override fun onScratch(doScratch: Boolean) {
                            if (doScratch) {
                                onDismiss()
                                scratchLayer.visibility = View.GONE
                                // A null reward id skips the repository call entirely.
                                component.props.rid?.let {
                                    NudgeCentralRepository.requireInstance().revealReward(it)
                                }
                            }
                        }

                    },
                    layerHeight,
                    currentJson.toString(),
                )

                // The width is copied from the measured layer as a fixed pixel value, while the
                // height follows the parent.
                val scratchContainer = LinearLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        scratchLayer.width,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                // States 2, 3 and 4 hide both views before the card is added, so the card is
                // attached but never shown. State 1 or any other value leaves them visible.
                if (stateRef.element == 2 || stateRef.element == 3 || stateRef.element == 4) {
                    scratchContainer.visibility = View.GONE
                    scratchLayer.visibility = View.GONE
                }

                scratchContainer.setOnClickListener {
                    onScratchClick(
                        stateRef,
                        containerView,
                        builder,
                        currentJson,
                        metaJson,
                        scratchContainer,
                        scratchLayer,
                        params,
                        indexRef,
                        dataJson,
                        styleJson,
                        configJson,
                        onFirstAction,
                        onSecondAction,
                        onThirdAction,
                        onFourthAction,
                        onFifthAction,
                        onSixthAction,
                        onComplexAction,
                        maxItems,
                        it
                    )
                }
                scratchContainer.setBackgroundColor(Color.TRANSPARENT)
                // Mirrors the layer's visibility. Example: stateRef 3 sets the layer to GONE on
                // the line above, so this yields GONE. State 1 leaves the layer visible, so this
                // yields VISIBLE.
                scratchContainer.visibility = if (scratchLayer.visibility == View.GONE) View.GONE else View.VISIBLE

                // The card view goes inside scratchLayer, so hiding the layer (after a scratch or
                // in states 2–4) hides the card with it.
                scratchLayer.addView(scratchView)
                // This is the only place the outer container becomes visible after render() hid
                // it.
                container.visibility = View.VISIBLE

                // The click container is attached only in non-modal mode, so in modal mode taps
                // never reach onScratchClick.
                if (!isModal) {
                    Logger.log("ScratchCard", "Modal")
                    containerView.addView(scratchContainer)
                }
            }
        }
    }
}
