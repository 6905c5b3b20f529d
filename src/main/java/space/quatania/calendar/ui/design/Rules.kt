package space.quatania.calendar.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** A full-width hairline in the rule ink. */
@Composable
fun PrintedRule(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(Metric.hairline()).background(Palette.current.rule))
}

/** The rule that opens a group: full width, two hairlines thick, in the strong rule ink. */
@Composable
fun StrongRule() {
    Box(Modifier.fillMaxWidth().height(Metric.hairline() * 2).background(Palette.current.ruleStrong))
}

/** The short lotus bar over a rubric, [width] long. */
@Composable
fun LotusRule(modifier: Modifier = Modifier, width: Dp = Metric.lotusRuleWidth) {
    Box(modifier.size(width, Metric.lotusRuleHeight).background(Palette.current.lotus))
}
