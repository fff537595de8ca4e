package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.designsystem.organism.ActiveFilter
import fr.selsalin.dostuff.designsystem.organism.CharacteristicOption
import fr.selsalin.dostuff.designsystem.organism.DetailStat
import fr.selsalin.dostuff.designsystem.organism.EquipmentDetailModel
import fr.selsalin.dostuff.designsystem.organism.EquipmentListEntry
import fr.selsalin.dostuff.designsystem.organism.FamilyOption
import fr.selsalin.dostuff.designsystem.organism.PriceBlockModel
import fr.selsalin.dostuff.designsystem.organism.PriceLineModel
import fr.selsalin.dostuff.designsystem.organism.PriceOfferModel
import fr.selsalin.dostuff.designsystem.organism.ResourceTypeOption
import fr.selsalin.dostuff.designsystem.organism.SetBonusRow
import fr.selsalin.dostuff.designsystem.organism.SetLadder
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.model.AppearanceType
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipCondition
import fr.selsalin.dostuff.domain.model.EquipmentDetail
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ResourceItem
import fr.selsalin.dostuff.domain.model.ResourceType
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import fr.selsalin.dostuff.domain.model.prices.ListingPrice
import fr.selsalin.dostuff.domain.model.prices.Offer
import fr.selsalin.dostuff.domain.model.prices.StatValue
import fr.selsalin.dostuff.presentation.format.DateText
import fr.selsalin.dostuff.presentation.format.NumberText
import kotlin.math.abs

/**
 * Presentation-layer labels for the Encyclopedia. Maps slot ids and stat ids
 * to display names, and builds the characteristic filter options from the
 * loaded reference data.
 */
object EncyclopediaLabels {

    /** Item families offered by the family selector, in display order. */
    private val FAMILY_ORDER = listOf(
        ItemFamily.EQUIPMENT,
        ItemFamily.RESOURCE,
        ItemFamily.APPEARANCE,
    )

    /** Display name of an item family. */
    fun familyName(family: ItemFamily): String = when (family) {
        // The selector's option id is the enum name; these labels are display-only.
        ItemFamily.EQUIPMENT -> "Équipements"
        ItemFamily.RESOURCE -> "Ressources"
        ItemFamily.APPEARANCE -> "Apparat"
    }

    /** The family options shown in the selector, in display order. */
    fun toFamilyOptions(): List<FamilyOption> =
        FAMILY_ORDER.map { FamilyOption(id = it.name, label = familyName(it)) }

    /**
     * Title of the resource type multi-select, with the selected count shown
     * beside it when some types are filtered out.
     */
    fun resourceTypesLabel(keptCount: Int, totalCount: Int): String =
        if (keptCount >= totalCount) "Types de ressources"
        else "Types de ressources ($keptCount/$totalCount)"

    /** The resource type options shown in that multi-select. */
    fun toResourceTypeOptions(types: List<ResourceType>): List<ResourceTypeOption> =
        types.map { ResourceTypeOption(id = it.id, name = it.name, itemCount = it.itemCount) }

    /**
     * Title of the appearance type multi-select, "Types d'apparat ($kept/$total)"
     * when some are filtered out.
     */
    fun appearanceTypesLabel(keptCount: Int, totalCount: Int): String =
        if (keptCount >= totalCount) "Types d'apparat"
        else "Types d'apparat ($keptCount/$totalCount)"

    /** The appearance type options shown in that multi-select. */
    fun toAppearanceTypeOptions(types: List<AppearanceType>): List<ResourceTypeOption> =
        types.map { ResourceTypeOption(id = it.id, name = it.name, itemCount = it.itemCount) }

    /**
     * An exhaustive when with no else, so a new slot fails to compile until it gets a label.
     */
    fun slotName(slot: EquipmentSlot): String = when (slot) {
        EquipmentSlot.HAT -> "Coiffe"
        EquipmentSlot.CAPE -> "Cape"
        EquipmentSlot.AMULET -> "Amulette"
        EquipmentSlot.RING -> "Anneau"
        EquipmentSlot.BELT -> "Ceinture"
        EquipmentSlot.BOOTS -> "Bottes"
        EquipmentSlot.WEAPON -> "Arme"
        EquipmentSlot.SHIELD -> "Bouclier"
        EquipmentSlot.PET -> "Familier"
        EquipmentSlot.DOFUS -> "Dofus & trophée"
    }

    /** Value text of a stat: fixed "45", ranged "18 à 24". */
    fun effectValue(effect: ItemEffect): String =
        if (effect.isFixed) "${effect.minimum}" else "${effect.minimum} à ${effect.maximum}"

