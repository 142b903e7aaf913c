package com.zenmevan.nudgecorev2;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int fade_in = 2130772002;
        public static final int fade_out = 2130772003;
        public static final int popout_animation = 2130772008;
        public static final int slide_in_bottom = 2130772028;
        public static final int slide_out_bottom = 2130772031;

        private anim() {
        }
    }

    public static final class attr {
        public static final int animationDuration = 2130968631;
        public static final int arrowDrawable = 2130968638;
        public static final int arrowEnabled = 2130968639;
        public static final int arrowHeight = 2130968641;
        public static final int arrowWidth = 2130968643;
        public static final int backgroundColor = 2130968665;
        public static final int cancelable = 2130968745;
        public static final int cornerRadius = 2130968896;
        public static final int dismissOnClick = 2130968976;
        public static final int layout_margin = 2130969253;
        public static final int layout_orientation = 2130969256;
        public static final int layout_padding = 2130969257;
        public static final int margin = 2130969305;
        public static final int optionValue = 2130969413;
        public static final int padding = 2130969418;
        public static final int progressColor = 2130969468;
        public static final int progressbackgroundColor = 2130969469;
        public static final int scornerRadius = 2130969527;
        public static final int scratchDrawable = 2130969528;
        public static final int scratchWidth = 2130969529;
        public static final int segmentBackgroundColor = 2130969542;
        public static final int segmentCount = 2130969543;
        public static final int segmentWidth = 2130969544;
        public static final int textAppearance = 2130969681;
        public static final int totalCircles = 2130969768;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int action_button_padding = 2131165266;
        public static final int action_button_width = 2131165267;
        public static final int default_tooltip_arrow_height = 2131165305;
        public static final int default_tooltip_arrow_width = 2131165306;
        public static final int default_tooltip_margin = 2131165307;
        public static final int default_tooltip_padding = 2131165308;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int button_background = 2131230819;
        public static final int circular_progress = 2131230820;
        public static final int correct_question_background = 2131230864;
        public static final int correct_question_ring = 2131230865;
        public static final int fifth_emoji = 2131230961;
        public static final int fifth_emoji_unselected = 2131230962;
        public static final int first_emoji = 2131230963;
        public static final int first_emoji_unselected = 2131230964;
        public static final int fourth_emoji = 2131230965;
        public static final int fourth_emoji_unselected = 2131230966;
        public static final int greyed_background = 2131230969;
        public static final int ic_check = 2131230977;
        public static final int ic_close = 2131230979;
        public static final int ic_close_black = 2131230980;
        public static final int ic_copy = 2131230981;
        public static final int ic_left = 2131230984;
        public static final int ic_right = 2131230989;
        public static final int ic_rightstrory = 2131230990;
        public static final int ic_upward_arrow = 2131230994;
        public static final int ic_wrong = 2131230995;
        public static final int image_circularboarder = 2131230996;
        public static final int nudgelogo = 2131231131;
        public static final int question_background = 2131231172;
        public static final int rectangle_shape = 2131231173;
        public static final int ring_background = 2131231175;
        public static final int rounded_modal_background = 2131231178;
        public static final int second_emoji = 2131231190;
        public static final int second_emoji_unselected = 2131231191;
        public static final int ssbotton_background = 2131231194;
        public static final int story_gradient = 2131231195;
        public static final int survey_close = 2131231196;
        public static final int third_emoji = 2131231199;
        public static final int third_emoji_unselected = 2131231200;
        public static final int wrong_question_background = 2131231203;
        public static final int wrong_question_ring = 2131231204;

        private drawable() {
        }
    }

    public static final class id {
        public static final int NudgeFullPage = 2131361815;
        public static final int NudgeFullPageConatainer = 2131361816;
        public static final int NudgeStoriesRv = 2131361817;
        public static final int RuleTitle = 2131361820;
        public static final int Survey_Conatiner = 2131361827;
        public static final int backtoHome = 2131361932;
        public static final int backtoHomeIcon = 2131361933;
        public static final int bottom_dialog_fragment_container = 2131361944;
        public static final int btnClose = 2131361956;
        public static final int btnNext = 2131361957;
        public static final int btnPrev = 2131361958;
        public static final int btn_close = 2131361959;
        public static final int btn_copy_couponcode = 2131361960;
        public static final int btn_next = 2131361961;
        public static final int btn_previous = 2131361962;
        public static final int btn_swipeup = 2131361963;
        public static final int circularProgress = 2131362009;
        public static final int circularTimer = 2131362010;
        public static final int close = 2131362017;
        public static final int constraintLayout = 2131362033;
        public static final int couponBg = 2131362045;
        public static final int cvBackground = 2131362069;
        public static final int cv_thumnail = 2131362070;
        public static final int cv_thumnailpadded = 2131362071;
        public static final int detailsCoupon = 2131362085;
        public static final int flPageBuilder = 2131362191;
        public static final int flStory = 2131362192;
        public static final int fl_story = 2131362193;
        public static final int horizontal = 2131362254;
        public static final int ivQuestionView = 2131362305;
        public static final int ivQuizMedia = 2131362306;
        public static final int ivResultBg = 2131362307;
        public static final int ivRulesBg = 2131362308;
        public static final int iv_Story_Preview = 2131362309;
        public static final int linearLayout2 = 2131362333;
        public static final int liveQuizHeader = 2131362340;
        public static final int llOptionView = 2131362341;
        public static final int llParent = 2131362342;
        public static final int llQuizQuestion = 2131362343;
        public static final int llRulesContainer = 2131362344;
        public static final int ll_story = 2131362346;
        public static final int lottieAnimation = 2131362348;
        public static final int main = 2131362350;
        public static final int overlayView = 2131362448;
        public static final int popup_dialog_fragment_container = 2131362465;
        public static final int progressBar = 2131362472;
        public static final int questionResultCorrect = 2131362476;
        public static final int questionResultWrong = 2131362477;
        public static final int rewardBanner = 2131362494;
        public static final int ruleScreen = 2131362518;
        public static final int rvRewards = 2131362519;
        public static final int scratchCard = 2131362530;
        public static final int scratchCardConatiner = 2131362531;
        public static final int segmentProgressBar = 2131362548;
        public static final int shimmerView = 2131362557;
        public static final int storySubTitle = 2131362613;
        public static final int storyTitle = 2131362614;
        public static final int story_imageview = 2131362615;
        public static final int story_media_player = 2131362616;
        public static final int surveyRoot = 2131362624;
        public static final int timerText = 2131362667;
        public static final int tvBackToHome = 2131362689;
        public static final int tvCouponCode = 2131362690;
        public static final int tvExpNote = 2131362691;
        public static final int tvGotoQuizPage = 2131362692;
        public static final int tvMyRewards = 2131362693;
        public static final int tvNoData1 = 2131362694;
        public static final int tvNoData2 = 2131362695;
        public static final int tvQuizQuestion = 2131362696;
        public static final int tvResultHeader = 2131362697;
        public static final int tvRewards = 2131362698;
        public static final int tvRules = 2131362699;
        public static final int tvScore = 2131362700;
        public static final int tvScoreTitle = 2131362701;
        public static final int tv_ctatext = 2131362702;
        public static final int tv_stories_heading = 2131362703;
        public static final int tv_stories_subheading = 2131362704;
        public static final int unscratched_iv = 2131362711;
        public static final int vertical = 2131362714;
        public static final int webview_bottom_sheet = 2131362731;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_nudge_pair = 2131558428;
        public static final int activity_quiz = 2131558429;
        public static final int activity_quiz_screen = 2131558430;
        public static final int activity_result = 2131558431;
        public static final int activity_reward = 2131558432;
        public static final int activity_story = 2131558433;
        public static final int circular_timer = 2131558441;
        public static final int confetti_layout = 2131558447;
        public static final int fragment_nudge_empty = 2131558486;
        public static final int fragment_nudge_full_screen = 2131558487;
        public static final int fragment_story = 2131558488;
        public static final int fragment_survey = 2131558489;
        public static final int fullpage_shimmer_item = 2131558490;
        public static final int nudge_bottom_dialog = 2131558581;
        public static final int nudge_popup_layout = 2131558582;
        public static final int nudge_story_container = 2131558583;
        public static final int reward_scratched_item = 2131558591;
        public static final int reward_unscratched_single_item = 2131558592;
        public static final int scratch_card_popup = 2131558595;
        public static final int scratchcarddialog = 2131558596;
        public static final int shimmer_story_effect = 2131558601;
        public static final int steper_progress = 2131558603;
        public static final int story_circle_item = 2131558604;
        public static final int webview_bottomsheet_view = 2131558630;

        private layout() {
        }
    }

    public static final class string {
        public static final int hello_blank_fragment = 2131886280;

        private string() {
        }
    }

    public static final class style {
        public static final int MyLibraryTheme = 2131951916;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CircleProgressBar = new int[]{2130969768};
        public static final int CircleProgressBar_totalCircles = 0;
        public static final int[] NudgeOptionTextView = new int[]{2130968665, 2130969305, 2130969413, 2130969418};
        public static final int NudgeOptionTextView_backgroundColor = 0;
        public static final int NudgeOptionTextView_margin = 1;
        public static final int NudgeOptionTextView_optionValue = 2;
        public static final int NudgeOptionTextView_padding = 3;
        public static final int[] NudgeStoryContainerLayout = new int[]{2130969253, 2130969256, 2130969257};
        public static final int NudgeStoryContainerLayout_layout_margin = 0;
        public static final int NudgeStoryContainerLayout_layout_orientation = 1;
        public static final int NudgeStoryContainerLayout_layout_padding = 2;
        public static final int[] ScratchCard = new int[]{2130969527, 2130969528, 2130969529};
        public static final int ScratchCard_scornerRadius = 0;
        public static final int ScratchCard_scratchDrawable = 1;
        public static final int ScratchCard_scratchWidth = 2;
        public static final int[] SegmentedProgressBar = new int[]{2130968631, 2130969468, 2130969469, 2130969542, 2130969543, 2130969544};
        public static final int SegmentedProgressBar_animationDuration = 0;
        public static final int SegmentedProgressBar_progressColor = 1;
        public static final int SegmentedProgressBar_progressbackgroundColor = 2;
        public static final int SegmentedProgressBar_segmentBackgroundColor = 3;
        public static final int SegmentedProgressBar_segmentCount = 4;
        public static final int SegmentedProgressBar_segmentWidth = 5;
        public static final int Tooltip_android_drawableBottom = 13;
        public static final int Tooltip_android_drawableEnd = 18;
        public static final int Tooltip_android_drawablePadding = 14;
        public static final int Tooltip_android_drawableStart = 17;
        public static final int Tooltip_android_drawableTop = 12;
        public static final int Tooltip_android_fontFamily = 19;
        public static final int Tooltip_android_gravity = 5;
        public static final int Tooltip_android_layout_margin = 7;
        public static final int Tooltip_android_lineSpacingExtra = 15;
        public static final int Tooltip_android_lineSpacingMultiplier = 16;
        public static final int Tooltip_android_maxWidth = 8;
        public static final int Tooltip_android_minHeight = 10;
        public static final int Tooltip_android_minWidth = 9;
        public static final int Tooltip_android_padding = 6;
        public static final int Tooltip_android_text = 11;
        public static final int Tooltip_android_textAppearance = 0;
        public static final int Tooltip_android_textColor = 4;
        public static final int Tooltip_android_textSize = 1;
        public static final int Tooltip_android_textStyle = 3;
        public static final int Tooltip_android_typeface = 2;
        public static final int Tooltip_arrowDrawable = 20;
        public static final int Tooltip_arrowEnabled = 21;
        public static final int Tooltip_arrowHeight = 22;
        public static final int Tooltip_arrowWidth = 23;
        public static final int Tooltip_backgroundTint = 24;
        public static final int Tooltip_cancelable = 25;
        public static final int Tooltip_cornerRadius = 26;
        public static final int Tooltip_dismissOnClick = 27;
        public static final int Tooltip_textAppearance = 28;
        public static final int[] Tooltip = new int[]{16842804, 16842901, 16842902, 16842903, 16842904, 16842927, 16842965, 16842998, 16843039, 16843071, 16843072, 16843087, 16843117, 16843118, 16843121, 16843287, 16843288, 16843666, 16843667, 16843692, 2130968638, 2130968639, 2130968641, 2130968643, 2130968674, 2130968745, 2130968896, 2130968976, 2130969681};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2132082691;

        private xml() {
        }
    }
}
