package com.seldetor.contactcleaner.utils

import java.text.Normalizer

object Utils {

    /**
     * The text without its accents: "José" becomes "Jose".
     */
    fun stripAccents(text: String): String {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    }
}