    /**
     * Identification de l'effet : l'icône vient de l'asset de la
     * caractéristique, à défaut de l'élément, à défaut de l'asset référencé
     * par le gabarit ; le libellé est le nom qualifié de la caractéristique,
     * à défaut le nom de l'élément, à défaut « Effet N ».
     */
    fun identify(
        effect: ItemEffect,
        characteristics: Map<Int, Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        iconAssets: Map<Int, String>,
    ): Pair<String, ByteArray?> {
        // A negative characteristic id never resolves a characteristic, even when the map holds
        // that key; identification then falls to the element.
        val characteristic = characteristics[effect.characteristicId]
            ?.takeIf { effect.characteristicId >= 0 }
        val template = templates[effect.effectId]
        val templateAsset = template?.let { iconAssets[it.iconReference] }
        // Icon order is the characteristic's own asset, then the element icon, then the asset most
        // often voted for the template's icon reference. An empty asset string is skipped rather
        // than looked up.
        val icon = characteristic?.asset?.takeIf { it.isNotEmpty() }
            ?.let { characteristicIcons[it] }
            ?: effect.element?.let { elementIcons[it] }
            ?: templateAsset?.let { characteristicIcons[it] }
        val label = characteristic?.let { qualify(it.id, it.name) }
            ?: effect.element?.let(::elementName)
            ?: "Effet ${effect.effectId}"
        return label to icon
    }

    /**
     * La table référence d'icône → asset : pour chaque référence portée par
     * un gabarit lié à une caractéristique, l'asset de caractéristique le
     * plus fréquent parmi ces gabarits.
     */
    fun iconAssetsByReference(
        templates: Map<Int, EffectTemplate>,
        characteristics: Map<Int, Characteristic>,
    ): Map<Int, String> = buildMap<Int, MutableMap<String, Int>> {
        // Only templates with a positive icon reference and a positive characteristic id vote, and
        // an empty or missing asset casts no vote. Example: reference 7 on three templates whose
        // characteristics carry assets "a", "a" and "b" maps 7 to "a". On a tie, maxByOrNull keeps
        // the asset counted first.
        templates.values.forEach { template ->
            if (template.iconReference > 0 && template.characteristicId > 0) {
                val asset = characteristics[template.characteristicId]?.asset
                    ?.takeIf { it.isNotEmpty() } ?: return@forEach
                getOrPut(template.iconReference) { mutableMapOf() }
                    .merge(asset, 1, Int::plus)
            }
        }
    }.mapNotNull { (icon, assets) -> assets.maxByOrNull { it.value }?.let { icon to it.key } }
        .toMap()

    /** Nom lisible d'une caractéristique, depuis le référentiel, élémentarisé. */
    fun characteristicName(characteristicId: Int, characteristics: List<Characteristic>): String {
        // A blank reference name falls through to the local fallback, and an id known to neither
        // reads "Caractéristique N" without qualification. Example: id 33 with no reference name
        // becomes "Terre (%)", then "Résistance Terre (%)".
        val name = characteristics.firstOrNull { it.id == characteristicId }
            ?.name?.takeIf { it.isNotBlank() }
            ?: CHARACTERISTIC_FALLBACK[characteristicId]
            ?: return "Caractéristique $characteristicId"
        return qualify(characteristicId, name)
    }

    /**
     * Qualifie les caractéristiques élémentaires : « Dommages » pour les
     * dommages élémentaires et les multiplicateurs de dommages infligés,
     * « Résistance » pour les résistances élémentaires et les multiplicateurs
     * de dommages reçus. Les autres noms restent tels quels.
     */
    private fun qualify(characteristicId: Int, name: String): String = when {
        // A blank name stays blank instead of becoming a bare prefix. The checks run in order, so
        // an id in both a damage and a resistance set reads "Dommages".
        name.isBlank() -> name
        characteristicId in CharacteristicIds.elementalDamage -> "Dommages $name"
        characteristicId in DEALT_DAMAGE_MULTIPLIERS -> "Dommages $name"
        characteristicId in ELEMENTAL_RESISTANCES -> "Résistance $name"
        characteristicId in RECEIVED_DAMAGE_MULTIPLIERS -> "Résistance $name"
        else -> name
    }

    /** Noms de repli des caractéristiques que le référentiel ne nomme pas. */
    private val CHARACTERISTIC_FALLBACK = mapOf(
        0 to "Points de vie",
        1 to "PA", 23 to "PM", 19 to "Portée",
        11 to "Vitalité", 12 to "Sagesse", 10 to "Force",
        15 to "Intelligence", 13 to "Chance", 14 to "Agilité",
        25 to "Puissance",
        18 to "% Critique", 26 to "Invocations", 44 to "Initiative",
        48 to "Prospection", 86 to "Dommages critiques",
        69 to "Puissance Pièges",
        70 to "Dommages Pièges", 27 to "Esquive PA", 28 to "Esquive PM",
        40 to "Pods",
        78 to "Fuite", 79 to "Tacle",
        82 to "Retrait PA", 83 to "Retrait PM",
        88 to "Terre", 89 to "Feu", 90 to "Eau", 91 to "Air", 92 to "Neutre",
        33 to "Terre (%)", 34 to "Feu (%)", 35 to "Eau (%)", 36 to "Air (%)",
        37 to "Neutre (%)",
        54 to "Terre (fixe)", 55 to "Feu (fixe)", 56 to "Eau (fixe)",
        57 to "Air (fixe)", 58 to "Neutre (fixe)",
    )

    /**
     * Members read "Résistance" in qualify; the (%) and (fixe) resistances of the fallback table
     * are here.
     */
    private val ELEMENTAL_RESISTANCES = setOf(33, 34, 35, 36, 37, 54, 55, 56, 57, 58)

    /**
     * Members read "Dommages" in qualify.
     */
    private val DEALT_DAMAGE_MULTIPLIERS = setOf(120, 122, 123, 125)

