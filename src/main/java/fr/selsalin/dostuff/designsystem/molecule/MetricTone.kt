package fr.selsalin.dostuff.designsystem.molecule

/** The emphasis tone of a [fr.selsalin.dostuff.designsystem.molecule.MetricTile]. */
public enum class MetricTone {
    /** A plain value in the content colour. */
    Neutral,
    /** The value and border use the accent colour. */
    Accent,
    /** No data yet; the value uses the subtle content colour. */
    Unknown,
}
