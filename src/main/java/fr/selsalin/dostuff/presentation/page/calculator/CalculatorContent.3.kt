package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.organism.CharacterPanel
import fr.selsalin.dostuff.designsystem.organism.ClassOption
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender

// Character level, class and gender, followed by the "Parchos" filter group.
@Composable
private fun CharacterSection(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
        // Class options list every CharacterClass entry under breedId, the same key used for
        // classId.
        CharacterPanel(
            level = state.level,
            levelRange = 1..200,
            classId = state.characterClass.breedId,
            classOptions = CharacterClass.entries.map { ClassOption(it.breedId, it.label) },
            classIconUrls = state.classIcons,
            isFemale = state.gender == Gender.FEMALE,
            onLevelChange = { onAction(CalculatorAction.LevelChanged(it)) },
            onClassChange = { onAction(CalculatorAction.ClassChanged(it)) },
            onGenderChange = { onAction(CalculatorAction.GenderChanged(it)) },
        )

        FilterGroup(title = "Parchos") {
            // One button per class, in CharacterClass declaration order and keyed by breedId. Each
            // click sends the value read from this composition's state (or its default when
            // absent) plus or minus one. The only bound passed here is parchoMax.
            CharacterClass.entries.forEach { cls ->
                FilterButton(
                    label = "${cls.label} :",
                    value = state.parchos.valueOrDefault(cls.breedId),
                    max = cls.parchoMax,
                    onDecrement = {
                        onAction(CalculatorAction.ParchoChanged(cls.breedId, state.parchos.valueOrDefault(cls.breedId) - 1))
                    },
                    onIncrement = {
                        onAction(CalculatorAction.ParchoChanged(cls.breedId, state.parchos.valueOrDefault(cls.breedId) + 1))
                    },
                )
            }
        }
    }
}
