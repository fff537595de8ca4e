package fr.selsalin.dostuff.data.optimize

/**
 * Thrown when a request names something a damage objective cannot score.
 */
internal class UnsupportedDamageObjectiveException(message: String) : IllegalArgumentException(message)
