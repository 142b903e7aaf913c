/*
 * A shared singleton zero-argument function whose invoke does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

object NoOpUnitLambda : Function0<Unit> {
    override fun invoke() {}
}
