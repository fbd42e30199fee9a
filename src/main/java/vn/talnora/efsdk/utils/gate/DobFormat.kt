/*
 * Converts dates of birth between a day/month/year display form and a year-month-day wire form,
 * and masks partly typed input. Wire strings are parsed through ValidationRules.parseDateOfBirth.
 * Display strings are parsed with the local formatter, and any parse failure becomes null.
 */
package vn.talnora.efsdk.utils.gate

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object DobFormat {
    /**
     * Strict resolving rejects impossible dates such as 31/02/2000 instead of adjusting them to a
     * valid day.
     */
    private val displayFormatter = DateTimeFormatter.ofPattern("dd/MM/uuuu")
        .withResolverStyle(ResolverStyle.STRICT)

    private val wireFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd")
        .withResolverStyle(ResolverStyle.STRICT)

    fun toWire(date: LocalDate): String = date.format(wireFormatter)

    fun toDisplay(date: LocalDate): String = date.format(displayFormatter)

    fun wireToDisplay(wire: String?): String? {
        val local = ValidationRules.parseDateOfBirth(wire) ?: return null
        return toDisplay(local)
    }

    /**
     * Keeps at most eight digits and puts a slash before the third and fifth digit, so
     * "1203199055" becomes "12/03/1990" and "120" becomes "12/0".
     */
    fun maskDisplay(raw: String): String {
        val digits = raw.filter { it.isDigit() }.take(8)
        return buildString {
            digits.forEachIndexed { index, c ->
                if (index == 2 || index == 4) append('/')
                append(c)
            }
        }
    }

    fun displayToWire(display: String?): String? {
        if (display == null) return null
        return try {
            val local = LocalDate.parse(display, displayFormatter)
            toWire(local)
        } catch (e: Exception) {
            null
        }
    }
}
