package com.zenmevan.nudgecorev2.experiences.stories.core

/**
 * Argument bundle keys for the story index and its data.
 */
private const val ARG_PARAM1 = "index"
private const val ARG_PARAM2 = "data"
