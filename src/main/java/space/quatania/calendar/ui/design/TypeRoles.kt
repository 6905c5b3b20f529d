package space.quatania.calendar.ui.design

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale

/**
 * Renders [role]-styled [text] in [color]. Caps roles uppercase the text and keep the original
 * text as the content description.
 */
@Composable
fun RoleText(
    text: String,
    role: FbType,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    locale: Locale = Locale.getDefault(),
) {
    val display = roleString(text, role, locale)
    val baseStyle = role.style(color)
    val style = if (textAlign != null) baseStyle.copy(textAlign = textAlign) else baseStyle
    // The display text is uppercased, so the original casing is kept for accessibility services.
    val acc = if (role.caps) modifier.semantics { contentDescription = text } else modifier
    BasicText(
        text = display,
        modifier = acc,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/**
 * The text of a role as an annotated string: uppercased if the role has caps, with the spaces
 * before each middle dot made non-breaking. In an italic serif face the letters ґ and Ґ are set
 * in the upright cut.
 */
@Composable
fun roleString(text: String, role: FbType, locale: Locale = Locale.getDefault()): AnnotatedString {
    // Case mapping depends on the locale, so the caller's locale is passed on.
    val cased = if (role.caps) text.uppercase(locale) else text
    val held = dotsHeld(cased)
    val serif = role.face as? Face.Serif
    if (serif == null || !serif.cut.italic) return AnnotatedString(held)
    // With no ґ or Ґ there is nothing to restyle, so no spans are built.
    if (held.none { it == '\u0491' || it == '\u0490' }) return AnnotatedString(held)
    // Same role with only the cut made upright, so size and weight still match the italic text.
    val upright = role.with(Face.Serif(serif.cut.upright)).span()
    return buildAnnotatedString {
        for (c in held) {
            if (c == '\u0490' || c == '\u0491') {
                pushStyle(upright)
                append(c)
                pop()
            } else {
                append(c)
            }
        }
    }
}

/** Replaces the spaces directly before every middle dot with no-break spaces (U+00A0). */
fun dotsHeld(text: String): String {
    if ('·' !in text) return text
    val chars = text.toCharArray()
    for (i in chars.indices) if (chars[i] == '·') {
        var j = i - 1
        while (j >= 0 && chars[j] == ' ') {
            chars[j] = '\u00A0'
            j--
        }
    }
    return String(chars)
}
