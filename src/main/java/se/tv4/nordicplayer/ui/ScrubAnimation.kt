/*
 * Bundles a Long value with two Compose float Animatables, each a new instance starting at 0f
 * unless one is passed in.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

data class ScrubAnimation(
	val animationValue: Long,
	val additionAnimation: Animatable<Float, AnimationVector1D> = Animatable(0f),
	val fadeOutAnimation: Animatable<Float, AnimationVector1D> = Animatable(0f)
)