    /**
     * Members read "Résistance" in qualify.
     */
    private val RECEIVED_DAMAGE_MULTIPLIERS = setOf(121, 124, 141, 142)

    /** Nom d'un élément. */
    fun elementName(element: Element): String = when (element) {
        // Also the label fallback of identify when an effect has an element but no characteristic.
        Element.NEUTRAL -> "Neutre"
        Element.EARTH -> "Terre"
        Element.FIRE -> "Feu"
        Element.WATER -> "Eau"
        Element.AIR -> "Air"
    }

    /** The MJ-only marker on the list card and the detail header. */
    fun restrictionLabel(isGameMasterOnly: Boolean): String? =
        if (isGameMasterOnly) "MJ" else null

    /** Builds the active-filter chips for the list header. */
    fun toActiveFilters(
        slotSelection: Map<EquipmentSlot, Set<String>>,
        thresholds: Map<Int, Int>,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        slotIcons: Map<EquipmentSlot, ByteArray>,
        gameMasterVisibility: GameMasterVisibility,
        resourceTypeSelection: Set<Int>?,
        resourceTypeCount: Int,
        appearanceTypeSelection: Set<Int>?,
        appearanceTypeCount: Int,
    ): List<ActiveFilter> {
        val filters = mutableListOf<ActiveFilter>()
        // Null means the type filter is off. An empty set is still a filter and shows "0/N".
        if (resourceTypeSelection != null) {
            filters += ActiveFilter(
                id = "rtypes",
                label = "Types de ressources",
                value = "${resourceTypeSelection.size}/$resourceTypeCount",
            )
        }
        if (appearanceTypeSelection != null) {
            filters += ActiveFilter(
                id = "atypes",
                label = "Types d'apparat",
                value = "${appearanceTypeSelection.size}/$appearanceTypeCount",
            )
        }
        slotSelection.forEach { (slot, kinds) ->
            if (kinds.isEmpty()) {
                // The chip id "slot:NAME" is parsed back by actionForRemoving; an empty kind set
                // stands for the whole slot.
                filters += ActiveFilter("slot:${slot.name}", slotName(slot), iconBytes = slotIcons[slot])
            } else {
                // Sorting keeps the chip order stable whatever order the set iterates in. Each id
                // is "type:SLOT:kind".
                kinds.sorted().forEach { kind ->
                    filters += ActiveFilter(
                        id = "type:${slot.name}:$kind",
                        label = kind,
                        iconBytes = slotIcons[slot],
                    )
                }
            }
        }
        val characteristicById = characteristics.associateBy { it.id }
        // Chips follow the map's iteration order.
        thresholds.forEach { (characteristicId, minimum) ->
            val characteristic = characteristicById[characteristicId]
            // Goes through characteristicName so chips get the fallback and qualified name, not
            // the raw reference name.
            val name = characteristicName(characteristicId, characteristics)
            // A zero threshold shows no detail
            filters += ActiveFilter(
                id = "stat:$characteristicId",
                label = name,
                value = if (minimum > 0) "≥ $minimum" else null,
                iconBytes = characteristic?.asset?.let { characteristicIcons[it] },
            )
        }
        // INCLUDED and ONLY share the id "mj", and removing either chip goes back to HIDDEN.
        when (gameMasterVisibility) {
            // Hidden is the default: no chip
            GameMasterVisibility.HIDDEN -> Unit
            GameMasterVisibility.INCLUDED -> filters += ActiveFilter("mj", "Items MJ inclus", isWarning = true)
            GameMasterVisibility.ONLY -> filters += ActiveFilter("mj", "Items MJ uniquement", isWarning = true)
        }
        return filters
    }

    /** The page action behind an active-filter chip. */
    fun actionForRemoving(id: String): EncyclopediaAction? {
        // Parses the ids built in toActiveFilters, so the two formats must change together. split
        // always returns at least one element, so first() cannot throw. valueOf throws
        // IllegalArgumentException on a slot name that is no EquipmentSlot constant, which ids
        // built from slot.name avoid.
        val parts = id.split(":")
        return when (parts.first()) {
            "slot" -> parts.getOrNull(1)
                ?.let { EncyclopediaAction.SlotToggled(EquipmentSlot.valueOf(it), selected = false) }
            "type" -> {
                val slot = parts.getOrNull(1)
                val kind = parts.getOrNull(2)
                if (slot != null && kind != null) {
                    EncyclopediaAction.SlotTypeToggled(EquipmentSlot.valueOf(slot), kind)
                } else {
                    null
                }
            }
            "stat" -> parts.getOrNull(1)?.toIntOrNull()
                ?.let { EncyclopediaAction.ThresholdCleared(it) }
            "mj" -> EncyclopediaAction.GameMasterVisibilityChanged(GameMasterVisibility.HIDDEN)
            "rtypes" -> EncyclopediaAction.ResourceTypesAllSelected
            "atypes" -> EncyclopediaAction.AppearanceTypesAllSelected
            else -> null
        }
    }

