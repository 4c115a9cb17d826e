/*
 * Wraps login content in a card whose edge carries a short blue "train" of three cars that circles
 * forever. An infinite transition moves progress from 0 to 1 every 3200 ms. Each frame, the draw
 * pass turns that into a distance along the box perimeter and draws each car by sampling points
 * along the edges, so a car bends round corners instead of cutting across.
 */
package com.welmenix.manager26.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.welmenix.manager26.ui.theme.BorderGray

private val TrainBlueLead = Color(0xFF3B82F6)
private val TrainBlueMid = Color(0xFF60A5FA)
private val TrainBlueTail = Color(0xFF93C5FD)

@Composable
fun LoginBlueTrainBorder(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Sizes are given in dp and turned into pixels once, because the draw pass works in pixels.
    val density = LocalDensity.current
    val strokeWidth = with(density) { 3.dp.toPx() }
    val segmentLength = with(density) { 56.dp.toPx() }
    val carSpacing = with(density) { 20.dp.toPx() }
    val borderInset = with(density) { 3.dp.toPx() }

    val infiniteTransition = rememberInfiniteTransition(label = "borderTrain")
    // Linear easing with Restart keeps the speed constant, and the jump from 1 back to 0 is
    // invisible because 0 and the full perimeter map to the same point.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "progress"
    )

    // drawBehind comes before the padding, so the train runs on the outer box edge, and the 3 dp
    // inset stops the surface background from covering the stroke.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                val w = size.width
                val h = size.height
                val perimeter = 2f * (w + h)
                // Example: on a 300×200 px box the perimeter is 1000 px, so progress 0.45 puts the
                // lead car's centre 450 px clockwise from the top-left corner.
                val startOffset = progress * perimeter

                drawRect(
                    color = BorderGray,
                    style = Stroke(width = 1f)
                )

                // Three cars trailing each other around the border, fading towards the tail
                val cars = listOf(
                    TrainBlueLead to 0f,
                    TrainBlueMid.copy(alpha = 0.85f) to carSpacing,
                    TrainBlueTail.copy(alpha = 0.55f) to carSpacing * 2f,
                )
                // Each car's centre lies its offset behind the lead; adding the perimeter before
                // the second modulo keeps negative results in range, e.g. 10 − 40 on a 1000 px
                // perimeter gives 970.
                cars.forEach { (color, offset) ->
                    val wrapped = ((startOffset - offset) % perimeter + perimeter) % perimeter
                    drawPerimeterSegment(wrapped, segmentLength, w, h, color, strokeWidth)
                }
            }
            .padding(with(density) { borderInset.toDp() })
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 24.dp, vertical = 28.dp),
        content = content
    )
}

// Draws a segment centred on the given perimeter distance as short line pieces so it bends around corners
private fun DrawScope.drawPerimeterSegment(
    centerDistance: Float,
    segmentLength: Float,
    width: Float,
    height: Float,
    color: Color,
    strokeWidth: Float
) {
    val perimeter = (width + height) * 2f
    val half = segmentLength / 2f
    // Start may be negative and end may pass the perimeter; pointOnPerimeter wraps both, so a car
    // straddling the top-left corner is drawn whole.
    val start = centerDistance - half
    val end = centerDistance + half
    // Pieces are 4 px apart, and round caps hide the joins; the last step is clamped to end so the
    // car keeps its exact length.
    val step = 4f
    var distance = start
    var previous = pointOnPerimeter(distance, width, height, perimeter)
    while (distance < end) {
        distance = (distance + step).coerceAtMost(end)
        val current = pointOnPerimeter(distance, width, height, perimeter)
        drawLine(
            color = color,
            start = previous,
            end = current,
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        previous = current
    }
}

private fun pointOnPerimeter(
    distance: Float,
    width: Float,
    height: Float,
    perimeter: Float
): Offset {
    // Wraps the distance into 0 until perimeter, then walks clockwise from the top-left: top edge
    // rightwards, right edge down, bottom edge leftwards, left edge up.
    val d = ((distance % perimeter) + perimeter) % perimeter
    val top = width
    val right = height
    val bottom = width
    return when {
        d < top -> Offset(d, 0f)
        // Example: width 300, height 200, d 450 is past the top edge's 300, giving (300, 150) on
        // the right edge.
        d < top + right -> Offset(width, d - top)
        d < top + right + bottom -> Offset(width - (d - top - right), height)
        else -> Offset(0f, height - (d - top - right - bottom))
    }
}
