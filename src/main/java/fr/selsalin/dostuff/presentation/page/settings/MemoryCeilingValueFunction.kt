package fr.selsalin.dostuff.presentation.page.settings

/** Resolves the value shown for the memory ceiling. */
internal class MemoryCeilingValueFunction(
    private val labels: SettingsLabels,
) : (Int) -> String {
    /**
     * The ceiling is passed through unchanged; labels alone decide its displayed text.
     */
    override fun invoke(ceiling: Int): String = labels.memoryCeilingValue(ceiling)
}
