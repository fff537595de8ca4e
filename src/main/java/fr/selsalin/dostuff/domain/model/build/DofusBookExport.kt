package fr.selsalin.dostuff.domain.model.build

/**
 * The outcome of exporting a build to DofusBook: the import [url] and what
 * the export could not carry ([omissions]).
 */
data class DofusBookExport(
    val url: String,
    val omissions: List<DofusBookOmission>,
)
