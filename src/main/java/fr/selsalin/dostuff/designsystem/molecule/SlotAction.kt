package fr.selsalin.dostuff.designsystem.molecule

/** Une action proposée : son libellé et le callback déclenché quand on la choisit. */
data class SlotAction(
  val label: String,
  val onChosen: () -> Unit,
)
