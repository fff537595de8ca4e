package fr.selsalin.dostuff.domain.model.craft

import java.text.Collator
import java.util.Locale

/** comparateur partagé des listes d'ingrédients : un critère primaire puis,
 * à défaut, le nom (français) puis l'identifiant. */
fun ingredientOrder(
    primary: Comparator<CraftIngredient>,
): Comparator<CraftIngredient> {
    val collator = Collator.getInstance(Locale.FRENCH)
    val thenByName = primary.then { a, b -> collator.compare(a.name, b.name) }
    // Ties on criterion and name fall back to resourceId, so the order is total.
    return Comparator { a, b ->
        thenByName.compare(a, b).takeIf { it != 0 } ?: a.resourceId.compareTo(b.resourceId)
    }
}
