/*
 * Turns web, e-mail and phone matches in a Spannable into clickable spans. linkify runs addLinks
 * once per pattern; each run compiles the pattern string, filters the matches and skips any match
 * that overlaps a span already set. The string patterns are exposed both as Java static fields and
 * as Kotlin properties, and LinkifyPatterns forwards to the same values.
 */
package galsatia.pgs.com.galsatia.utils.linkify

import android.text.Spannable
import android.text.Spanned
import android.text.util.Linkify
import android.util.Patterns
import java.util.regex.Pattern

/**
 * Web, e-mail and phone patterns (Android's own) and linkify, which turns their matches in a text
 * into CustomClickURLSpans that report the matched text to a listener.
 */
object LinkPatterns {

    @JvmField
    val WEB_LINK_PATTERN: String = Patterns.WEB_URL.pattern()

    @JvmField
    val MAIL_PATTERN: String = Patterns.EMAIL_ADDRESS.pattern()

    @JvmField
    val PHONE_PATTERN: String = Patterns.PHONE.pattern()

    val webPattern: String
        get() = WEB_LINK_PATTERN

    val emailPattern: String
        get() = MAIL_PATTERN

    val phonePattern: String
        get() = PHONE_PATTERN

    /**
     * E-mail addresses are linked first, then web links, then phone numbers (as Linkify filters
     * them: at least 5 digits); a match overlapping an earlier link is skipped. The span's url is
     * the matched text, without any scheme added.
     */
    fun linkify(text: Spannable, listener: CustomClickURLSpan.OnUrlClickListener) {
        addLinks(text, MAIL_PATTERN, null, listener)
        addLinks(text, WEB_LINK_PATTERN, Linkify.sUrlMatchFilter, listener)
        addLinks(text, PHONE_PATTERN, Linkify.sPhoneNumberMatchFilter, listener)
    }

    private fun addLinks(text: Spannable, pattern: String, filter: Linkify.MatchFilter?,
                         listener: CustomClickURLSpan.OnUrlClickListener) {
        val matcher = Pattern.compile(pattern).matcher(text)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (filter != null && !filter.acceptMatch(text, start, end)) continue
            // Overlap with any CustomClickURLSpan counts, including spans set before linkify was
            // called.
            if (text.getSpans(start, end, CustomClickURLSpan::class.java).isNotEmpty()) continue
            val span = CustomClickURLSpan(matcher.group())
            span.setListener(listener)
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the link.
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The same patterns and linkify, under the names the overlay and share code use.
     */
    object LinkifyPatterns {
        fun urlPattern(): String = WEB_LINK_PATTERN

        fun getUrlPattern(): String = WEB_LINK_PATTERN

        fun getEmailPattern(): String = MAIL_PATTERN

        fun getPhonePattern(): String = PHONE_PATTERN

        fun linkify(text: Spannable, listener: CustomClickURLSpan.OnUrlClickListener) {
            LinkPatterns.linkify(text, listener)
        }
    }
}
