/*
 * Rebuilds the local encyclopedia catalogue from the remote client. It first downloads
 * characteristics, item types and effect templates, then equipment, resources, appearance items,
 * recipes, jobs, recipe ingredients, item sets, breeds, spell variants, item spells and spell
 * levels, publishing a running Filling(read, total) progress to availability along the way. If
 * equipment, resources, appearance items, recipes, jobs, craftable recipes or ingredients come
 * back empty, it throws IOException before any write. All deletes and inserts then run in one
 * database transaction, followed by the sync-state upsert. Last, under loadLock, the resident
 * caches are cleared and criteriaKeywords is replaced before availability turns Ready.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.encyclopedia.mapper.EncyclopediaMapper
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import kotlinx.coroutines.sync.withLock
import java.io.IOException

/**
 * Fetches every reference list from the remote source, then replaces the stored catalogue inside a
 * single SQL transaction.
 */
internal suspend fun EncyclopediaRepositoryImpl.synchronizeOutcome(): Int {
        // Progress starts at zero with a null total, so observers see the filling state before the
        // first request returns.
        availability.value = EncyclopediaAvailability.Filling(0, null)

        // These three lists are fetched first because the type list decides which type ids the
        // equipment, resource and appearance requests ask for, and the characteristics later
        // become keywordToId.
        val characteristicsDeferred = client.characteristics()
        val typesDeferred = client.itemTypes()
        val templatesDeferred = client.effectTemplates()

        val characteristics = characteristicsDeferred
        val types = typesDeferred
        val templates = templatesDeferred

        // Every item type whose super type maps to an equipment slot.
        val equipmentTypes = types.filter { EncyclopediaMapper.slotOf(it.superTypeId) != null }
        // Equipment is the first family loaded, so its callback publishes raw counts with no
        // offset.
        val itemsDeferred = client.equipment(
            typeIds = equipmentTypes.map { it.id },
            onProgress = { read, total ->
                availability.value = EncyclopediaAvailability.Filling(read, total)
            },
        )
        val items = itemsDeferred

        // Throwing here, before database.transaction, means no delete has run yet, so an empty
        // download leaves the stored catalogue and sync state as they were; every later emptiness
        // check relies on the same ordering.
        if (items.isEmpty()) {
            throw IOException(
                "The upstream database returned no equipment for ${equipmentTypes.size} types, so the catalogue on disk is kept as it is rather than emptied",
            )
        }

        val resourceTypes = types.filter { EncyclopediaMapper.isResourceFamily(it.superTypeId) }
        // Resource progress is shifted by the equipment already loaded; with 3000 items and a
        // callback of (200, 800), availability becomes Filling(3200, 3800).
        val resourcesDeferred = client.resources(
            typeIds = resourceTypes.map { it.id },
            onProgress = { read, total ->
                availability.value = EncyclopediaAvailability.Filling(items.size + read, items.size + total)
            },
        )
        val resources = resourcesDeferred
        if (resources.isEmpty()) {
            throw IOException(
                "The upstream database returned no resource for ${resourceTypes.size} types, so the catalogue on disk is kept as it is rather than emptied",
            )
        }

        val appearanceTypes = types.filter { EncyclopediaMapper.isAppearanceFamily(it.superTypeId) }
        // Offset the shared progress by what the previous families already loaded.
        val appearanceOffset = items.size + resources.size
        val appearanceDeferred = client.appearance(
            typeIds = appearanceTypes.map { it.id },
            onProgress = { read, total ->
                availability.value = EncyclopediaAvailability.Filling(appearanceOffset + read, appearanceOffset + total)
            },
        )
        val appearance = appearanceDeferred
        if (appearance.isEmpty()) {
            throw IOException(
                "The upstream database returned no appearance item for ${appearanceTypes.size} types, so the catalogue on disk is kept as it is rather than emptied",
            )
        }

        // Recipe progress continues after the three item families; with 3000 items, 800 resources
        // and 400 appearance items the offset is 4200.
        val recipeOffset = items.size + resources.size + appearance.size
        val recipesDeferred = client.recipes(
            onProgress = { read, total ->
                availability.value = EncyclopediaAvailability.Filling(recipeOffset + read, recipeOffset + total)
            },
        )

        val recipes = recipesDeferred
        if (recipes.isEmpty()) {
            throw IOException(
                "The upstream database returned no recipe at all, so the catalogue on disk is kept as it is rather than emptied",
            )
        }
        // Jobs are fetched with no progress callback, so availability keeps showing the last
        // recipe value during this call.
        val jobsDeferred = client.jobs()
        val jobs = jobsDeferred
        if (jobs.isEmpty()) {
            throw IOException(
                "The upstream database returned no job for ${recipes.size} recipes, so the catalogue on disk is kept as it is rather than emptied",
            )
        }

        // Keep only the recipes whose result is an item of this catalogue.
        val craftedResults = items.mapTo(mutableSetOf()) { it.id }
        // Only recipes whose result is an equipment id survive, and distinctBy keeps the first
        // recipe seen for each result; results [5, 5, 9] with item ids {5} leave a single recipe
        // for 5.
        val recipesDeferred2 = recipes
            .filter { it.resultId in craftedResults }
            // One recipe per result.
            .distinctBy { it.resultId }
        val craftableRecipes = recipesDeferred2
        // An empty result here means recipes and items no longer share ids, and the catalogue is
        // kept by throwing before the transaction.
        if (craftableRecipes.isEmpty()) {
            throw IOException(
                "None of the ${recipes.size} recipes produces an item of this catalogue, which means the identifiers moved upstream, so the catalogue on disk is kept as it is rather than emptied",
            )
        }

        // Ingredient ids are deduplicated across recipes so each is requested once; the offset
        // adds the full recipes.size, not just the craftable ones, so the bar stays continuous
        // with the recipe phase.
        val ingredientIds = craftableRecipes.flatMap { it.ingredientIds }.distinct()
        val ingredientOffset = recipeOffset + recipes.size
        val ingredientsDeferred = client.craftResources(
            itemIds = ingredientIds,
            onProgress = { read, total ->
                availability.value = EncyclopediaAvailability.Filling(ingredientOffset + read, ingredientOffset + total)
            },
        )
        val ingredients = ingredientsDeferred
        if (ingredients.isEmpty()) {
            throw IOException(
                "The upstream database returned none of the ${ingredientIds.size} ingredients the recipes consume, so the catalogue on disk is kept as it is rather than emptied",
            )
        }

        // The order of this list drives sorting below: spells sort by the position of their typeId
        // in it, then by id, and a typeId missing from the list would get -1 from indexOf and sort
        // first.
        val itemSpellTypeIds = EncyclopediaMapper.getItemSpellTypeIds()
        val setsDeferred = client.itemSets()
        val breedsDeferred = client.breeds()
        val variantsDeferred = client.spellVariants()
        val breedSpellsDeferred = breedsDeferred
        val variantSpellsDeferred = variantsDeferred
        val itemSpellsDeferred = client.spellsOfTypes(itemSpellTypeIds)
        val itemSpells = itemSpellsDeferred.sortedWith(compareBy({ itemSpellTypeIds.indexOf(it.typeId) }, { it.id }))
        // Breed and book rank of each spell, read off the breed records.
        val bookPositions = breedSpellsDeferred
            .flatMap { breed -> breed.breedSpellsId.mapIndexed { rank, id -> id to (breed.id to rank) } }
            .toMap()

        // Variant spells and item spells are merged so levelIds covers both; duplicate level ids
        // are removed before the request.
        val allSpells = variantSpellsDeferred.flatMap { it.spells } + itemSpells
        val levelIds = allSpells.flatMap { it.spellLevels }.distinct()
        // The empty callback leaves availability at the last ingredient progress while levels
        // load.
        val levelsDeferred = client.spellLevels(levelIds) { _, _ ->  }
        val levels = levelsDeferred

        // These id maps are used inside the transaction; items, resources and appearance items
        // whose type cannot be resolved through them are skipped rather than stored.
        val typesById = equipmentTypes.associateBy { it.id }
        val resourceTypesById = resourceTypes.associateBy { it.id }
        val appearanceTypesById = appearanceTypes.associateBy { it.id }
        // If two characteristics share a keyword, associate keeps the last one; this map is only
        // published to criteriaKeywords after the transaction commits.
        val keywordToId = characteristics.associate { it.keyword to it.id }
        // The timestamp is taken once all fetching is done and before the writes, and the same
        // value goes to the sync-state row and to Ready.
        val syncdAt = System.currentTimeMillis()

        // Every delete and insert below shares this transaction, so a throw inside it, such as the
        // one for incomplete spell modifiers, rolls back the deletes already made and keeps the
        // previous catalogue.
        database.transaction {
            database.spellQueries.deleteAll()
            database.spellLevelQueries.deleteAll()
            database.spellEffectQueries.deleteAll()

            // Spells first, levels after.
            variantSpellsDeferred.forEach { set ->
                set.spells.forEachIndexed { rank, spell ->
                    val inBook = bookPositions[spell.id]
                    // Breed and book rank come from the breed records when the spell is listed
                    // there, otherwise from the variant set's breedId and the spell's index in the
                    // set; a spell at index 2 of its set but rank 5 in its breed's list stores 2
                    // as set position and 5 as book rank.
                    database.spellQueries.insert(
                        spell.id.toLong(),
                        (inBook?.first ?: set.breedId).toLong(),
                        spell.typeId.toLong(),
                        set.id.toLong(),
                        rank.toLong(),
                        inBook?.second?.toLong() ?: rank.toLong(),
                        spell.iconId.toLong(),
                        spell.name.fr.ifBlank { spell.name.en },
                        spell.name.en,
                        spell.description.fr,
                    )
                }
            }
            // Item spells are stored with a fixed breed value of 100 and zero set and set
            // position; their rank is their index in the sorted itemSpells list.
            itemSpells.forEachIndexed { rank, spell ->
                database.spellQueries.insert(
                    spell.id.toLong(),
                    100L,
                    spell.typeId.toLong(),
                    0,
                    0,
                    rank.toLong(),
                    spell.iconId.toLong(),
                    spell.name.fr.ifBlank { spell.name.en },
                    spell.name.en,
                    spell.description.fr,
                )
            }
            // Each level writes one row with booleans stored as 1L or 0L, then its effects twice:
            // flag 0 for the normal effects and flag 1 for the critical ones.
            levels.forEach { level ->
                database.spellLevelQueries.insert(
                    level.spellId.toLong(),
                    level.grade.toLong(),
                    level.minPlayerLevel.toLong(),
                    level.apCost.toLong(),
                    level.minRange.toLong(),
                    level.range.toLong(),
                    if (level.rangeCanBeBoosted) 1L else 0L,
                    level.criticalHitProbability.toLong(),
                    level.maxCastPerTurn.toLong(),
                    level.maxCastPerTarget.toLong(),
                    if (level.castInLine) 1L else 0L,
                    if (level.castInDiagonal) 1L else 0L,
                    if (level.castTestLos) 1L else 0L,
                    if (level.needFreeTrapCell) 1L else 0L,
                )
                writeSpellEffects(level.spellId, level.grade, 0, level.effects)
                writeSpellEffects(level.spellId, level.grade, 1, level.criticalEffect)
            }

            database.itemTypeQueries.deleteAll()
            // All fetched types are stored, not only the equipment, resource and appearance
            // families filtered earlier.
            types.forEach { type ->
                database.itemTypeQueries.insert(type.id.toLong(), type.superTypeId.toLong(), type.rawZone, type.name.fr.ifBlank { type.name.en })
            }

            database.characteristicQueries.deleteAll()
            characteristics.forEach { c ->
                database.characteristicQueries.insert(
                    c.id.toLong(), c.keyword, c.asset, c.categoryId.toLong(), c.order.toLong(),
                    if (c.visible) 1L else 0L,
                    c.name.fr.ifBlank { c.name.en }, c.name.en,
                )
            }

            database.effectTemplateQueries.deleteAll()
            templates.forEach { t ->
                database.effectTemplateQueries.insert(
                    t.id.toLong(), t.characteristic.toLong(), t.operator,
                    if (t.isInPercent) 1L else 0L, t.textIconReferenceId.toLong(),
                    t.description.fr, t.description.en,
                )
            }

            database.itemQueries.deleteAll()
            database.itemEffectQueries.deleteAll()
            database.itemSpellModifierQueries.deleteAll()
            // return@forEach skips only the current item; items with no resolvable type or no
            // equipment slot are left out of every item table.
            items.forEach { item ->
                // Fall back to the type looked up by id when the payload omits it.
                val type = item.type ?: typesById[item.typeId] ?: return@forEach
                val slot = EncyclopediaMapper.slotOf(type.superTypeId) ?: return@forEach
                // The spell modifiers are the effect ids of category 3 effects, and every one must
                // appear among possibleEffects; otherwise the IllegalArgumentException aborts the
                // whole transaction.
                val spellModifiers = item.effects
                    .filter { it.category == 3 }
                    .map { it.effectId }
                    .toSet()
                val availableModifiers = item.possibleEffects.map { it.effectId }
                if (!availableModifiers.containsAll(spellModifiers)) {
                    throw IllegalArgumentException(
                        "Les modificateurs de sorts de l'objet ${item.id} sont incomplets ; le catalogue précédent est conservé."
                    )
                }
                // Modifier rows are written only for possible effects whose id is a spell modifier
                // or lies in 280..293; position is the index in possibleEffects, so skipped
                // entries leave gaps in the stored positions.
                item.possibleEffects.forEachIndexed { position, effect ->
                    if (effect.effectId !in spellModifiers && effect.effectId !in 280..293) {
                        return@forEachIndexed
                    }
                    database.itemSpellModifierQueries.insert(
                        item.id.toLong(),
                        position.toLong(),
                        effect.diceNum.toLong(),
                        effect.effectId.toLong(),
                        effect.value.toLong(),
                    )
                }
                // An itemSetId of zero or below is stored as null, the nullable weapon fields stay
                // null for other items, and a blank French slug falls back to the folded French
                // name.
                database.itemQueries.insert(
                    item.id.toLong(), type.id.toLong(), type.superTypeId.toLong(), slot.name, item.iconId.toLong(),
                    item.level.toLong(), item.realWeight.toLong(),
                    item.itemSetId!!.takeIf { it > 0 }?.toLong(), item.criterions,
                    if (item.twoHanded) 1L else 0L,
                    item.apCost?.toLong(), item.minRange?.toLong(), item.range?.toLong(),
                    item.criticalHitProbability?.toLong(), item.criticalHitBonus?.toLong(),
                    item.maxCastPerTurn?.toLong(),
                    item.castInLine?.let { if (it) 1L else 0L },
                    item.castInDiagonal?.let { if (it) 1L else 0L },
                    item.castTestLos?.let { if (it) 1L else 0L },
                    type.name.fr.ifBlank { type.name.en },
                    item.name.fr.ifBlank { item.name.en }, item.name.en,
                    item.slug.fr.ifBlank { SearchText.fold(item.name.fr) },
                    item.description.fr,
                )
                // Effects keep their upstream order through the position index.
                item.effects.forEachIndexed { position, effect ->
                    database.itemEffectQueries.insert(
                        item.id.toLong(), position.toLong(), effect.characteristic.toLong(), effect.effectId.toLong(), effect.elementId.toLong(),
                        effect.category.toLong(), effect.from.toLong(), effect.to.toLong(),
                    )
                }
            }

            database.resourceQueries.deleteAll()
            // Resources whose type is not in the resource family map are skipped.
            resources.forEach { resource ->
                val type = resourceTypesById[resource.typeId] ?: return@forEach
                database.resourceQueries.insert(
                    resource.id.toLong(), type.id.toLong(), type.name.fr.ifBlank { type.name.en },
                    resource.iconId.toLong(), resource.level.toLong(),
                    resource.name.fr.ifBlank { resource.name.en }, resource.name.en,
                    resource.slug.fr.ifBlank { SearchText.fold(resource.name.fr) },
                    resource.description.fr,
                )
            }

            database.appearanceQueries.deleteAll()
            // Appearance items whose type is not in the appearance family map are skipped.
            appearance.forEach { item ->
                val type = appearanceTypesById[item.typeId] ?: return@forEach
                database.appearanceQueries.insert(
                    item.id.toLong(),
                    type.id.toLong(),
                    type.name.fr.ifBlank { type.name.en },
                    item.iconId.toLong(),
                    item.level.toLong(),
                    item.name.fr.ifBlank { item.name.en },
                    item.name.en,
                    item.slug.fr.ifBlank { SearchText.fold(item.name.fr) },
                    item.description.fr,
                )
            }

            database.itemSetQueries.deleteAll()
            database.itemSetQueries.deleteAllBonuses()
            database.itemSetQueries.deleteAllMembers()
            // Sets are stored as fetched, without checking that their members are among the stored
            // items.
            setsDeferred.forEach { set ->
                database.itemSetQueries.insertSet(
                    set.id.toLong(), set.level.toLong(),
                    set.name.fr.ifBlank { set.name.en }, set.name.en,
                )
                set.items.forEach { member -> database.itemSetQueries.insertMember(set.id.toLong(), member.id.toLong()) }
                // Rungs are stored from 1, each bonus at its upstream position.
                set.effects.forEachIndexed { rungIndex, rung ->
                    rung.forEachIndexed { position, effect ->
                        database.itemSetQueries.insertBonus(
                            set.id.toLong(), (rungIndex + 1).toLong(), position.toLong(), effect.characteristic.toLong(),
                            effect.effectId.toLong(), effect.elementId.toLong(), effect.from.toLong(), effect.to.toLong(),
                        )
                    }
                }
            }

            database.craftJobQueries.deleteAll()
            jobs.forEach { job ->
                database.craftJobQueries.insert(job.id.toLong(), job.name.fr.ifBlank { job.name.en }, job.iconId.toLong())
            }
            database.recipeQueries.deleteAll()
            database.recipeIngredientQueries.deleteAll()
            // zip stops at the shorter list, so with three ingredient ids and two quantities only
            // two ingredient rows are written.
            craftableRecipes.forEach { recipe ->
                database.recipeQueries.insert(recipe.resultId.toLong(), recipe.jobId.toLong(), recipe.resultLevel.toLong())
                // Ingredient ids and quantities are paired by index.
                recipe.ingredientIds.zip(recipe.quantities).forEachIndexed { position, (ingredientId, quantity) ->
                    database.recipeIngredientQueries.insert(recipe.resultId.toLong(), position.toLong(), ingredientId.toLong(), quantity.toLong())
                }
            }
            database.craftResourceQueries.deleteAll()
            // Ingredients are stored in their own table, separate from the resource family.
            ingredients.forEach { ingredient ->
                database.craftResourceQueries.insert(
                    ingredient.id.toLong(), ingredient.name.fr.ifBlank { ingredient.name.en },
                    ingredient.iconId.toLong(), ingredient.level.toLong(),
                )
            }
        }

        // The count is read back from the table, so it excludes the items skipped above and can be
        // lower than items.size.
        val itemCount = database.itemQueries.count().executeAsOne().toInt()
        // The sync state is a single row under key 1, holding the fetch timestamp and the stored
        // item count.
        database.syncStateQueries.upsert(1L, syncdAt, itemCount.toLong())

        // Clearing the resident caches under loadLock makes the next read reload from the new
        // tables instead of serving the old catalogue, without interleaving with other code that
        // holds the same lock.
        loadLock.withLock {
            residentItems = null
            residentCharacteristics = null
            residentSearchIndex = null
            residentResources = null
            residentResourceIndex = null
            residentAppearance = null
            residentAppearanceIndex = null
            residentSets = null
            criteriaKeywords = keywordToId
        }

        // Ready is published only after the commit and the cache reset, so observers never see
        // Ready while stale caches are still in memory.
        availability.value = EncyclopediaAvailability.Ready(itemCount, syncdAt)
        return itemCount
    }
