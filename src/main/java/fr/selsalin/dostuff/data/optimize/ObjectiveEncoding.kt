/*
 * Lists objective encodings, and the weighted or sequential lexicographic one is the only value.
 */
package fr.selsalin.dostuff.data.optimize

enum class ObjectiveEncoding {
    WEIGHTED_OR_SEQUENTIAL_LEXICOGRAPHIC,
}
