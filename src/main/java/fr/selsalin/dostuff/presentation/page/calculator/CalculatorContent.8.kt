package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.ControlHeight
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Ligne d'une caractéristique, avec sa suppression, son image et son nom, et un contenu propre.
 *
 * Le préfixe optionnel s'affiche entre le nom et le contenu de fin de ligne.
 *
 * @param characteristicId Identifiant de la caractéristique affichée.
 * @param state État courant, source des noms et des images.
 * @param onRemove Action de retrait de la caractéristique.
 * @param prefix Texte affiché avant le contenu de fin de ligne, vide par défaut.
 * @param trailing Contenu propre à la ligne, en fin de ligne.
 */
@Composable
private fun StatRow(
    characteristicId: Int,
    state: CalculatorUiState,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    prefix: String = "",
    trailing: @Composable () -> Unit,
) {
  Row(
      modifier = modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // The description carries the name, so each row's remove button can be told apart.
    AppIconButton(
        icon = AppIcons.delete,
        contentDescription = "Retirer ${CalculatorLabels.nameOf(characteristicId, state.characteristics)}",
        onClick = onRemove,
        size = ControlHeight,
    )
    // No description here, since the name beside it already identifies the row.
    AppGameImage(
        bytes = state.characteristicIcons[characteristicId],
        contentDescription = null,
        size = ControlHeight,
    )
    // The weight lets the name take only the width left by the fixed-size items, so the prefix and
    // trailing content keep their size and a long name is cut to one line with an ellipsis.
    AppText(
        text = CalculatorLabels.nameOf(characteristicId, state.characteristics),
        modifier = Modifier.weight(1f),
        style = AppTheme.typography.bodySmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // An empty prefix (the default) adds no element, so spacedBy inserts no extra gap before the
    // trailing content.
    if (prefix.isNotEmpty()) {
      AppText(
          text = prefix,
          style = AppTheme.typography.labelSmall,
          color = AppTheme.colors.contentSubtle,
      )
    }
    trailing()
  }
}
