package text

/**
 * Null-safe blank check: " \n" counts as blank.
 */
object Texts {
    /** True for null, empty or white space only. */
    fun isBlank(text: CharSequence?): Boolean = text == null || text.isBlank()
}
