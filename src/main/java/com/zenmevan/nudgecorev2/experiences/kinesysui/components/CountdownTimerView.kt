/*
 * Shows a countdown to a fixed end instant as a vertical stack: a title, a large hh:mm:ss readout
 * and a row of Hour, Minute and Second labels. configure reads TimerProps to size the text, build
 * layout params for the parent's type, pick a background and text colour, parse the end date, and
 * then call startCountdown. startCountdown runs a one-second CountDownTimer that rewrites the
 * readout through applyTextColorSpans and sends a local "timerCompleted" broadcast when it ends,
 * or at once if the end has already passed. Detaching cancels a running timer, and reattaching
 * restarts it from the stored end time and colour scheme. The companion darkMode flag is shared by
 * every instance and reflects whichever timer started last.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerProps
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Builds its child views in init; callers then use configure or setEndTime to start the countdown.
 */
class CountdownTimerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private var titleTextView: TextView
    val timeTextView: TextView
    /**
     * Split of the remaining time, overwritten on every tick; seconds first holds the total
     * seconds and is then reduced modulo 60.
     */
    private var hours = 0L
    private var minutes = 0L
    private var seconds = 0L
    /**
     * End instant in epoch milliseconds; while it is 0 or in the past, startCountdown reports
     * completion at once.
     */
    private var endTime: Long = 0
    /**
     * Holds whatever setBackgroundColor last received, because the override below only stores the
     * value.
     */
    private var backgroundColor: Int = Color.BLACK // Default background color
    private var backgroundOpacity: Float = 1.0f // Default background opacity
    private var title: String = "Countdown Timer"
    var textViewHour: TextView
    var textViewMinute: TextView
    var textViewSecond: TextView
    val footerLayout: LinearLayout;
    /**
     * Target of the forwarding listener registered in init; while it is null, taps do nothing.
     */
    private var clickListener: OnClickListener? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Colour scheme from the last startCountdown call, reused when the view is reattached.
     */
    private var countdownColor: String? = null
    /**
     * Set only when detaching stopped a running timer, so a timer that already finished is not
     * restarted on reattach.
     */
    private var resumeOnAttach = false

    init {
        footerLayout = LinearLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            setPadding(0,30,0,0)
            orientation = HORIZONTAL
            // Three children with weight 1 against a sum of 3, so each label gets a third of the
            // footer width.
            weightSum = 3f
        }
        textViewHour = TextView(context).apply {
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) // Set weight for the layout params
            text = "Hour"
            textSize = 10f
            setTextColor(Color.WHITE)
            gravity = Gravity.START
        }

        textViewMinute = TextView(context).apply {
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) // Set weight for the layout params
            text = "Minute"
            textSize = 10f
            setTextColor(Color.WHITE)
            setPadding(30,0,0,0)
            gravity = Gravity.START
        }

        textViewSecond = TextView(context).apply {
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) // Set weight for the layout params
            text = "Second"
            setPadding(30,0,0,0)

            textSize = 10f
            setTextColor(Color.WHITE)
            gravity = Gravity.START
        }


        titleTextView = TextView(context).apply {
            text = title
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.LEFT
        }

        timeTextView = TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER

        }

        orientation = VERTICAL
        // Goes through the overridden setBackgroundColor, which only records the computed colour
        // (black with alpha 255 by default) in backgroundColor.
        setBackgroundColor(Color.argb((backgroundOpacity * 255).toInt(), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)))
        addView(titleTextView)
        addView(timeTextView)
        footerLayout.addView(textViewHour)
        footerLayout.addView(textViewMinute)
        footerLayout.addView(textViewSecond)
        addView(footerLayout) // Add the footer layout to the main layout

        // Set padding as desired
        val paddingHorizontal = (40 * NudgeSessionData.widthScale).toInt()
        val paddingTop = (48.5 * NudgeSessionData.heightScale).toInt()
        val paddingBottom = (20.5 * NudgeSessionData.heightScale).toInt()
        setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)

        // Register with the view itself; the override below only stores the listener to forward to
        super.setOnClickListener {
            // clickListener is read at tap time, so later setOnClickListener calls take effect
            // without registering again.
            clickListener?.onClick(it)
        }

    }

    /**
     * The view's own listener is already installed, so this only swaps the forwarding target;
     * passing null silences taps but does not make the view unclickable.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        this.clickListener = listener
    }

    fun setTitle(title: String) {
        this.title = title;
        titleTextView.text = title;
    }

    /**
     * Applies the value as padding on all four sides, replacing the scaled padding set in init.
     */
    fun setMargin(margin: Int) {
        setPadding(margin,margin,margin,margin);
    }

    /**
     * Throws ParseException when props.endDate does not match the pattern below; by then the
     * sizes, layout params, background and title have already been applied.
     */
    @Throws(ParseException::class)
    fun configure(props: TimerProps, parent: ViewGroup, clickListener: OnClickListener?) {
        ScaleUtils.updateScaleFactors(context);

        // These defaults apply for any size other than medium or large, fullWidth and fullHeight
        // included: 37.8, 58.8 and 25.2, which toInt truncates to 37, 58 and 25 before scaling.
        var titleSize = 54*0.7;
        var timerFontSize =   84*0.7;
        var subTextFontSize = 36*0.7;



        if (props.size == "medium") {
            timerFontSize =   102*0.7;
            subTextFontSize = 42*0.7;
            titleSize = 66*0.7
        } else if (props.size == "large") {
            // Large raises the timer and label sizes to 84 and 33.6 and sets the title to 33.6,
            // which is below medium's 46.2.
            timerFontSize =   120*0.7;
            subTextFontSize = 48*0.7;
            titleSize = 48*0.7

        }


        val subtitleSize = ScaleUtils.toScaledFontPixels(titleSize.toInt(), context);
        val descriptionSize =  ScaleUtils.toScaledFontPixels(timerFontSize.toInt(), context);
        val footerTextSize = ScaleUtils.toScaledFontPixels(subTextFontSize.toInt(), context);
        textViewHour.textSize = footerTextSize.toFloat()
        textViewMinute.textSize = footerTextSize.toFloat()
        textViewSecond.textSize = footerTextSize.toFloat()

        this.timeTextView.textSize = descriptionSize.toFloat()

        var layoutParams: ViewGroup.LayoutParams
        // Only set for the dark and light colour schemes
        var textColor: Int? = null

        // Both branches build parent-specific layout params and then apply the same click, gravity
        // and background steps.
        if (parent is FrameLayout) {

            val matchFullWidth = props.size == "fullWidth"
            val matchFullHeight = props.size == "fullHeight"
            // In a FrameLayout, fullWidth gives MATCH_PARENT width and fullHeight gives
            // MATCH_PARENT height; every other size wraps its content.
            layoutParams = FrameLayout.LayoutParams(
                if (matchFullWidth) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT,
                if (matchFullHeight) FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(props.margin.left, props.margin.top, props.margin.right, props.margin.bottom)
            }

            // The listener is attached only when the props declare an action, so a timer without
            // an action ignores taps.
            if (clickListener != null && props.hasAction) {
                setOnClickListener(clickListener)
            }

            var horizontalAlignment = Gravity.NO_GRAVITY
            when (props.horiAlignment) {
                "left" -> horizontalAlignment = Gravity.START
                "center" -> horizontalAlignment = Gravity.CENTER_HORIZONTAL
                "right" -> horizontalAlignment = Gravity.END
            }
            var verticalAlignment = Gravity.NO_GRAVITY

            when (props.verAlignment) {
                "top" -> verticalAlignment = Gravity.TOP
                "center" -> verticalAlignment = Gravity.CENTER_VERTICAL
                "bottom" -> verticalAlignment = Gravity.BOTTOM
            }

            // For example, "center" and "bottom" give CENTER_HORIZONTAL or BOTTOM; any
            // unrecognised string contributes NO_GRAVITY (0).
            layoutParams.gravity = horizontalAlignment or verticalAlignment
            this.layoutParams = layoutParams

            // A custom background takes precedence; in that case textColor stays null and the
            // labels keep the white set in init.
            if (props.hasBg) {
                setBackground(createBackgroundDrawable(props.bgColor, props.bgOpacity))
            }  else if (props.color == "dark") {
                // Opacity 100 means fully opaque (alpha 255).
                setBackground(createBackgroundDrawable("#000000", 100))
                textColor = Color.WHITE
            } else if (props.color == "light") {
                setBackground(createBackgroundDrawable("#ffffff", 100))
                textColor = Color.BLACK
            }


        } else {
            var width = FrameLayout.LayoutParams.WRAP_CONTENT;
            var height = FrameLayout.LayoutParams.WRAP_CONTENT
            var layoutWeight = 0f
            // The axis that runs along the LinearLayout gets weight 1 and so takes leftover space,
            // while the cross axis uses MATCH_PARENT; a horizontal parent with fullWidth keeps
            // WRAP_CONTENT width plus weight 1.
            if (parent is LinearLayout) {
                if (parent.orientation == LinearLayout.HORIZONTAL) {
                    if (props.size == "fullWidth") {
                        layoutWeight = 1f
                    }
                    if (props.size == "fullHeight") {
                        height = LinearLayout.LayoutParams.MATCH_PARENT
                    }
                } else {
                    if (props.size == "fullWidth") {
                        width = LinearLayout.LayoutParams.MATCH_PARENT
                    }
                    if (props.size == "fullHeight") {
                        layoutWeight = 1f
                    }
                }
            }

            // Any parent that is neither a FrameLayout nor a LinearLayout gets wrap-content params
            // with weight 0.
            layoutParams = LinearLayout.LayoutParams(width, height, layoutWeight).apply {
                setMargins(props.margin.left, props.margin.top, props.margin.right, props.margin.bottom)
            }

            if (clickListener != null && props.hasAction) {
                setOnClickListener(clickListener)
            }

            var horizontalAlignment = Gravity.NO_GRAVITY
            when (props.horiAlignment) {
                "left" -> horizontalAlignment = Gravity.START
                "center" -> horizontalAlignment = Gravity.CENTER_HORIZONTAL
                "right" -> horizontalAlignment = Gravity.END
            }
            var verticalAlignment = Gravity.NO_GRAVITY

            when (props.verAlignment) {
                "top" -> verticalAlignment = Gravity.TOP
                "center" -> verticalAlignment = Gravity.CENTER_VERTICAL
                "bottom" -> verticalAlignment = Gravity.BOTTOM
            }

            layoutParams.gravity = horizontalAlignment or verticalAlignment
            this.layoutParams = layoutParams

            if (props.hasBg) {
                setBackground(createBackgroundDrawable(props.bgColor, props.bgOpacity))
            }  else if (props.color == "dark") {
                setBackground(createBackgroundDrawable("#000000", 100))
                textColor = Color.WHITE
            } else if (props.color == "light") {
                setBackground(createBackgroundDrawable("#ffffff", 100))
                textColor = Color.BLACK
            }
        }
        // Only the title and footer labels are recoloured; the readout colour is handled by
        // startCountdown and applyTextColorSpans.
        textColor?.let {
            titleTextView.setTextColor(it)
            textViewHour.setTextColor(it);
            textViewMinute.setTextColor(it);
            textViewSecond.setTextColor(it);
        }


        // Replaces any title given earlier through setTitle.
        this.title = props.text;
        titleTextView.textSize = subtitleSize.toFloat()
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 0, 0, ScaleUtils.scaleHeight(32, context, false))
        }
        titleTextView.text = title;

        Logger.log("props.endDate",props.endDate);
        // Requires milliseconds and a literal Z, and reads the time as UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val formattedDate = sdf.parse(props.endDate);
        // parse either returns a date or throws, so the 0 fallback only keeps the type non-null.
        endTime = formattedDate?.time ?: 0

        // The raw scheme string is passed on, so any value other than "dark" gives black digits.
        startCountdown(props.color)

    }


    fun startCountdown(color: String) {
        // Cancelling first keeps at most one timer per view, so repeated configure calls do not
        // stack ticks.
        countDownTimer?.cancel()
        countDownTimer = null
        countdownColor = color

        var textColor = Color.BLACK
        // This is written to the shared companion flag, so starting a timer here changes how
        // applyTextColorSpans behaves for every instance.
        darkMode = false
        if (color == "dark") {
            textColor = Color.WHITE
            darkMode = true
        }


        Logger.log("Timer", "End Timer " + endTime)
        // Computed from the wall clock at each start, so time spent detached is already subtracted
        // when the timer restarts.
        val remainingTime = endTime - System.currentTimeMillis()
        if (remainingTime > 0) {
            val timer = object : CountDownTimer(remainingTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // With 3,725,400 ms left this gives 3725 s, hours 1, minutes 125 / 60 = 2 and
                    // seconds 5, which is shown as 01:02:05.
                    seconds = millisUntilFinished / 1000
                    hours = seconds / 3600
                    minutes = (seconds % 3600) / 60
                    seconds %= 60
                    // Hours are not wrapped at 24, and %02d only sets a minimum width, so 100
                    // hours shows three digits.
                    val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    val textChars = timeText.toCharArray()

                    // Each character is separated by a space, so each digit can carry its own
                    // span.
                    applyTextColorSpans(timeTextView, textChars.joinToString(" "), textColor)
                }

                @SuppressLint("SetTextI18n")
                override fun onFinish() {
                    // Clearing the reference here means a later detach finds no timer and does not
                    // mark the view for resuming.
                    countDownTimer = null
                    hours = 0
                    minutes = 0
                    seconds = 0

                    // Send a broadcast
                    val intent = Intent("timerCompleted")
                    // The "timerCompleted" broadcast goes only to receivers registered with
                    // LocalBroadcastManager in this process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    val textChars = timeText.toCharArray()
                    applyTextColorSpans(timeTextView, textChars.joinToString(" "), textColor)
                }
            }

            countDownTimer = timer
            timer.start()
        } else {
            // The end has already passed, so the readout shows zeros and the completion broadcast
            // is sent at once without a timer.
            hours = 0
            minutes = 0
            seconds = 0

            // Send a broadcast
            val intent = Intent("timerCompleted")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            val textChars = timeText.toCharArray()
            applyTextColorSpans(timeTextView, textChars.joinToString(" "), textColor)
        }
    }

    /**
     * Only stores the colour, without repainting; the visible backgrounds come from
     * createBackgroundDrawable in configure.
     */
    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setBackgroundOpacity(opacity: Float) {
        backgroundOpacity = opacity
        setBackgroundColor(backgroundColor) // Reapply background with new opacity
    }

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
        // Always uses the dark scheme, which sets the shared darkMode flag to true.
        startCountdown("dark")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (resumeOnAttach) {
            resumeOnAttach = false
            // Restarts with the stored scheme; if the end passed while the view was detached, this
            // sends the completion broadcast at once.
            countdownColor?.let { startCountdown(it) }
        }
    }

    override fun onDetachedFromWindow() {
        // Stopping the timer here stops ticks from updating a view that is off screen, and the
        // flag lets onAttachedToWindow restart it.
        countDownTimer?.let {
            it.cancel()
            countDownTimer = null
            resumeOnAttach = true
        }
        super.onDetachedFromWindow()
    }


    companion object {
        /**
         * Shared by every instance. Only startCountdown sets it, from the colour scheme of the
         * latest timer started; while it is true, applyTextColorSpans stops forcing black text.
         */
        var darkMode: Boolean = false;

        /**
         * For "0 1 : 0 2 : 0 5", spans go on indices 0, 2, 6, 8, 12 and 14, and the spaces and
         * colons get none.
         */
        fun applyTextColorSpans(textView: TextView, text: String, color: Int) {
            val spannableString = SpannableStringBuilder(text)

            // Apply colored background span to each character
            for (i in text.indices) {
                if (text[i] != ' ' && text[i] != ':') {
                    val span = RoundedBackgroundSpan(color)
                    spannableString.setSpan(span, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            textView.text = spannableString
            // In dark mode the current text colour is left as it is, which is white unless
            // something else changed it.
            if (!darkMode) {
                textView.setTextColor(Color.BLACK)
            }
        }

        /**
         * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
         * malformed hex colour.
         */
        fun createBackgroundDrawable(backgroundColor: String, opacity: Int): GradientDrawable {
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.RECTANGLE
            drawable.cornerRadius = 20f // Adjust corner radius as needed
            drawable.setColor(Color.parseColor(backgroundColor))
            // opacity is a 0–100 percentage, as everywhere else: 100 gives 255 (opaque), 0 gives 0.
            drawable.alpha = (opacity * 255) / 100
            return drawable
        }
    }
}