    /** The characteristics offered by the filter: those carried by the family's items. */
    fun toCharacteristicOptions(
        characteristics: List<Characteristic>,
        itemCounts: Map<Int, Int>,
        icons: Map<String, ByteArray>,
    ): List<CharacteristicOption> = characteristics
        .mapNotNull { characteristic ->
            val count = itemCounts[characteristic.id] ?: return@mapNotNull null
            // Characteristics absent from itemCounts are dropped. Options sort by GROUP_ORDER,
            // then by name.
            CharacteristicOption(
                id = characteristic.id,
                name = characteristic.name,
                group = groupName(characteristic.categoryId),
                itemCount = count,
                iconBytes = characteristic.asset?.let { icons[it] },
            )
        }
        .sortedWith(compareBy({ GROUP_ORDER.indexOf(it.group) }, { it.name }))

    /**
     * Every name returned here appears in GROUP_ORDER, so the sort's indexOf never yields -1.
     */
    private fun groupName(categoryId: Int): String = when (categoryId) {
        2 -> "Primaires"
        3 -> "Secondaires"
        4 -> "Dommages"
        5 -> "Résistances"
        else -> "Général"
    }

    /** Display order of the characteristic groups. */
    private val GROUP_ORDER = listOf("Primaires", "Dommages", "Résistances", "Secondaires", "Général")

    /** The list rows: the set name resolved from `setId`, the icons by icon id. */
    fun toListEntries(
        items: List<EquipmentItem>,
        icons: Map<Int, ByteArray>,
        setNames: Map<Int, String>,
    ): List<EquipmentListEntry> = items.map { item ->
        EquipmentListEntry(
            id = item.id,
            name = item.name,
            typeName = item.typeName,
            setName = item.setId?.let { setNames[it] },
            level = item.level,
            iconBytes = icons[item.iconId],
            restrictionLabel = restrictionLabel(item.isGameMasterOnly),
        )
    }

    /** Rows for the resources mode: no set, no restriction. */
    fun toResourceEntries(
        resources: List<ResourceItem>,
        icons: Map<Int, ByteArray>,
    ): List<EquipmentListEntry> = resources.map { resource ->
        EquipmentListEntry(
            id = resource.id,
            name = resource.name,
            typeName = resource.typeName,
            setName = null,
            level = resource.level,
            iconBytes = icons[resource.iconId],
            restrictionLabel = null,
        )
    }

    /** Rows for the cosmetics mode: same light row as resources. */
    fun toAppearanceEntries(
        appearance: List<AppearanceItem>,
        icons: Map<Int, ByteArray>,
    ): List<EquipmentListEntry> = appearance.map { item ->
        EquipmentListEntry(
            id = item.id,
            name = item.name,
            typeName = item.typeName,
            setName = null,
            level = item.level,
            iconBytes = icons[item.iconId],
            restrictionLabel = null,
        )
    }

    /**
     * The cosmetic datasheet: name, type, level, icon, price block and
     * description, and nothing else.
     */
    fun toAppearanceDetailModel(
        appearance: AppearanceItem,
        itemIcons: Map<Int, ByteArray>,
        interfaceIcons: Map<String, ByteArray>,
        price: PriceBlockModel?,
    ) = EquipmentDetailModel(
        name = appearance.name,
        typeName = appearance.typeName,
        slotName = null,
        level = appearance.level,
        weight = null,
        setName = null,
        levelIcon = interfaceIcons["starFilled"],
        weightIcon = null,
        setIcon = null,
        restrictionLabel = null,
        description = appearance.description,
        iconBytes = itemIcons[appearance.iconId],
        damageLines = emptyList(),
        stats = emptyList(),
        conditions = emptyList(),
        setLadder = null,
        weaponSummary = null,
        price = price,
    )

    /** The resource datasheet: the shared panel layout filled with an honest minimum. */
    fun toResourceDetailModel(
        resource: ResourceItem,
        itemIcons: Map<Int, ByteArray>,
        interfaceIcons: Map<String, ByteArray>,
        price: PriceBlockModel?,
    ) = EquipmentDetailModel(
        name = resource.name,
        typeName = resource.typeName,
        slotName = null,
        level = resource.level,
        weight = null,
        setName = null,
        levelIcon = interfaceIcons["starFilled"],
        weightIcon = null,
        setIcon = null,
        restrictionLabel = null,
        description = resource.description,
        iconBytes = itemIcons[resource.iconId],
        damageLines = emptyList(),
        stats = emptyList(),
        conditions = emptyList(),
        setLadder = null,
        weaponSummary = null,
        price = price,
    )

