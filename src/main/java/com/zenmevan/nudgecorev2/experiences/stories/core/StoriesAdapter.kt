/*
 * Feeds a RecyclerView tray of story thumbnails built from JSON objects, with optional placeholder
 * rows and extra views placed after the stories. The item count and each view type come from
 * showShimmer, the stories list and additionalViews, and onCreateViewHolder maps each type to a
 * story, shimmer or custom holder. StoryViewHolder.bind reads the story's props object and turns
 * it into colors, sizes, border, font, text, click handling and a Glide image load, using the
 * heading colors the adapter was built with. Because RecyclerView reuses holders, each bind sets
 * the layout, colors and text again.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.BuilderExceptionLogger
import com.zenmevan.nudgecorev2.experiences.stories.models.StoryComapanion
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import org.json.JSONObject

/**
 * The color parameters are hex strings that bind passes to Color.parseColor, so a string it cannot
 * parse throws IllegalArgumentException during binding. The light or dark pair is picked on each
 * bind.
 */
class StoriesAdapter(
    stories: List<JSONObject>,
    var clickListener: StoryClickListener,
    var headingLightModeColor: String = "#000000",
    var headingDarkModeColor: String = "#FFFFFF",
    var subheadingDarkModeColor: String = "#FFFFFF",
    var subheadingLightModeColor: String = "#000000"
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_SHIMMER = 0
        private const val VIEW_TYPE_ACTUAL = 1
        /**
         * Custom types start here and grow by one per extra view, so the first extra view gets 2
         * and the second gets 3.
         */
        private const val VIEW_TYPE_CUSTOM = 2
    }

    /**
     * Public and reassignable, so the caller must send a matching notify call for the RecyclerView
     * to redraw.
     */
    var stories: List<JSONObject> = stories  // No default empty array
    /**
     * Views shown after the last story, in list order, one adapter position each.
     */
    private val additionalViews: MutableList<View> = mutableListOf()  // Store additional views
    /**
     * While true, the adapter reports only placeholder rows and binds nothing.
     */
    var showShimmer: Boolean = false
    private var SHIMMER_ITEM_NUMBER = 0
    /**
     * Set during binding and read only by the log in onCreateViewHolder.
     */
    private var curr_position = 0

    init {
        notifyItemRangeChanged(0, this.stories.size)  // Refresh RecyclerView display
    }

    override fun getItemCount(): Int {
        Logger.log("SA","${showShimmer}, ${SHIMMER_ITEM_NUMBER} , ${additionalViews.size + stories.size}")
        // Shimmer mode replaces the whole list. Otherwise stories come first and extra views
        // follow, so 4 stories and 1 extra view give 5 items.
        return if (showShimmer) SHIMMER_ITEM_NUMBER else (stories.size + additionalViews.size)
    }

    override fun getItemViewType(position: Int): Int {
        Logger.log("SA1","${position}")
        // Example: with 3 stories, positions 0 to 2 are story items, position 3 gets type 2 and
        // position 4 gets type 3.
        return when {
            showShimmer -> VIEW_TYPE_SHIMMER
            position < stories.size -> VIEW_TYPE_ACTUAL
            else -> VIEW_TYPE_CUSTOM + (position - stories.size)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Logger.log("SA","onBindViewHolder ${position}")
        if (curr_position < additionalViews.size-1) curr_position = position + 1
        // Only story holders at story positions are bound. Shimmer and custom holders show their
        // views as created.
        if (!showShimmer && holder is StoryViewHolder && position < stories.size) {
            val story = stories[position]
            if (story != null) {
                holder.bind(story, clickListener, headingLightModeColor, headingDarkModeColor, subheadingDarkModeColor,subheadingLightModeColor)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        Logger.log("SA","onCreateViewHolder: ViewType ${viewType} CURRENT POSITION ${curr_position}")
        return when (viewType) {
            VIEW_TYPE_CUSTOM -> {
                // Type 2 takes the first extra view itself, not a copy.
                val customView = additionalViews[0]
                // The view is made visible and detached from any earlier parent, because Android
                // throws when a view that already has a parent is added to another.
                customView.visibility = View.VISIBLE
                (customView.parent as? ViewGroup)?.removeView(customView)
                CustomViewHolder(customView)
            }
            VIEW_TYPE_ACTUAL -> {
                val view = inflater.inflate(R.layout.story_circle_item, parent, false)
                StoryViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.shimmer_story_effect, parent, false)
                ShimmerViewHolder(view)
            }
        }
    }

    class StoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup uses !!, so a layout missing one of these ids fails when the holder is
         * created, not at bind time.
         */
        private val parent: LinearLayout = view.findViewById(R.id.llParent)!!
        private val frame: FrameLayout = view.findViewById(R.id.flStory)!!
        private val outerCard: CardView = view.findViewById(R.id.cv_thumnailpadded)!!
        private val innerCard: CardView = view.findViewById(R.id.cv_thumnail)!!
        private val imagePreview: ImageView = view.findViewById(R.id.iv_Story_Preview)!!
        private val title: TextView = view.findViewById(R.id.tv_stories_heading)!!
        private val subTitle: TextView = view.findViewById(R.id.tv_stories_subheading)!!
        /**
         * Captured once from the inflated layout, so a reused holder can return to it when a later
         * story has no border.
         */
        private val defaultFrameBackground = frame.background

        fun bind(story: JSONObject,
                 clickListener: StoryClickListener,
                 headingLightModeColor: String = "#000000",
                 headingDarkModeColor: String ="#FFFFFF",
                 subheadingDarkModeColor: String = "#FFFFFF",
                 subheadingLightModeColor: String = "#000000") {
            // A story without props binds with an empty object, so every setting below falls back
            // to its default.
            val props = JsonUtils.getObject("props",story) ?: JSONObject()
            Logger.log("StoryProps", props.toString())
            val subHeadingColor: Int
            // Night mode is read from the item's own configuration on every bind, so the chosen
            // color pair follows the current theme.
            val isDarkMode = (itemView.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            if(isDarkMode){
                title.setTextColor(Color.parseColor(headingDarkModeColor))
                subHeadingColor = Color.parseColor(subheadingDarkModeColor)
            }
            else{
                title.setTextColor(Color.parseColor(headingLightModeColor))
                subHeadingColor = Color.parseColor(subheadingLightModeColor)
            }
            subTitle.setTextColor(subHeadingColor)

            val thumbnailWidth = ScaleUtils.scaleWidth(JsonUtils.getInt("thumbnailWidth",props) ?: 150,itemView.context, false)
            var thumbnailHeight = ScaleUtils.scaleHeight(JsonUtils.getInt("thumbnailHeight",props) ?: 150,itemView.context, false)
            // Width and height are scaled on different axes. When the raw values match, the height
            // copies the scaled width so the thumbnail stays square. Both values missing also
            // count as equal (null == null), so the 150 defaults give a square too.
            if(JsonUtils.getInt("thumbnailWidth",props)==JsonUtils.getInt("thumbnailHeight",props)){thumbnailHeight = thumbnailWidth}
            val borderThickness = ScaleUtils.scaleWidth(JsonUtils.getInt("borderWidth",props) ?: 5,itemView.context, false)
            val itemSpacing = ScaleUtils.scaleWidth(JsonUtils.getInt("itemSpacing",props) ?: 20,itemView.context, false)
            val subTitleContentGap = ScaleUtils.scaleWidth(JsonUtils.getInt("trayItemContentGap",props) ?: 10,itemView.context, false)
            val ff = JsonUtils.getString("ff",props)
            val fv = JsonUtils.getString("fv",props)
            val titleFontSize = ScaleUtils.scaleHeight(JsonUtils.getInt("titleFontSize",props) ?: 24,itemView.context, false)
            val subTitleFontSize = ScaleUtils.scaleHeight(JsonUtils.getInt("subTitleFontSize",props) ?: 20,itemView.context, false)
            val thumbnailRoundness = ScaleUtils.scaleWidth(JsonUtils.getInt("thumbnailRoundness",props) ?: 75,itemView.context, false)
            val borderColor = JsonUtils.getString("gradient",props) ?: "".lowercase()


            val codeDrawableStoryHelper = StorySingleView()
            val drawable = codeDrawableStoryHelper.createLayerDrawableRect(itemView.context, borderColor, (thumbnailRoundness.toFloat() + 15))
            // The drawable is built on every bind but used only when hasBorder is exactly true. A
            // missing or false flag restores the layout's own background.
            frame.background = if(JsonUtils.getBoolean("hasBorder",props)==true) drawable else defaultFrameBackground

            val frameParams = FrameLayout.LayoutParams(thumbnailWidth,thumbnailHeight)
            frameParams.gravity = Gravity.CENTER
            innerCard.layoutParams = frameParams
            innerCard.radius = thumbnailRoundness.toFloat()

            // The outer card is 15 px larger than the inner card in each dimension. With a scaled
            // width and height of 150, the outer card is 165 by 165 inside margins of
            // borderThickness on all sides.
            val cardParams = FrameLayout.LayoutParams((thumbnailWidth + 15),(thumbnailHeight + 15))
            cardParams.setMargins(borderThickness, borderThickness, borderThickness, borderThickness)
            outerCard.layoutParams = cardParams

            // The right margin spaces items along the tray, and the height comes from
            // StoryComapanion.childviews.
            val linearParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, StoryComapanion.childviews)
            linearParams.setMargins(0, 0, itemSpacing, 0)
            parent.layoutParams = linearParams

            val fraparams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The bottom margin sets the gap between the thumbnail frame and the text below it.
            fraparams.setMargins(0, 0, 0, subTitleContentGap)
            frame.layoutParams = fraparams

            // The extra 7.5 is half of the 15 px size increase, so a scaled roundness of 75 gives
            // an outer radius of 82.5 around an inner radius of 75.
            outerCard.radius = (thumbnailRoundness.toFloat() + 7.5f)
            if (ff != null && fv != null) {
                Logger.log("FontText1","Calling Save8")
                // The font is looked up by family and variant joined with an underscore, for
                // example "Inter" and "Bold" give "Inter_Bold". It is tried only when both keys
                // are present.
                val fontName = "${ff}_${fv}"
                // Attempt to load the custom font by fontName
                val customTypeface = if (NudgeCentralRepository.requireInstance() != null) NudgeCentralRepository.loadTypeface(fontName,itemView.context) else null
                if (customTypeface != null) {
                    Logger.log("FontText1","Calling Save7")
                    title.setTypeface(customTypeface, customTypeface.style)
                    subTitle.setTypeface(customTypeface, customTypeface.style)
                    // If setting the font causes layout changes, an invalidation of the view might be needed
                    title.invalidate()
                    subTitle.invalidate()
                }
            }

            // Sizes are already scaled to pixels, so COMPLEX_UNIT_PX keeps Android from applying
            // density scaling a second time.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize.toFloat())
            subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleFontSize.toFloat())

            // An absent title or subtitle is GONE rather than empty, so it takes no space in the
            // item.
            title.visibility = if(JsonUtils.getString("title",props)==null) View.GONE else View.VISIBLE
            subTitle.visibility = if(JsonUtils.getString("subTitle",props)==null) View.GONE else View.VISIBLE
            title.text = JsonUtils.getString("title",props)
            subTitle.text = JsonUtils.getString("subTitle",props)
            try {
                itemView.setOnClickListener {
                    // adapterPosition is read when the click happens, not at bind time, so it
                    // reflects the item's current position after list changes.
                    clickListener.onStoryClick(story, adapterPosition)
                }
            } catch (e: Exception) {
                BuilderExceptionLogger.logException(e, " Click")
            }
            val asset = JsonUtils.getString("asset",props)
            val imageFileName = AssetUrlResolver.resolveAssetUrl(asset ?: "")

            // Glide is tied to NudgeSessionData.context rather than the item's context. When that
            // context is null, no load starts.
            val requestOptions = NudgeSessionData.context?.let { Glide.with(it) }
               // The crop uses the same roundness as innerCard.radius, so the image corners match
               // the card.
               requestOptions?.load(imageFileName)
                ?.transform(RectangleCropTransformation(thumbnailRoundness.toFloat()))
                ?.into(imagePreview)
        }

    }


    /**
     * Placeholder holder with no binding. Its layout is shown as inflated.
     */
    class ShimmerViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Wraps an extra view unchanged and is never bound.
     */
    class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
