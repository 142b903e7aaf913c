/*
 * A shared no-argument callback whose invoke does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

object NoOpLambda : () -> Unit {
    override fun invoke() {
        // No operation
    }
}
