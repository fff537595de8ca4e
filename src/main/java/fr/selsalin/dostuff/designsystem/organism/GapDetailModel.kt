package fr.selsalin.dostuff.designsystem.organism

/** The detail shown for one gap entry: header, badges, score, and the lines under the perfect heading. */
data class GapDetailModel(
    val name: String,
    val subtitle: String,
    val iconId: Int,
    val badges: List<GapBadge>,
    val scoreText: String,
    val tone: GapTone,
    val perfectHeading: String,
    val lines: List<GapLineModel>,
    val summary: String,
)
