package space.quatania.calendar.ui.month

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.quatania.calendar.ui.design.PrintedRule

/** A list item: a printed rule followed by 28dp of space. */
private val printedRuleItem: @Composable LazyItemScope.() -> Unit = {
    PrintedRule()
    Spacer(Modifier.height(28.dp))
}
