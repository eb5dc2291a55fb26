/*
 * Holds seven mutable float colour adjustments, each defaulting to 0.0f, as a Serializable
 * value-compared data class.
 */
package com.obtenor.selene.core

import java.io.Serializable

data class ColorAdjustments(var brightness: Float = 0.0f,
                            var contrast: Float = 0.0f,
                            var saturation: Float = 0.0f,
                            var highlights: Float = 0.0f,
                            var shadows: Float = 0.0f,
                            var temperature: Float = 0.0f,
                            var sharpening: Float = 0.0f) : Serializable