    /** The equipment datasheet. */
    fun toDetailModel(
        detail: EquipmentDetail,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        itemIcons: Map<Int, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        interfaceIcons: Map<String, ByteArray>,
        price: PriceBlockModel? = null,
    ): EquipmentDetailModel {
        // The icon-reference table is built once here and shared by the damage and effect lines.
        val characteristicById = characteristics.associateBy { it.id }
        val iconAssets = iconAssetsByReference(templates, characteristicById)
        val item = detail.item
        val weapon = item.weapon
        // A non-weapon has no damage lines. Lines for which describe returns null are dropped from
        // both lists.
        val damageStats = weapon?.damageLines.orEmpty()
            .mapNotNull { describe(it, characteristicById, characteristicIcons, elementIcons, templates, iconAssets, isAttackLine = true) }
        val effectStats = item.effects.mapNotNull {
            describe(it, characteristicById, characteristicIcons, elementIcons, templates, iconAssets)
        }
        return EquipmentDetailModel(
            name = item.name,
            typeName = item.typeName,
            slotName = slotName(item.slot),
            level = item.level,
            weight = item.weight,
            setName = detail.set?.name,
            levelIcon = interfaceIcons["starFilled"],
            weightIcon = interfaceIcons["weight"],
            setIcon = interfaceIcons["panoplie"],
            restrictionLabel = restrictionLabel(item.isGameMasterOnly),
            description = item.description,
            iconBytes = itemIcons[item.iconId],
            damageLines = damageStats,
            stats = effectStats,
            conditions = conditionLines(item.condition, characteristicById),
            setLadder = detail.set?.let {
                toSetLadder(it, characteristicById, characteristicIcons, elementIcons, templates, itemIcons)
            },
            weaponSummary = weapon?.let {
                // Example: cost 4, range 1-1, critical 5 with bonus 10, two-handed gives "4 PA ·
                // portée 1-1 · critique 5 % (+10) · deux mains". The critical bonus appears only
                // when the probability is above zero.
                buildString {
                    append("${it.actionPointCost} PA")
                    append(" · portée ${it.minimumRange}-${it.maximumRange}")
                    if (it.criticalHitProbability > 0) {
                        append(" · critique ${it.criticalHitProbability} %")
                        if (it.criticalHitBonus > 0) append(" (+${it.criticalHitBonus})")
                    }
                    if (it.isTwoHanded) append(" · deux mains")
                }
            },
            price = price,
        )
    }

    /**
     * The price block of one datasheet, from the lookup. Equipment shows its
     * offers (or a starting price when none is listed), the other families
     * their lot lines. Each missing piece is explained by the block's note.
     */
    fun toPriceBlock(
        lookup: ItemPriceLookup,
        nowEpochMilli: Long,
        isEquipment: Boolean,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        baseEffects: List<ItemEffect>,
    ): PriceBlockModel {
        // Caractéristiques et maxima du patron, pour repérer dans les annonces
        // les lignes exotiques et la part ajoutée par la forge.
        val baseCharacteristicIds = baseEffects.mapTo(mutableSetOf()) { it.characteristicId }
        // Effects with no maximum are left out. When two effects share a characteristic, the later
        // maximum wins.
        val baseMaxByCharacteristic = baseEffects.mapNotNull { effect ->
            effect.maximum?.let { effect.characteristicId to it }
        }.toMap()
        fun offers(price: ItemPrice) = if (isEquipment)
            offersOf(price, characteristics, characteristicIcons, templates, baseCharacteristicIds, baseMaxByCharacteristic)
        else emptyList()
        /** Lot lines for the other families; for equipment, a starting price only when no offer is listed. */
        fun listingLines(price: ItemPrice, offers: List<PriceOfferModel>) = when {
            !isEquipment -> lotLines(price)
            offers.isNotEmpty() -> emptyList()
            else -> price.listing?.unit?.let {
                listOf(
                    PriceLineModel(
                        label = "À partir de",
                        value = NumberText.kamas(it),
                        hint = lotsHint(price),
                    ),
                )
            } ?: emptyList()
        }
        return when (lookup) {
            is ItemPriceLookup.NoServer -> emptyBlock(
                serverName = null,
                note = "Choisis ton serveur dans les réglages",
            )
            is ItemPriceLookup.Off -> {
                val price = lookup.price
                // With reception off, a stored price is still shown with its observation time; the
                // notice warns it may be stale.
                if (price == null) emptyBlock(
                    serverName = lookup.server.label,
                    note = "Active la réception des prix dans les réglages",
                ) else {
                    val offerModels = offers(price)
                    val lines = listingLines(price, offerModels)
                    PriceBlockModel(
                        serverName = lookup.server.label,
                        average = averageLine(price, nowEpochMilli),
                        lots = lines,
                        lotsDetail = if (lines.isEmpty()) null else lotsDetail(price, nowEpochMilli),
                        lotsHint = if (lines.isEmpty()) null else lotsHint(price),
                        note = "Réception des prix désactivée : active-la dans les réglages pour tenir ce relevé à jour",
                        offers = offerModels,
                        offersLabel = if (offerModels.isNotEmpty()) offerCountLabel(offerModels.size) else null,
                    )
                }
            }
            is ItemPriceLookup.Missing -> emptyBlock(
                serverName = lookup.server.label,
                note = "Aucun relevé sur ${lookup.server.label} pour cet objet",
            )
            is ItemPriceLookup.Found -> {
                val price = lookup.price
                val offerModels = offers(price)
                val lines = listingLines(price, offerModels)
                PriceBlockModel(
                    serverName = lookup.server.label,
                    average = averageLine(price, nowEpochMilli),
                    lots = lines,
                    lotsDetail = if (lines.isEmpty()) null else lotsDetail(price, nowEpochMilli),
                    lotsHint = if (lines.isEmpty()) null else lotsHint(price),
                    // Says why no offer or listing price is shown
                    note = when {
                        // Equipment explains missing offers; the other families explain a missing
                        // listing. Otherwise no notice.
                        isEquipment && offerModels.isEmpty() -> "Clique l'objet dans l'HDV pour voir les annonces"
                        !isEquipment && price.listing == null -> "Aucun prix d'annonce : personne n'a encore cliqué cet objet dans l'hôtel des ventes"
                        else -> null
                    },
                    offers = offerModels,
                    offersLabel = if (offerModels.isNotEmpty()) offerCountLabel(offerModels.size) else null,
                )
            }
        }
    }

