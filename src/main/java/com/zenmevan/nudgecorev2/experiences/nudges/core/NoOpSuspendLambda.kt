package com.zenmevan.nudgecorev2.experiences.nudges.core

/**
 * Calling NoOpSuspendLambda() is allowed only from a coroutine. It does nothing and returns Unit
 * at once.
 */
object NoOpSuspendLambda {
    suspend operator fun invoke() {
        // This function can be used as a no-op suspend lambda
        // It does not perform any action or return any value
    }
}
