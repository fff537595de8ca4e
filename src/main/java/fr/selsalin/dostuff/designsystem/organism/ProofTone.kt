/*
 * Three tones a proof can take: proven, unproven or contradicted.
 */
package fr.selsalin.dostuff.designsystem.organism

enum class ProofTone { PROVEN, UNPROVEN, CONTRADICTED }
