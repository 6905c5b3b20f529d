package space.quatania.calendar.ui.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/** The Today page's masthead, on one line. */
@Composable
fun Masthead(text: String) {
    RoleText(text, FbTypes.masthead, Palette.current.ink1, maxLines = 1)
}

/** A page's running head in capitals, with an optional italic [subtitle] under it. */
@Composable
fun RunningHead(title: String, modifier: Modifier = Modifier, subtitle: String? = null) {
    val p = Palette.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        RoleText(title, FbTypes.runningHead, p.ink1, maxLines = 1)
        subtitle?.let { RoleText(it, FbTypes.runningSub, p.ink3, maxLines = 1) }
    }
}

/** A section's head: [top] of space, a strong rule, then the kicker title, marked as a heading. */
@Composable
fun SectionHead(title: String, modifier: Modifier = Modifier, top: Dp = Metric.sectionGap) {
    Column(modifier.fillMaxWidth().padding(top = top)) {
        StrongRule()
        RoleText(
            title,
            FbTypes.kicker,
            Palette.current.ink1,
            Modifier.padding(top = Metric.ruleToKicker, bottom = Metric.kickerToContent).semantics { heading() },
        )
    }
}
