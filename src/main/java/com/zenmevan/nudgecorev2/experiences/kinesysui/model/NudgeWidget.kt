/*
 * Maps each widget kind to the type number a widget's JSON carries, as a fixed value rather than
 * as the entry's position.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

/**
 * The widget "type" numbers that KinesysUiBuilder.buildWidgets dispatches on.
 */
enum class NudgeWidget(val value: Int) {
    Text(1),
    Image(2),
    Swipe(3),
    Button(4),
    ShareButton(5),
    TextInput(6),
    CopyButton(7),
    RiveWidget(8),
    Step(9),
    StepContainer(10),
    List(11),
    GridContainer(12),
    ScrollContainer(13),
    ProgressBar(14),
    Container(15),
    ScratchCard(16),
    Select(17),
    Carousel(18),
    CarouselSlide(19),
    CustomHTML(20),
    Countdown(21),
    StepItem(22),
    /**
     * After StepItem (22) the values skip ahead, so ListItem has ordinal 22 but value 34; look
     * widgets up by value, never by ordinal.
     */
    ListItem(34),
    GridItem(45),
    EmptyState(47),
}
