package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties

/**
 * An edit applied to a container's properties in place (ContainerView2.modifyProperties).
 */
typealias PropertiesEdit = ContainerProperties.() -> Unit