    /** A block carrying no price, explained by its note alone. */
    private fun emptyBlock(serverName: String?, note: String) = PriceBlockModel(
        serverName = serverName,
        average = null,
        lots = emptyList(),
        lotsDetail = null,
        lotsHint = null,
        note = note,
    )

    /** The average price line, with when it was observed. */
    private fun averageLine(
        price: ItemPrice,
        nowEpochMilli: Long,
    ): PriceLineModel? {
        // No average observed means no average line at all; the block still builds.
        val observed = price.average ?: return null
        return PriceLineModel(
            label = "Prix moyen",
            value = NumberText.kamas(observed.kamas),
            detail = DateText.relative(observed.observedAtEpochMilli, nowEpochMilli),
            hint = "Relevé le ${DateText.dateTime(observed.observedAtEpochMilli)}",
        )
    }

    /** One line per lot size, for the non-equipment families. */
    private fun lotLines(price: ItemPrice): List<PriceLineModel> {
        val listing = price.listing ?: return emptyList()
        val hint = "Relevé le ${DateText.dateTime(listing.observedAtEpochMilli)}"
        // zip stops at the shorter of LOT_SIZES and the listed lots. A lot price of zero or less
        // shows "-".
        return ListingPrice.LOT_SIZES.zip(listing.lots).map { (size, kamas) ->
            PriceLineModel(
                label = "Lot de ${NumberText.grouped(size.toLong())}",
                value = if (kamas > 0) NumberText.kamas(kamas) else "-",
                hint = hint,
            )
        }
    }

    private fun lotsDetail(price: ItemPrice, nowEpochMilli: Long): String? =
        price.listing?.let { DateText.relative(it.observedAtEpochMilli, nowEpochMilli) }

    private fun lotsHint(price: ItemPrice): String? =
        price.listing?.let { "Relevé le ${DateText.dateTime(it.observedAtEpochMilli)}" }

    /**
     * Maps one offer to its row model, with the same stat lines as the
     * offers list; the pattern's characteristics and best values come from
     * the base effects.
     */
    fun toOfferModel(
        offer: Offer,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        baseEffects: List<ItemEffect>,
    ): PriceOfferModel {
        // Unlike toPriceBlock, a base effect with no positive characteristic id is resolved
        // through its template, or -1 when that fails. The value kept is bestValue, and a later
        // effect on the same id overwrites an earlier one. The key set doubles as the pattern's
        // characteristic ids. A -1 key never matches a resolved stat, because statLine needs an id
        // of 1 or more.
        val baseMaxByCharacteristic = baseEffects.associate { effect ->
            val id = effect.characteristicId.takeIf { it > 0 }
                ?: templates[effect.effectId]?.characteristicId
                ?: -1
            id to effect.bestValue
        }
        return PriceOfferModel(
            price = NumberText.kamas(offer.unitPrice),
            stats = offer.stats.map {
                statLine(it, characteristics, characteristicIcons, templates, baseMaxByCharacteristic.keys, baseMaxByCharacteristic)
            },
        )
    }

    /** The equipment offers, cheapest first, each with its price and stat lines. */
    private fun offersOf(
        price: ItemPrice,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        baseCharacteristicIds: Set<Int>,
        baseMaxByCharacteristic: Map<Int, Int>,
    ): List<PriceOfferModel> {
        // Cheapest first. sortedBy is stable, so offers at the same price keep their listing
        // order.
        val sorted = (price.listing?.offers ?: emptyList()).sortedBy { it.unitPrice }
        return sorted.map { offer ->
            PriceOfferModel(
                price = NumberText.kamas(offer.unitPrice),
                stats = offer.stats.map {
                    statLine(it, characteristics, characteristicIcons, templates, baseCharacteristicIds, baseMaxByCharacteristic)
                },
            )
        }
    }

    /** One offer stat line. */
    private fun statLine(
        stat: StatValue,
        characteristics: List<Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        baseCharacteristicIds: Set<Int>,
        baseMaxByCharacteristic: Map<Int, Int>,
    ): DetailStat {
        val template = templates[stat.effectId]
        // The offer names an EFFECT id, not a characteristic: the catalog
        // template resolves it. A stat with no catalog characteristic falls
        // back to its effect id with no icon.
        val characteristicId = template?.characteristicId ?: -1
        // Only ids of 1 and up count as resolved here, so id 0 and the -1 fallback both show
        // "Effet N" with no icon and never count as exotic.
        val known = characteristicId >= 1
        val label = if (known) characteristicName(characteristicId, characteristics)
        else "Effet ${stat.effectId}"
        val characteristic = if (known)
            characteristics.firstOrNull { it.id == characteristicId }
        else null
        // A removal template reads negative.
        val value = if ((template?.isRemoval == true)) {
            -abs(stat.value.toLong())
        } else {
            stat.value.toLong()
        }
        val isExotic = known && characteristicId !in baseCharacteristicIds
        // On a characteristic the pattern carries, the part above the
        // pattern's maximum is what the forge added.
        val baseValue = baseMaxByCharacteristic[characteristicId]
        // The forge part is shown only for a resolved, non-exotic characteristic whose pattern has
        // a maximum. With a pattern maximum of 40 and an offer value of 45 the bonus reads "+5". A
        // removal value is negative, so it never exceeds a positive maximum.
        val forgeBonus = if (
            baseValue != null && known &&
            !isExotic && value > baseValue
        ) "+${value - baseValue}" else null
        return DetailStat(
            value = "$value",
            label = label,
            iconBytes = characteristic?.asset?.takeIf { it.isNotEmpty() }
                ?.let { characteristicIcons[it] },
            isPenalty = value < 0,
            isExotic = isExotic,
            forgedValue = forgeBonus,
        )
    }

