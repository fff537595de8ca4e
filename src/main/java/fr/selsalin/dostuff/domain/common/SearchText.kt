package fr.selsalin.dostuff.domain.common

import java.text.Normalizer
import java.util.Locale

/** Normalisation accent/casse pour la recherche. */
object SearchText {

    /**
     * NFD first splits accents off letters so stripping marks turns "Été" into "ete"; Locale.ROOT
     * avoids locale-specific lowercasing.
     */
    fun fold(text: String): String =
        Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .replace(DIACRITICS, "")
            .lowercase(Locale.ROOT)

    /** Découpe un texte en mots (suites de lettres/chiffres/marques), conservés avec leur position. */
    fun tokens(text: String): List<SearchWord> = buildList {
        var cursor = 0
        while (cursor < text.length) {
            // Combining marks count as word characters, so decomposed accents never split a word.
            if (!text[cursor].isWordCharacter()) { cursor++; continue }
            val start = cursor
            while (cursor < text.length && text[cursor].isWordCharacter()) cursor++
            val folded = fold(text.substring(start, cursor))
            // Ranges index the unfolded text; a token of marks alone folds to empty and is
            // skipped.
            if (folded.isNotEmpty()) add(SearchWord(folded, folded.stem(), start until cursor))
        }
    }

    /** Tout mot cherché doit être contenu dans un mot du nom ("pan" couvre "pang"). */
    fun matches(nameWords: List<SearchWord>, queryWords: List<SearchWord>): Boolean =
        queryWords.all { query -> nameWords.any { name -> covers(name, query) } }

    /**
     * Stem match lets "canal" and "canaux" cover each other: both stem to "canau".
     */
    fun covers(word: SearchWord, needle: SearchWord): Boolean =
        needle.folded in word.folded || needle.stem in word.stem

    /**
     * Racine grossière : retire un "s"/"x" final et ramène "-al" à "-au", pour que
     * "canal" et "canaux" se rejoignent. Appliquée au nom comme à la requête.
     */
    private fun String.stem(): String {
        // Words under four characters keep their final s or x.
        val unpluralized = if (length >= 4 && (endsWith("s") || endsWith("x"))) dropLast(1) else this
        return if (unpluralized.length >= 4 && unpluralized.endsWith("al")) {
            unpluralized.dropLast(2) + "au"
        } else {
            unpluralized
        }
    }

    private fun Char.isWordCharacter(): Boolean =
        isLetterOrDigit() || category == CharCategory.NON_SPACING_MARK

    private val DIACRITICS = "\\p{Mn}+".toRegex()
}
