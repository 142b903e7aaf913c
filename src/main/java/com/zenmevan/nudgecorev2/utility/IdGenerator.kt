package com.zenmevan.nudgecorev2.utility

import java.util.UUID

object IdGenerator {
    /**
     * A new random id (32 hex digits), used for idempotency keys and trace ids.
     */
    fun generate(): String = UUID.randomUUID().toString().replace("-", "")
}