    /** "N en vente". */
    private fun offerCountLabel(count: Int): String =
        "$count en vente"

    /**
     * One stat line: the effect template behind the effect id, rendered with
     * this item's values. When an effect carries no template, the
     * characteristic or element name stands.
     */
    fun describe(
        effect: ItemEffect,
        characteristics: Map<Int, Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        iconAssets: Map<Int, String>,
        isAttackLine: Boolean = false,
    ): DetailStat? {
        val template = templates[effect.effectId]
        val (fallbackLabel, icon) = identify(
            effect, characteristics, characteristicIcons, elementIcons, templates, iconAssets,
        )
        // A line reads as a malus when the effect is a penalty or its template removes; either
        // suffices.
        val isMalus = effect.isPenalty || template?.isRemoval == true
        // Stealing is flagged only on weapon attack lines, never on plain effects.
        val stealsTarget = isAttackLine && effect.stealsPoints
        val rendered = EffectTemplateRenderer.render(effect, template)
        // Un rendu qui garde un paramètre brut (« #3 ») n'affiche rien.
        if (rendered != null && '#' in rendered) return null

        val value = effectValue(effect)
        // A rendered template reads as "VALUE + noun": the value already lives
        // on the left column, so the words keep only the noun.
        val noun = rendered?.removePrefix(value)?.takeIf { it != rendered }?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            // Value on the left column, stripped words on the right.
            noun != null -> DetailStat(
                value = value, label = noun, iconBytes = icon,
                isPenalty = isMalus, showsRemoval = stealsTarget,
            )
            // The rendering does not start with the value: the words carry it whole.
            rendered != null -> DetailStat(
                value = "", label = rendered, iconBytes = icon,
                isPenalty = isMalus, showsRemoval = stealsTarget,
            )
            // No catalog template: the name from the reference map.
            else -> DetailStat(
                value = value, label = fallbackLabel, iconBytes = icon,
                isPenalty = isMalus, showsRemoval = stealsTarget,
            )
        }
    }

    /** The set datasheet: one bonus line per stat over the sorted piece counts. */
    private fun toSetLadder(
        set: EquipmentSet,
        characteristics: Map<Int, Characteristic>,
        characteristicIcons: Map<String, ByteArray>,
        elementIcons: Map<Element, ByteArray>,
        templates: Map<Int, EffectTemplate>,
        itemIcons: Map<Int, ByteArray>,
    ): SetLadder {
        // Recomputed from the characteristics map passed in, so the ladder does not depend on the
        // detail's own table.
        val iconAssets = iconAssetsByReference(templates, characteristics)
        // Piece counts ascend, which sets the column order of the ladder.
        val pieceCounts = set.bonuses.keys.sorted()
        // Every distinct (characteristic, effect) pair is one line, in the
        // order it first appears, with its value for each piece count.
        val keys = mutableListOf<Pair<Int, Int>>()
        val labels = mutableMapOf<Pair<Int, Int>, String>()
        val icons = mutableMapOf<Pair<Int, Int>, ByteArray?>()
        val cells = mutableMapOf<Pair<Int, Int>, MutableMap<Int, String>>()
        pieceCounts.forEach { count ->
            set.bonusFor(count).forEach { effect ->
                // A fixed zero carries no value to show
                if (effect.isFixed && effect.minimum == 0) return@forEach
                val line = describe(
                    effect, characteristics, characteristicIcons, elementIcons, templates, iconAssets,
                ) ?: return@forEach
                // One line per (characteristic, effect) pair. Label and icon come from the first
                // piece count where the pair appears; later counts only fill in their value.
                val key = effect.characteristicId to effect.effectId
                if (key !in cells) {
                    keys += key
                    labels[key] = line.label
                    icons[key] = line.iconBytes
                    cells[key] = mutableMapOf()
                }
                // If one piece count lists the same pair twice, the later value overwrites the
                // earlier.
                cells.getValue(key)[count] = effectValue(effect)
            }
        }
        return SetLadder(
            name = set.name,
            pieceCounts = pieceCounts,
            rows = keys.map { key ->
                SetBonusRow(label = labels.getValue(key), iconBytes = icons[key], valuesByPieceCount = cells.getValue(key))
            },
            memberIcons = set.memberIconIds.map { itemIcons[it] },
        )
    }

    /**
     * The datasheet's wearing condition as lines, all levels flat: a group's
     * branches join on one line behind an "ou"; every leaf is a requirement
     * to hold.
     */
    fun conditionLines(
        condition: EquipCondition?,
        characteristics: Map<Int, Characteristic>,
    ): List<String> = condition?.let { describeCondition(it, characteristics) } ?: emptyList()

    /**
     * An All flattens its children into separate lines. An Any becomes a single line whose
     * multi-line children are bracketed with " et ": Any(A, All(B, C)) reads "A ou (B et C)". Each
     * Any child must yield at least one line, since first() throws NoSuchElementException on an
     * empty list.
     */
    private fun describeCondition(
        condition: EquipCondition,
        characteristics: Map<Int, Characteristic>,
    ): List<String> = when (condition) {
        is EquipCondition.All -> condition.children.flatMap { describeCondition(it, characteristics) }
        is EquipCondition.Any -> listOf(
            condition.children.joinToString(" ou ") { child ->
                describeCondition(child, characteristics).let { lines ->
                    if (lines.size > 1) "(${lines.joinToString(" et ")})" else lines.first()
                }
            },
        )
        is EquipCondition.Requirement -> listOf(
            describeOperand(condition.operand, characteristics),
        )
    }

    private fun describeOperand(
        operand: ConditionOperand,
        characteristics: Map<Int, Characteristic>,
    ): String = when (operand) {
        is ConditionOperand.OnCharacteristic -> {
            // Uses the raw reference name, not characteristicName, so no qualifier or fallback
            // name applies. An unknown id reads "Caractéristique N".
            val name = characteristics[operand.characteristicId]?.name
                ?: "Caractéristique ${operand.characteristicId}"
            "$name ${signOf(operand.comparison)} ${operand.value}"
        }
        is ConditionOperand.Opaque -> opaqueLine(operand)
    }

    /**
     * A wearing condition not read as a characteristic, worded from its code;
     * an unknown code keeps its raw form.
     */
    fun opaqueLine(operand: ConditionOperand.Opaque): String {
        // Branches are tried in order and the first match wins. Codes compare case-sensitively, so
        // "Pk" and "PK", "Ps" and "PS", "Pn" and "PN" are distinct. Anything unmatched keeps the
        // form "code sign value".
        val value = operand.rawValue
        val number = value.toIntOrNull()
        val equal = operand.comparison == ConditionComparison.EQUAL
        val jobParts = value.split(',')
        return when {
            operand.code == "Pk" ->
                "Bonus de panoplies ${signOf(operand.comparison)} $value"
            operand.code == "PK" -> "Kamas ${signOf(operand.comparison)} $value"
            operand.code == "PL" -> "Niveau ${signOf(operand.comparison)} $value"
            operand.code == "BI" && equal && value == "1" ->
                "Objet non équipable"
            // The membership test guards getValue below, so an unknown class number falls through
            // to the raw form instead of throwing.
            operand.code == "PG" && equal && number != null &&
                number in CharacterClass.byId -> {
                val cls = CharacterClass.byId.getValue(number)
                "Être un ${cls.label}"
            }
            operand.code == "PO" &&
                operand.comparison == ConditionComparison.NOT_EQUAL ->
                "Ne pas posséder l'objet n°$value"
            operand.code == "OS" && equal ->
                "Seulement des objets de la panoplie n°$value"
            operand.code == "Qa" && equal -> "Quête n°$value en cours"
            operand.code == "Qf" && equal -> "Quête n°$value achevée"
            operand.code == "Qo" && equal ->
                "Objectif de quête n°$value achevé"
            // Expects the value "job,level" with exactly one comma; any other shape falls through
            // to the raw form.
            operand.code == "PJ" &&
                operand.comparison == ConditionComparison.GREATER_THAN &&
                jobParts.size == 2 ->
                "Métier n°${jobParts[0]} de niveau > ${jobParts[1]}"
            operand.code == "Ps" && equal && value == "1" ->
                "Alignement Bontarien"
            operand.code == "Ps" && equal && value == "2" ->
                "Alignement Brâkmarien"
            operand.code == "Pa" ->
                "Niveau d'alignement ${signOf(operand.comparison)} $value"
            operand.code == "PS" && equal && value == "0" ->
                "Personnage masculin"
            operand.code == "PS" && equal && value == "1" ->
                "Personnage féminin"
            operand.code == "PZ" && equal && value == "1" -> "Être abonné"
            operand.code == "PE" && equal ->
                "Connaître l'attitude n°$value"
            operand.code == "PN" &&
                operand.comparison == ConditionComparison.MATCHES ->
                "Personnage nommé $value"
            operand.code == "Pm" && equal ->
                "Être à une position précise"
            operand.code == "Pn" &&
                operand.comparison == ConditionComparison.NOT_EQUAL ->
                "Emplacement n°$value libre"
            operand.code == "Sd" ->
                "Jour du calendrier du jeu ${signOf(operand.comparison)} $value"
            operand.code == "SG" ->
                "Mois du calendrier du jeu ${signOf(operand.comparison)} $value"
            else -> "${operand.code} ${signOf(operand.comparison)} $value"
        }
    }

    /**
     * Exhaustive over ConditionComparison, so a new comparison must get a sign here before it
     * compiles.
     */
    private fun signOf(comparison: ConditionComparison): String = when (comparison) {
        ConditionComparison.GREATER_THAN -> ">"
        ConditionComparison.LESS_THAN -> "<"
        ConditionComparison.EQUAL -> "="
        ConditionComparison.NOT_EQUAL -> "≠"
        ConditionComparison.MATCHES -> "≈"
    }

}
