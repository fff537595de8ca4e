/*
 * Builds an OR-Tools CP-SAT model that picks how many copies of each retained candidate item to
 * wear, together with set-bonus rungs, item conditions, pins, an optional optimized point
 * allocation, forge lines and transcendence runes, and then turns a solved assignment back into a
 * build. Property initializers run in declaration order: copy variables, forge exemplars, set
 * rungs, then the allocation, before the init block adds slot capacities, conditions, pins, damage
 * feasibility checks, exotic limits and minimums. Characteristic totals are created on demand and
 * memoized in `totals`, and objectives and tie-breaks read those totals. After solving, callers
 * pass a `valueOf` reader to `buildOf`, `sheetOf`, `forgeWeightOf` and the other readers, which
 * only look at variables already in the model.
 */
package fr.selsalin.dostuff.data.optimize

import com.google.ortools.sat.BoolVar
import com.google.ortools.sat.CpModel
import com.google.ortools.sat.IntVar
import com.google.ortools.sat.LinearArgument
import com.google.ortools.sat.LinearExpr
import com.google.ortools.sat.LinearExprBuilder
import com.google.ortools.sat.Literal

import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildLoadout
import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.DerivedCharacteristic
import fr.selsalin.dostuff.domain.model.build.EquipmentRules
import fr.selsalin.dostuff.domain.model.build.ForgeWeights
import fr.selsalin.dostuff.domain.model.build.ForgeableTypes
import fr.selsalin.dostuff.domain.model.build.GameRules
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.optimize.AllocationMode
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.ForgeTieBreak
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeights
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution

// ---------------------------------------------------------------------------------------------
// Assemblage du modèle CP-SAT de l'optimiseur : variables de portage, paliers d'ensemble, forge,
// transcendance, puis lecture de la solution.
// ---------------------------------------------------------------------------------------------
class CpSatAssembly(
    private val request: OptimizationRequest,
    candidates: List<Candidate>,
    private val sets: Map<Int, EquipmentSet>,
    private val templates: Map<Int, EffectTemplate>,
    naturals: Map<Int, Map<Int, Int>> = naturalsOf(candidates, templates),
    private val formulation: CpSatFormulation = CpSatFormulations.fallback,
) {
    /** Avantages naturels par objet. */
    private val naturals: Map<Int, Map<Int, Int>> = naturals

    /**
     * Every constraint goes into this one model; callers solve it and read variables back through
     * the `valueOf` callbacks that the reader methods take.
     */
    val model: CpModel = CpModel()
    /**
     * Chooses per-copy exemplars (CANDIDATE_EXEMPLARS) or per-board-position exemplars
     * (BOARD_POSITIONS); `buildExemplars`, `buildOf`, `forgesOf` and `transcendencesOf` all branch
     * on it, so they must agree.
     */
    private val forgeEncoding: ForgeEncoding = formulation.forgeEncoding

    // -----------------------------------------------------------------------------------------
    // Variables de portage : combien d'exemplaires de chaque objet.
    // -----------------------------------------------------------------------------------------

    private val pinnedCopies: Map<Int, Int> = request.pinnedItemIds.values.groupingBy { it }.eachCount()
    /**
     * Only candidates kept by the normalizer get a copy variable, so `copies[id]` is null for any
     * other id; the weapon check and the NotWearing case depend on that null.
     */
    private val searched: List<Candidate> = searchable(candidates)
    /**
     * Lookup used wherever a solver variable or pin gives back an item id and the item itself is
     * needed.
     */
    private val searchedById: Map<Int, Candidate> = searched.associateBy { it.item.id }

    /**
     * Copy count per candidate, from 0 up to `EquipmentRules.maximumCopiesOf`; for example, an
     * item allowed twice gets domain 0..2. The slot capacities added in `capacities()` limit it
     * further.
     */
    private val copies: Map<Int, IntVar> = searched.associate { c ->
        c.item.id to model.newIntVar(0, mostCopiesOf(c.item).toLong(), "x${c.item.id}")
    }

    /** Emplacement de chaque variable de portage, indexé par l'index de la variable dans le modèle. */
    private val copySlots: Map<Int, EquipmentSlot> by lazy {
        // Keyed by the raw model index because `expressionBounds` only sees variable indices
        // inside a built `LinearExpr` and uses this map to spot copy variables.
        copies.entries.associate { (id, variable) -> variable.index to searchedById.getValue(id).item.slot }
    }

    /** Caractéristiques qu'une transcendance peut améliorer dans ce problème. */
    private val transcendableStats: Set<Int> by lazy {
        // Lazy, so it is computed only when transcendence is enabled and `relevantRunes` filters
        // runes by it.
        TranscendenceRelevance.statisticsOf(request, searched)
    }

    /** Exemplaires forgeables, par candidat ou par position du tableau selon l'encodage. */
    private val exemplars: List<ForgedExemplar> = buildExemplars()
    /**
     * Created only when first needed, by a misplaced pin or a NotWearing condition on an item that
     * is not searched.
     */
    private val alwaysTrue: BoolVar by lazy {
        // The equality fixes this literal to 1, so it can stand in for "no constraint" or, set
        // equal to 0, make the model infeasible.
        model.newBoolVar("vrai").also { model.addEquality(LinearExpr.newBuilder().addTerm(it, 1).build(), 1) }
    }

    // -----------------------------------------------------------------------------------------
    // Paliers d'ensemble : exactement un palier par ensemble.
    // -----------------------------------------------------------------------------------------

    /** Indicatrice « l'objet est porté », créée à la demande. */
    private val worn: MutableMap<Int, BoolVar> = mutableMapOf()

    // `y(k)` vaut vrai si, et seulement si, exactement `k` exemplaires de l'ensemble sont portés : `AddExactlyOne`
    // combiné à la conservation `Σ k·y(k) = Σ x(pièce)`.
    private val rungs: Map<Int, List<BoolVar>> = sets.keys.sorted().associateWith { setId ->
        val taille = sets.getValue(setId).size
        // Only searched pieces of the set count, so excluded pieces never move the rung.
        val pieces = searched.filter { it.item.setId == setId }
        // One literal for each possible piece count 0..size; for example, a four-piece set gets y0
        // to y4.
        val yk = MutableList(taille + 1) { model.newBoolVar("y${setId}_$it") }
        // Exactly one rung is true, so the conservation equality below forces that rung to equal
        // the number of worn copies. This also caps the worn copies of any set at its size.
        model.addExactlyOne(yk.toTypedArray())
        val pieces_portees = LinearExpr.newBuilder()
        for (piece in pieces) pieces_portees.addTerm(copies.getValue(piece.item.id), 1)
        val k = LinearExpr.newBuilder()
        yk.forEachIndexed { rang, lit -> k.addTerm(lit, rang.toLong()) }
        // Example: two worn pieces give Σx = 2, and since Σ k·y(k) then equals the index of the
        // only true literal, y2 is the one that is true.
        model.addEquality(pieces_portees.build(), k.build())
        yk
    }

    // Un verrou par plafond de liens, partagé entre les conditions qui le demandent.
    private val linkCapGates: MutableMap<Int, Literal> = mutableMapOf()

    /** Nombre de pièces porté par chaque littéral de palier, indexé par l'index de la variable. */
    private val rungPieces: Map<Int, Int> by lazy {
        // Maps each rung literal's model index to its piece count. `expressionBounds` skips count
        // 0, so the y0 literal is bounded like an ordinary variable.
        rungs.values.flatMap { yk -> yk.mapIndexed { rang, lit -> lit.index to rang } }.toMap()
    }

    /** Points de caractéristique optimisés, ou null quand l'allocation est fixe. */
    private val allocationValues: Map<PrimaryCharacteristic, IntVar>? = buildAllocation()

    // -----------------------------------------------------------------------------------------
    // Demande sur les caractéristiques.
    // -----------------------------------------------------------------------------------------

    private val totals: MutableMap<Int, IntVar> = mutableMapOf()
    /**
     * Memo of `truncatedTenthOf` by source id, so each derived tenth is encoded only once.
     */
    private val truncated: MutableMap<Int, IntVar> = mutableMapOf()
    /**
     * Filled only for characteristics that have a ceiling; other ids return their total directly.
     */
    private val usable: MutableMap<Int, IntVar> = mutableMapOf()
    private val damageScores: MutableMap<DamageObjective, IntVar> = mutableMapOf()
    /**
     * Set on the first call to `forgeTieBreakOf`, so later calls return the same variable.
     */
    private var tieBreak: IntVar? = null

    /**
     * The order matters only for readability of the model: each step adds constraints, and
     * `totalOf` calls made here create and memoize the totals that `sheetOf` later reports.
     */
    init {
        capacities()
        conditions()
        pins()
        // Every damage target is checked for feasibility; a target that cannot be reached either
        // throws or makes the model infeasible.
        for (question in request.damageTargets) {
            val source = question.source
            if (source.kind == SourceKind.SPELL) {
                // A single searched item with unknown spell modifiers stops model building with an
                // exception instead of an infeasible model.
                if (searched.any { !it.item.spellModifiersKnown }) {
                    throw UnsupportedDamageObjectiveException("Actualise le catalogue : les modificateurs de sorts sont incomplets.")
                }
                // Exact only if no searched item carries a modifier for this spell whose effect id
                // is outside 280 until 294, that is 280 to 293.
                val exact = searched.all { candidate ->
                    candidate.item.spellModifiers.none { it.spellId == source.identifier && it.effectId !in 280 until 294 }
                }
                if (!exact) {
                    throw UnsupportedDamageObjectiveException("Un modificateur de ce sort n'est pas encore repr\u00e9sent\u00e9 exactement.")
                }
            }
            // Une source inaccessible au niveau ou à la classe rend le modèle infaisable.
            if (request.level >= source.minimumPlayerLevel) {
                // Reached only when the level is high enough; a source with no breed requirement
                // is accepted.
                if (source.requiredBreedId == null) continue
                // A breed requirement that matches the character's class is accepted; any other
                // case falls through to the infeasible equality.
                if (source.requiredBreedId == request.characterClass.breedId) continue
            }
            // Constant 0 equal to 1 can never hold, so a target below its minimum level or for
            // another breed makes the whole model infeasible. Example: required breed 5 with breed
            // 7 lands here.
            model.addEquality(model.newConstant(0), 1)
        }
        // Une arme visée doit être portée, et être bien une arme.
        for (source in request.damageTargets.map { it.source }.filter { it.kind == SourceKind.WEAPON }) {
            // The weapon's copy count is forced to 1; if the weapon is not searched there is no
            // variable, and the constant 0 makes the model infeasible.
            model.addEquality(copies[source.identifier] ?: model.newConstant(0), 1)
            // A WEAPON-kind source whose id is a searched item of another slot, or no searched
            // item at all, also turns the model infeasible.
            if (searchedById[source.identifier]?.item?.slot != EquipmentSlot.WEAPON) {
                model.addEquality(model.newConstant(0), 1)
            }
        }
        // Assez de points d'action pour lancer chaque attaque visée.
        for (question in request.damageTargets) {
            // Total of characteristic 1 plus the summed spell modifiers for effect 285 must reach
            // the attack's cost; for a non-spell source the modifier part is the constant 0.
            model.addGreaterOrEqual(
                LinearExpr.newBuilder().add(totalOf(1)).add(spellModifierOf(question.source, 285)),
                question.source.actionPointCost.toLong(),
            )
        }
        // Runs after `exemplars` exist, since it only looks at their forged lines.
        characterExotics()
        // Minimums apply to the raw total plus any substitution totals, not to the ceiling-capped
        // usable value.
        for ((characteristicId, minimum) in request.minimums) {
            model.addGreaterOrEqual(demandOf(characteristicId, totalOf(characteristicId)), minimum.toLong())
        }
    }

    /**
     * Number of candidates that got copy variables after normalization.
     */
    val candidateCount: Int
        get() = searched.size

    /**
     * Exposes the copy variables themselves, so callers read or hint the same variables the model
     * constrains.
     */
    val selectionVariables: Map<Int, IntVar>
        get() = copies

    // -----------------------------------------------------------------------------------------
    // Contraintes de structure.
    // -----------------------------------------------------------------------------------------

    private fun capacities() {
        // Per slot, the worn copies of all its items together cannot exceed its capacity; for
        // example, a slot with capacity 2 allows two copies of one item or one each of two items.
        for ((slot, members) in searched.groupBy { it.item.slot }) {
            val expr = LinearExpr.newBuilder()
            for (member in members) expr.addTerm(copies.getValue(member.item.id), 1)
            model.addLessOrEqual(expr.build(), slot.capacity.toLong())
        }
        // Items flagged as prysmaradite share one global limit of one copy, across all slots.
        val prysmaradites = searched.filter { EquipmentRules.isPrysmaradite(it.item) }
        if (prysmaradites.isNotEmpty()) {
            val expr = LinearExpr.newBuilder()
            for (prysmaradite in prysmaradites) expr.addTerm(copies.getValue(prysmaradite.item.id), 1)
            model.addLessOrEqual(expr.build(), 1)
        }
    }

    /**
     * Only the direction "worn implies the condition" is encoded; the condition literal can be
     * true without the item being worn.
     */
    private fun conditions() {
        for (piece in searched) {
            val condition = piece.condition ?: continue
            // `literalOf` builds a fresh gate for each piece, except that link-cap gates are
            // shared by maximum.
            model.addImplication(wornOf(piece.item.id), literalOf(condition))
        }
    }

    /** Vrai exactement quand au moins un exemplaire de l'objet est porté. */
    private fun wornOf(itemId: Int): BoolVar = worn.getOrPut(itemId) {
        // Fully reified: the literal is true exactly when x ≥ 1, so it can be used both ways.
        // Memoized per item in `worn`.
        val portre = model.newBoolVar("w$itemId")
        model.addGreaterOrEqual(copies.getValue(itemId), 1).onlyEnforceIf(portre)
        model.addEquality(copies.getValue(itemId), 0).onlyEnforceIf(portre.not())
        portre
    }

    /** Le modèle n'abrite que les candidats retenus par le normaliseur. */
    private fun searchable(all: List<Candidate>): List<Candidate> =
        CpSatProblemNormalizer.searchableCandidatesOf(request, all)

    /** Impose chaque épingle ; une épingle mal placée rend le modèle infaisable. */
    private fun pins() {
        // With no pins, nothing is constrained here.
        if (request.pinnedItemIds.isEmpty()) return
        // A pin is misplaced when its index lies outside 0 until the slot capacity, the item is
        // not searched, or the item's slot differs from the pinned slot.
        val someMisplaced = request.pinnedItemIds.any { (poste, id) ->
            val emplacementOk = poste.index in 0 until poste.slot.capacity
            val objetEtEmplacementOk = emplacementOk && searched.firstOrNull { it.item.id == id }?.item?.slot == poste.slot
            !objetEtEmplacementOk
        }

        if (someMisplaced) {
            // Together with `alwaysTrue` being fixed to 1, this equality cannot hold, so one
            // misplaced pin makes the model infeasible and the other pins are not processed.
            model.addEquality(LinearExpr.newBuilder().addTerm(alwaysTrue, 1).build(), 0)
            return
        }
        // Each item needs at least as many copies as pins; for example, the same item pinned at
        // indices 0 and 1 of a two-position slot needs x ≥ 2.
        for ((id, attendu) in pinnedCopies) {
            val x = copies.getValue(id)
            model.addGreaterOrEqual(x, attendu.toLong())
            // Un objet exclu mais épinglé reste limité au nombre d'épingles.
            if (id in request.excludedItemIds) model.addLessOrEqual(x, attendu.toLong())
        }
    }

    /**
     * Each branch returns a gate literal that, when true, enforces its condition; nothing forces
     * the gate to be true, and the caller's implication is what turns it on.
     */
    private fun literalOf(condition: CompiledCondition): Literal = when (condition) {
        is CompiledCondition.All -> model.newBoolVar("").also { équipe ->
            for (enfant in condition.children) model.addImplication(équipe, literalOf(enfant))
        }
        is CompiledCondition.Any -> model.newBoolVar("").also { équipe ->
            model.addBoolOr(condition.children.map(::literalOf).toTypedArray()).onlyEnforceIf(équipe)
        }
        is CompiledCondition.Stat -> model.newBoolVar("").also { équipe ->
            val cumul = totalOf(condition.characteristicId)
            // Strict comparisons become non-strict by shifting the integer by one; for example,
            // LESS_THAN 100 becomes total ≤ 99.
            val valeur = condition.value.toLong()
            when (condition.comparison) {
                ConditionComparison.LESS_THAN -> model.addLessOrEqual(cumul, valeur - 1).onlyEnforceIf(équipe)
                ConditionComparison.GREATER_THAN -> model.addGreaterOrEqual(cumul, valeur + 1).onlyEnforceIf(équipe)
                ConditionComparison.EQUAL -> model.addEquality(cumul, valeur).onlyEnforceIf(équipe)
                // Not-equal needs a disjunction: two helper literals each enforce one side, and
                // the gate requires at least one. Example value 5: total ≤ 4 or total ≥ 6.
                ConditionComparison.NOT_EQUAL -> {
                    val inférieur = model.newBoolVar("")
                    val supérieur = model.newBoolVar("")
                    model.addLessOrEqual(cumul, valeur - 1).onlyEnforceIf(inférieur)
                    model.addGreaterOrEqual(cumul, valeur + 1).onlyEnforceIf(supérieur)
                    model.addBoolOr(arrayOf<Literal>(inférieur, supérieur)).onlyEnforceIf(équipe)
                }
                // MATCHES adds no constraint to its gate.
                ConditionComparison.MATCHES -> Unit
            }
        }
        is CompiledCondition.SetLinkCap -> linkCapGates.getOrPut(condition.maximumLinks) {
            // Links are summed over every set: a rung with k pieces adds k − 1, so rungs 0 and 1
            // add nothing. Example: three pieces of one set and two of another give 2 + 1 = 3
            // links.
            model.newBoolVar("pk${condition.maximumLinks}").also { verrou ->
                val liens = LinearExpr.newBuilder()
                for ((_, yk) in rungs) for (k in yk.indices) if (k > 1) liens.addTerm(yk[k], (k - 1).toLong())
                // Gates are memoized by `maximumLinks`, so all conditions with the same cap share
                // one literal and one constraint.
                model.addLessOrEqual(liens.build(), condition.maximumLinks.toLong()).onlyEnforceIf(verrou)
            }
        }
        // Le verrou impose que l'objet ne soit pas porté ; toujours vrai si l'objet n'est pas cherché.
        is CompiledCondition.NotWearing ->
            copies[condition.itemId]?.let { exclu -> model.newBoolVar("").also { model.addEquality(exclu, 0).onlyEnforceIf(it) } }
                ?: alwaysTrue
        // Le verrou interdit toute pièce hors de l'ensemble.
        is CompiledCondition.OnlySet -> model.newBoolVar("").also { exclusif ->
            val pieces_etrangeres = LinearExpr.newBuilder()
            // Every searched item outside the set is counted, whatever its slot, so the gate
            // forbids wearing anything but pieces of that set.
            for (piece in searched.filter { it.item.setId != condition.setId }) pieces_etrangeres.addTerm(copies.getValue(piece.item.id), 1)
            model.addLessOrEqual(pieces_etrangeres.build(), 0).onlyEnforceIf(exclusif)
        }
    }

    // -----------------------------------------------------------------------------------------
    // Totaux de caractéristiques.
    // -----------------------------------------------------------------------------------------

    /** Part de l'équipement : naturels, forges, transcendances et bonus d'ensemble. */
    private fun equipmentExpr(characteristicId: Int): LinearExprBuilder {
        // Builds the equipment part of a total as a linear expression over copy, forge, rune and
        // rung variables; `base` then adds to the same builder before `totalOf` materializes it.
        val borne_etendue = LinearExpr.newBuilder()
        for (candidate in searched) {
            // `getValue` requires every searched id to be in `naturals`; the default `naturalsOf`
            // covers all candidates, so this only matters when the map is passed in.
            val des = naturals.getValue(candidate.item.id)[characteristicId] ?: continue
            // Each copy adds its natural value again, so two copies of an item with 12 add 24.
            borne_etendue.addTerm(copies.getValue(candidate.item.id), des.toLong())
        }
        // Forge lines add one point per unit of their over variable, and each placed rune adds its
        // whole grant when its boolean is 1.
        for (ressortant in exemplars) {
            ressortant.overs[characteristicId]?.let { borne_etendue.addTerm(it, 1) }
            for ((rune, exacte) in ressortant.transcendences) {
                if (rune.characteristicId == characteristicId) borne_etendue.addTerm(exacte, rune.grant.toLong())
            }
        }
        // Un seul palier par ensemble est actif : il apporte le bonus de son nombre de pièces.
        for ((setId, ensemble) in sets) {
            // `système` has size + 1 rungs, so a bonus keyed at a piece count above the set size
            // has no literal and is skipped.
            val système = rungs.getValue(setId)
            for ((nb_pcs, bonus) in ensemble.bonuses) {
                if (nb_pcs >= système.size) continue
                // Sums `bestValue` of every bonus effect that maps to this characteristic; for
                // example, a bonus of 40 at three pieces adds the term 40·y(3).
                val intensité = bonus.sumOf { effet ->
                    if (ItemNaturals.characteristicOf(effet, templates) == characteristicId) effet.bestValue else 0
                }
                if (intensité != 0) borne_etendue.addTerm(système[nb_pcs], intensité.toLong())
            }
        }

        return borne_etendue
    }

    /** Valeur de base d'une caractéristique, hors équipement. */
    private fun base(characteristicId: Int, borne_etendue: LinearExprBuilder) {
        // Primary characteristics take scrolls plus allocated points and return at once, so the
        // derived-characteristic loop below never runs for them.
        val principal = PrimaryCharacteristic.byId[characteristicId]
        if (principal != null) {
            // Parchemins, puis points alloués (optimisés ou fixes).
            borne_etendue.add(scrollOf(principal).toLong())
            val allocation = allocationValues?.get(principal)
            // Uses the optimized allocation variable when the mode is OPTIMIZED, or else the fixed
            // request value clamped at zero.
            if (allocation != null) borne_etendue.addTerm(allocation, 1) else borne_etendue.add(fixedAllocationOf(principal).toLong())
            return
        }
        // Non-primary ids get fixed per-id base terms. Nested `totalOf` calls here must never lead
        // back to the id being built, because its memo entry is stored only after this block
        // returns.
        when (characteristicId) {
            0 -> {
                // Base for id 0 depends on level and also counts the whole vitality total,
                // equipment included.
                borne_etendue.add(GameRules.lifeFromLevel(request.level).toLong())
                borne_etendue.addTerm(totalOf(PrimaryCharacteristic.VITALITY.characteristicId), 1)
            }
            1 -> borne_etendue.add(GameRules.actionPointsAt(request.level).toLong())
            23 -> borne_etendue.add(3)
            26 -> borne_etendue.add(1)
            40 -> {
                // Id 40 starts at 1000 and adds five units for each point of total strength; for
                // example, 60 strength gives 1300.
                borne_etendue.add(1_000)
                borne_etendue.addTerm(totalOf(PrimaryCharacteristic.STRENGTH.characteristicId), 5)
            }
            48 -> borne_etendue.add(100)
            // L'initiative additionne ses caractéristiques sources.
            44 -> CharacteristicIds.initiativeSources.forEach { borne_etendue.addTerm(totalOf(it.characteristicId), 1) }
            else -> if (characteristicId in CharacteristicIds.elementalDamage) {
                // Every id in `elementalDamage` also adds the whole total of characteristic 16.
                borne_etendue.addTerm(totalOf(16), 1)
            }
        }
        // Les dérivées se versent en plus, pas à la place.
        for (derivée in DerivedCharacteristic.entries) {
            // A characteristic can receive several derived sources; each one adds a truncated
            // tenth of its own source total.
            if (derivée.characteristicId != characteristicId) continue
            borne_etendue.addTerm(truncatedTenthOf(derivée.source.characteristicId), 1)
        }
    }

    /** Dixième du total source, tronqué vers zéro. */
    private fun truncatedTenthOf(sourceCharacteristicId: Int): IntVar = truncated.getOrPut(sourceCharacteristicId) {
        // Truncation toward zero is built from two floor divisions on the positive and negative
        // parts. Example: −57 splits into 0 and 57, 57 gives 5, and the result is −5, whereas a
        // plain floor would give −6.
        val source = totalOf(sourceCharacteristicId)
        val r = 10L
        // Each part has domain 0..200000, so this encoding also bounds the source total to
        // ±200000.
        val positif = model.newIntVar(0, 200_000L, "")
        val négatif = model.newIntVar(0, 200_000L, "")
        val est_négatif = model.newBoolVar("")
        // The sign literal keeps one part at zero, so the split is unique except at 0, where both
        // choices give a tenth of 0.
        model.addEquality(positif, 0).onlyEnforceIf(est_négatif)
        model.addEquality(négatif, 0).onlyEnforceIf(est_négatif.not())
        model.addEquality(LinearExpr.newBuilder().addTerm(positif, 1).addTerm(négatif, -1).build(), source)
        val dizaine_positive = model.newIntVar(0, 200_000L, "")
        val dizaine_negative = model.newIntVar(0, 200_000L, "")
        decade(positif, dizaine_positive, r)
        decade(négatif, dizaine_negative, r)
        // The named result `ten<id>` is the one that `base` adds to the derived characteristic.
        model.newIntVar(-200_000L, 200_000L, "ten$sourceCharacteristicId").also { dizaine ->
            model.addEquality(dizaine, LinearExpr.newBuilder().addTerm(dizaine_positive, 1).addTerm(dizaine_negative, -1).build())
        }
    }

    /**
     * Pins tenth to floor(value / r) for a non-negative value: r·t ≤ v ≤ r·t + r − 1. Example v =
     * 57, r = 10: 50 ≤ 57 ≤ 59 gives t = 5.
     */
    private fun decade(value: IntVar, tenth: IntVar, r: Long) {
        model.addGreaterOrEqual(value, LinearExpr.newBuilder().addTerm(tenth, r).build())
        model.addLessOrEqual(value, LinearExpr.newBuilder().addTerm(tenth, r).add(r - 1).build())
    }

    /** Lie une expression à une variable bornée que le décodeur peut encore lire. */
    private fun materialize(expr: LinearExprBuilder, name: String, bound: Long = 200_000L): IntVar {
        val built = expr.build()
        // Gets a guaranteed range for the expression from the structure of the model, so the new
        // variable's domain can be narrower than ±bound.
        val bnr = expressionBounds(built)
        val observedLow = maxOf(-bound, bnr.first)
        // Keeps only the part of that range that lies inside ±bound.
        val observedHigh = minOf(bound, bnr.last)
        // Domaine resserré sur les bornes de l'expression quand elles recoupent ±bound.
        val value = if (observedLow <= observedHigh) {
            // A narrower domain helps propagation and stays within what the decoders read.
            model.newIntVar(observedLow, observedHigh, name)
        } else {
            // Reached only when the computed range misses ±bound entirely; the equality below then
            // cannot be met by any value in the domain.
            model.newIntVar(-bound, bound, name)
        }
        model.addEquality(value, built)
        return value
    }

    /**
     * Bornes de l'expression. Les portages d'un même emplacement se partagent sa capacité ; les paliers d'ensemble
     * sont bornés par pièce sur la capacité totale.
     */
    private fun expressionBounds(expression: LinearExpr): LongRange {
        // Starts both bounds at the constant offset and adds each term's contribution, grouping
        // terms by kind.
        var low = expression.offset
        var high = expression.offset
        val equipmentBySlot = linkedMapOf<EquipmentSlot, LongRange>()
        var systemLow = 0L
        var systemHigh = 0L
        // `multiplyExact` and `addExact` throw `ArithmeticException` instead of wrapping when a
        // bound overflows a Long.
        for (index in 0 until expression.numElements()) {
            val variableIndex = expression.getVariableIndex(index)
            val coefficient = expression.getCoefficient(index)
            val slot = copySlots[variableIndex]
            val system = rungPieces[variableIndex]
            // Copy variables of one slot share that slot's capacity, so only the most negative and
            // most positive coefficient per slot count, each including 0 for an empty slot.
            if (slot != null) {
                val previous = equipmentBySlot[slot] ?: 0L..0L
                equipmentBySlot[slot] = minOf(previous.first, coefficient)..maxOf(previous.last, coefficient)
            } else if (system != null && system > 0) {
                // A rung coefficient is divided by its piece count (floor for the low side,
                // ceiling for the high side) to get a per-piece share. Example: 40 on y(3) gives
                // 13 low and 14 high, and the low side is then kept at most 0.
                systemLow = minOf(systemLow, Math.floorDiv(coefficient, system.toLong()))
                systemHigh = maxOf(systemHigh, -Math.floorDiv(-coefficient, system.toLong()))
            } else {
                // Any other variable contributes coefficient × its domain ends, read from the
                // model proto.
                val domain = model.builder.getVariables(variableIndex).domainList
                val first = Math.multiplyExact(coefficient, domain.first())
                val last = Math.multiplyExact(coefficient, domain.last())
                low = Math.addExact(low, minOf(first, last))
                high = Math.addExact(high, maxOf(first, last))
            }
        }
        for ((slot, range) in equipmentBySlot) {
            // Example: a capacity-2 slot whose items have coefficients 10 and 30 contributes the
            // range 0..60.
            low = Math.addExact(low, range.first * slot.capacity)
            high = Math.addExact(high, range.last * slot.capacity)
        }
        // The largest per-piece share is scaled by the total capacity, since only one rung per set
        // is active and a rung with k pieces needs k worn copies.
        low = Math.addExact(low, systemLow * EquipmentSlot.TotalCapacity)
        high = Math.addExact(high, systemHigh * EquipmentSlot.TotalCapacity)
        return low..high
    }

    /**
     * Répartition optimisée des points : une tranche par palier de coût, la dépense totale étant bornée par le
     * budget du niveau.
     */
    private fun buildAllocation(): Map<PrimaryCharacteristic, IntVar>? {
        // A fixed allocation returns null, and `base` then reads `request.allocated` instead.
        if (request.allocationMode != AllocationMode.OPTIMIZED) return null
        val budget = GameRules.pointsAwardedAt(request.level).toLong()
        val depense = LinearExpr.newBuilder()
        // Each primary gets one slice per cost tier, and its points are the sum of the slices.
        val valeurs = PrimaryCharacteristic.entries.associateWith { primary ->
            val portée = LinearExpr.newBuilder()
            for ((k, palier) in primary.tiers.withIndex()) {
                val suivant = primary.tiers.getOrNull(k + 1)
                // A slice spans up to the next tier's start, and the last tier takes the whole
                // budget as its size. Example: tiers starting at 0 and 100 give a first slice of
                // 0..100.
                val taille = if (suivant != null) (suivant.from - palier.from).toLong() else budget
                val tranche = model.newIntVar(0, taille, "alloc${primary.characteristicId}_$k")
                portée.addTerm(tranche, 1)
                // Every unit in a slice costs that tier's points per unit; for example, 100 units
                // at cost 1 plus 50 units at cost 2 spend 200.
                depense.addTerm(tranche, palier.pointsPerUnit.toLong())
            }
            materialize(portée, "alloc${primary.characteristicId}")
        }
        // One budget covers the spending of every primary characteristic together.
        model.addLessOrEqual(depense.build(), budget)
        return valeurs
    }

    /**
     * Scrolled points outside 0..100 are clamped into that range, and a missing entry counts as 0.
     */
    private fun scrollOf(primary: PrimaryCharacteristic): Int =
        (request.scrolled[primary] ?: 0).coerceIn(0, 100)

    /**
     * Negative or missing fixed allocations count as 0.
     */
    private fun fixedAllocationOf(primary: PrimaryCharacteristic): Int =
        (request.allocated[primary] ?: 0).coerceAtLeast(0)

    private fun mostCopiesOf(item: EquipmentItem): Int = EquipmentRules.maximumCopiesOf(item)

    /** Total d'une caractéristique : équipement et base. */
    fun totalOf(characteristicId: Int): IntVar = totals.getOrPut(characteristicId) {
        // Memoized per id, so every constraint and objective that mentions a characteristic shares
        // one `tot<id>` variable, and `sheetOf` reports exactly the ids created this way.
        val expr = equipmentExpr(characteristicId)
        base(characteristicId, expr)
        materialize(expr, "tot$characteristicId")
    }

    /** Valeur utile : le total, plafonné par la limite utile de la caractéristique quand elle en a une. */
    fun usableOf(characteristicId: Int): IntVar {
        // Without a ceiling the usable value is the total itself, so weights and constraints act
        // on the raw total.
        val ceiling = CEILINGS[characteristicId] ?: return totalOf(characteristicId)
        return usable.getOrPut(characteristicId) {
            val combined = totalOf(characteristicId)
            // Usable equals min(total, ceiling), whatever the sign of its objective weight.
            model.newIntVar(-200_000L, ceiling.toLong(), "use$characteristicId").also {
                model.addMinEquality(it, arrayOf<LinearArgument>(combined, LinearExpr.constant(ceiling.toLong())))
            }
        }
    }

    /** Score de dégâts d'une attaque, encodé une seule fois. */
    fun damageScoreOf(question: DamageObjective): IntVar = damageScores.getOrPut(question) {
        // One encoding per objective value; the encoder gets the model, the strike, the melee
        // flag, a spell-modifier lookup and `usableOf` for characteristic values.
        CpSatDamageEncoder(
            model,
            question.strike,
            question.context.isMelee,
            { effectId: Int -> spellModifierOf(question.strike, effectId) },
            ::usableOf,
        ).encode()
    }

    /** Somme des modificateurs de sort portés pour un effet donné ; nulle hors sort. */
    private fun spellModifierOf(source: DamageSource, effectId: Int): IntVar {
        // Non-spell sources return a fresh constant 0, so callers can add the result without
        // checking the kind.
        if (source.kind != SourceKind.SPELL) return model.newConstant(0)
        val expression = LinearExpr.newBuilder()
        for (candidate in searched) {
            val amount = candidate.item.spellModifiers
                .filter { it.spellId == source.identifier && it.effectId == effectId }
                .sumOf { it.amount }
            // Summed over all modifiers of the item for this spell and effect, then multiplied by
            // the number of copies worn.
            if (amount != 0) expression.addTerm(copies.getValue(candidate.item.id), amount.toLong())
        }
        // Not memoized: each call adds a new `spellModifier<effect>` variable and equality.
        return materialize(expression, "spellModifier$effectId")
    }

    /**
     * Score à maximiser : la cible de dégâts unique si la requête en fixe une, sinon les lignes pondérées
     * auxquelles s'ajoutent les scores de dégâts.
     */
    fun objectiveOf(
        lines: List<ObjectiveLine>,
        attacks: List<DamageObjective> = request.damageTargets,
    ): IntVar = request.damage?.let(::damageScoreOf) ?: run {
        // Used only when `request.damage` is null; a single damage target replaces the weighted
        // lines and the attacks entirely.
        val expr = LinearExpr.newBuilder()
        var reach = 0L
        // Les poids des lignes sont multipliés par 100 dès qu'une attaque entre dans le score.
        val scale = if (attacks.isEmpty()) 1L else 100L
        for (line in lines) {
            val poids = Math.multiplyExact(line.weight.toLong(), scale)
            // Each line scores the ceiling-capped usable value plus the raw totals of
            // characteristics substituted into it, matching `demandedValueOf`.
            expr.addTerm(demandOf(line.characteristicId, usableOf(line.characteristicId)), poids)
            // Each term is assumed to stay within ±200000 per variable; this only sizes the
            // objective variable's domain.
            reach += Math.abs(poids) * 200_000L * (1 + substitutionsInto(line.characteristicId).size)
        }
        for (attaque in attacks) {
            val score = damageScoreOf(attaque)
            expr.add(score)
            // The attack score's own domain gives its largest magnitude for the objective bound.
            val domain = score.builder.domainList
            reach = Math.addExact(reach, maxOf(Math.abs(domain.first()), Math.abs(domain.last())))
        }
        // The bound never drops below 200000, even for an empty objective.
        materialize(expr, "objectif", maxOf(reach, 200_000L))
    }

    /** Critère de départage entre forges, créé une seule fois. */
    fun forgeTieBreakOf(): IntVar = tieBreak ?: when (request.forge.tieBreak) {
        // Ranks forge choices by default-weighted usable values of characteristics that the
        // objective does not mention.
        ForgeTieBreak.MOST_STATISTICS -> mostStatisticsTieBreak()
        // Ranks forge choices by total forge weight spent, lower being better.
        ForgeTieBreak.LEAST_FORGE -> leastForgeTieBreak()
    }.also { tieBreak = it }

    /** Poids de forge total de la solution. */
    fun forgeWeightOf(valueOf: (IntVar) -> Long): Int =
        exemplars.sumOf { exemplar ->
            exemplar.overs.entries.sumOf { (characteristicId, over) ->
                ForgeWeights.perPoint.getValue(characteristicId) * valueOf(over).toInt()
            }
        }

    /** Valeur utile de la caractéristique, plus ce que les substitutions y versent. */
    fun demandedValueOf(characteristicId: Int, valueOf: (IntVar) -> Long): Long =
        valueOf(usableOf(characteristicId)) +
            substitutionsInto(characteristicId).sumOf { valueOf(totalOf(it.sourceCharacteristicId)) }

    /** La base, plus les totaux des caractéristiques qui la remplacent. */
    private fun demandOf(characteristicId: Int, base: IntVar): LinearExpr {
        // The base term is passed in, so minimums use the raw total while objective lines use the
        // capped usable value.
        val expr = LinearExpr.newBuilder().addTerm(base, 1)
        substitutionsInto(characteristicId).forEach { expr.addTerm(totalOf(it.sourceCharacteristicId), 1) }
        return expr.build()
    }

    /**
     * Only substitutions whose targets include this id are returned.
     */
    private fun substitutionsInto(characteristicId: Int): List<StatSubstitution> =
        StatSubstitution.counted(request.substitutions).filter { characteristicId in it.targetCharacteristicIds }

    /**
     * Rebuilds a loadout from a solution: solver-placed positions first, then pins on positions
     * not already held, then the remaining copies in first free positions. `occupations` records
     * the positions in placement order for the forge and rune readers.
     */
    fun buildOf(valueOf: (IntVar) -> Long): BuildDefinition {
        var loadout = BuildLoadout.empty
        val occupations = mutableMapOf<Int, MutableList<LoadoutPosition>>()

        fun place(candidate: Candidate, position: Int?) {
            val slot = candidate.item.slot
            // With no explicit position, the first free position of the slot is used, and a full
            // slot silently drops the copy.
            val target = position ?: loadout.firstFreePosition(slot) ?: return
            // Indices outside the slot's capacity are ignored, so they are never equipped or
            // recorded.
            if (target !in 0 until slot.capacity) return
            loadout = loadout.equip(candidate.item, target)
            occupations.getOrPut(candidate.item.id) { mutableListOf() }.add(LoadoutPosition(slot, target))
        }

        // Item id to the indices it is pinned at, so one item can be pinned several times.
        val epingles = request.pinnedItemIds.entries.groupBy { it.value }
            .mapValues { (_, pinned) -> pinned.map { it.key.index } }
        // Sorted by id, so the order of the remaining copies, and hence of the first free
        // positions, is deterministic.
        val candidats = searched.sortedBy { it.item.id }

        // Les emplacements dessinés par le solveur priment sur les épingles : ce sont eux qui portent la forge et la rune.
        val positionne: List<Triple<LoadoutPosition, Int, Candidate>> =
            if (forgeEncoding == ForgeEncoding.BOARD_POSITIONS && (request.forge.isEnabled || request.transcendence.isEnabled)) {
                exemplars.mapNotNull { exemplaire ->
                    val poste = exemplaire.position ?: return@mapNotNull null
                    // At most one item is selected per position, so the first positive selection
                    // is the item there.
                    val porte = exemplaire.selections.entries.firstOrNull { (_, presence) -> valueOf(presence) > 0 } ?: return@mapNotNull null
                    Triple(poste, porte.key, searchedById.getValue(porte.key))
                }.sortedWith(compareBy({ it.first.slot.ordinal }, { it.first.index }))
            } else {
                emptyList()
            }
        // Holds positions only under board encoding, since candidate exemplars have a null
        // position.
        val tenant = exemplars.mapNotNull { it.position }.toSet()

        for ((poste, _, candidat) in positionne) place(candidat, poste.index)
        // Un emplacement déjà tenu par une position encodée n'est pas repris par une épingle.
        for (candidat in candidats) epingles[candidat.item.id]?.filter { LoadoutPosition(candidat.item.slot, it) !in tenant }?.forEach { place(candidat, it) }
        // Puis les exemplaires restants, aux premières places libres.
        for (candidat in candidats) {
            // Copies already placed by positions or pins are subtracted; `repeat` with a zero or
            // negative count does nothing.
            val deja = occupations[candidat.item.id]?.size ?: 0
            val portes = valueOf(copies.getValue(candidat.item.id)).toInt()
            repeat(portes - deja) { place(candidat, null) }
        }

        // Optimized allocations keep only characteristics with positive points; in fixed mode the
        // request's own map is returned unchanged.
        val allocation = allocationValues?.mapValues { (_, v) -> valueOf(v).toInt() }?.filterValues { it > 0 } ?: request.allocated

        // Scrolled points are passed through as given, not clamped like `scrollOf`.
        return BuildDefinition(
            level = request.level,
            characterClass = request.characterClass,
            gender = request.gender,
            scrolled = request.scrolled,
            allocated = allocation,
            forges = forgesOf(occupations, valueOf),
            transcendences = transcendencesOf(occupations, valueOf),
            loadout = loadout,
        )
    }

    /** Candidats portés dont la présence repose sur une hypothèse. */
    fun assumedItemIds(valueOf: (IntVar) -> Long): List<Int> =
        searched.filter { it.usesAssumption && valueOf(copies.getValue(it.item.id)) > 0 }.map { it.item.id }

    /** Totaux calculés, lus dans la solution. */
    fun sheetOf(valueOf: (IntVar) -> Long): Map<Int, Int> = totals.mapValues { (_, variable) -> valueOf(variable).toInt() }

    // -----------------------------------------------------------------------------------------
    // Forge et transcendance.
    // -----------------------------------------------------------------------------------------

    private fun buildExemplars(): List<ForgedExemplar> {
        // Without forge or transcendence there are no exemplars, so no forge or rune variables are
        // created.
        if (!request.forge.isEnabled && !request.transcendence.isEnabled) return emptyList()
        return when (forgeEncoding) {
            ForgeEncoding.CANDIDATE_EXEMPLARS -> buildCandidateExemplars()
            ForgeEncoding.BOARD_POSITIONS -> buildPositionExemplars()
        }
    }

    /** Un exemplaire forgeable par copie possible de chaque candidat forgeable. */
    private fun buildCandidateExemplars(): List<ForgedExemplar> = searched.flatMap { candidate ->
        val item = candidate.item
        // Items whose type is not forgeable never get forge lines or runes.
        if (!ForgeableTypes.contains(item.typeId)) return@flatMap emptyList<ForgedExemplar>()
        val natural = naturals.getValue(item.id)
        // Lines whose over bound is zero are dropped, so only characteristics that can actually
        // gain points get variables.
        val bounds: Map<Int, Int> = if (request.forge.isEnabled) {
            ForgeWeights.perPoint.keys.sorted()
                .associateWith { overBoundOf(it, natural[it] ?: 0) }
                .filterValues { it > 0 }
        } else {
            emptyMap()
        }
        val runes = legalRunesOf(item.id)
        // An item with neither forgeable lines nor legal runes gets no exemplar.
        if (bounds.isEmpty() && runes.isEmpty()) return@flatMap emptyList<ForgedExemplar>()
        // One exemplar per possible copy, using the ordered presence literals, so the n-th worn
        // copy owns the n-th set of forge lines.
        presencesOf(item).mapIndexed { ordinal, presence ->
            val overs = if (bounds.isEmpty()) emptyMap() else linesOf(item.id, ordinal, presence, bounds)
            val transcendences = transcendenceVarsOf("c${item.id}_$ordinal", presence, runes.map { it to null })
            restrictOversWhenTranscended(presence, overs, transcendences.values)
            ForgedExemplar(item.id, null, mapOf(item.id to presence), presence, overs, transcendences)
        }
    }

    /** Un exemplaire par position du tableau, pour chaque emplacement qui a au moins un candidat forgeable. */
    private fun buildPositionExemplars(): List<ForgedExemplar> =
        searched.groupBy { it.item.slot }
            .filterValues { members -> members.any { ForgeableTypes.contains(it.item.typeId) } }
            .flatMap { (slot, members) ->
                val selections = positionSelections(slot, members.sortedBy { it.item.id })
                // Each position of the slot becomes one exemplar whose selections say which item,
                // if any, sits there.
                selections.mapIndexed { index, selected ->
                    val position = LoadoutPosition(slot, index)
                    val presence = model.newBoolVar("fp${slot.ordinal}_$index")
                    val occupied = LinearExpr.newBuilder()
                    selected.values.forEach { occupied.addTerm(it, 1) }
                    // Presence is a boolean equal to the sum of the selections, which also forces
                    // at most one item per position.
                    model.addEquality(presence, occupied.build())
                    // Lines exist only when forge is enabled; runes may still be created without
                    // them.
                    val overs = if (request.forge.isEnabled) positionLinesOf(position, presence, selected) else emptyMap()
                    val transcendences = transcendenceVarsOf("p${slot.ordinal}_$index", presence, positionRuneBounds(selected))
                    restrictOversWhenTranscended(presence, overs, transcendences.values)
                    ForgedExemplar(null, position, selected, presence, overs, transcendences)
                }
            }

    /**
     * Empty when transcendence is off; otherwise only runes on characteristics that
     * `transcendableStats` marks as useful.
     */
    private fun relevantRunes(): List<TranscendenceRune> =
        if (!request.transcendence.isEnabled) {
            emptyList()
        } else {
            TranscendenceRunes.all.filter { it.characteristicId in transcendableStats }
        }

    /**
     * A rune is legal on an item only if its type is forgeable and the rune fits the item's
     * natural value and level.
     */
    private fun legalRunesOf(itemId: Int): List<TranscendenceRune> {
        val candidate = searchedById.getValue(itemId)
        if (!ForgeableTypes.contains(candidate.item.typeId)) return emptyList()
        val natural = naturals.getValue(itemId)
        return relevantRunes().filter { rune ->
            TranscendenceRunes.isPlaceableOn(rune, natural[rune.characteristicId] ?: 0, candidate.item.level)
        }
    }

    /** Pour chaque rune utile, la somme des sélections qui pourraient la recevoir à cette position. */
    private fun positionRuneBounds(selected: Map<Int, IntVar>): List<Pair<TranscendenceRune, LinearArgument>> {
        // Each rune's bound is the sum of selections of items that may hold it, so it stays 0
        // unless such an item is at the position.
        if (!request.transcendence.isEnabled) return emptyList()
        return relevantRunes().mapNotNull { rune ->
            val legal = selected.filterKeys { itemId ->
                val candidate = searchedById.getValue(itemId)
                ForgeableTypes.contains(candidate.item.typeId) &&
                    TranscendenceRunes.isPlaceableOn(
                        rune,
                        naturals.getValue(itemId)[rune.characteristicId] ?: 0,
                        candidate.item.level,
                    )
            }
            // Runes with no legal item at this position get no variable.
            if (legal.isEmpty()) {
                null
            } else {
                val bound = LinearExpr.newBuilder()
                legal.values.forEach { bound.addTerm(it, 1) }
                rune to bound.build()
            }
        }
    }

    /** Au plus une rune par exemplaire présent. */
    private fun transcendenceVarsOf(
        name: String,
        presence: IntVar,
        runeBounds: List<Pair<TranscendenceRune, LinearArgument?>>,
    ): Map<TranscendenceRune, IntVar> {
        // No runes means no variables and no constraint.
        if (runeBounds.isEmpty()) return emptyMap()
        val vars = runeBounds.associate { (rune, bound) ->
            val variable = model.newBoolVar("tr${name}_${rune.characteristicId}_${rune.tier.ordinal}")
            // Candidate exemplars pass a null bound, so only presence limits their runes.
            bound?.let { model.addLessOrEqual(variable, it) }
            rune to variable
        }
        val total = LinearExpr.newBuilder()
        vars.values.forEach { total.addTerm(it, 1) }
        // The sum of runes stays at most presence: at most one rune, and none on an absent
        // exemplar.
        model.addLessOrEqual(total.build(), presence)
        return vars
    }

    /** Une rune posée consomme tout le budget de forge de l'exemplaire. */
    private fun restrictOversWhenTranscended(
        presence: IntVar,
        overs: Map<Int, IntVar>,
        transcendences: Collection<IntVar>,
    ) {
        // Nothing to restrict when either the lines or the runes are missing.
        if (overs.isEmpty() || transcendences.isEmpty()) return
        val budget = LinearExpr.newBuilder()
        for ((characteristicId, over) in overs) {
            budget.addTerm(over, ForgeWeights.perPoint.getValue(characteristicId).toLong())
        }
        transcendences.forEach { budget.addTerm(it, request.forge.budgetHundredths.toLong()) }
        budget.addTerm(presence, -request.forge.budgetHundredths.toLong())
        // Weighted overs plus budget·runes ≤ budget·presence; a placed rune uses up the whole
        // budget, leaving the weighted lines at most zero.
        model.addLessOrEqual(budget.build(), 0)
    }

    /** Sélection de l'objet porté à chaque position de l'emplacement. */
    private fun positionSelections(slot: EquipmentSlot, members: List<Candidate>): List<Map<Int, IntVar>> {
        // A one-position slot uses the copy variables directly as selections, relying on the
        // capacity constraint to keep them at most 1.
        if (slot.capacity == 1) {
            return listOf(members.associate { it.item.id to copies.getValue(it.item.id) })
        }
        val byPosition = List(slot.capacity) { index ->
            members.associate { candidate ->
                candidate.item.id to model.newBoolVar("fs${slot.ordinal}_${index}_${candidate.item.id}")
            }
        }
        // The selections of an item over all positions must add up to its copy count, tying
        // positions to the `copies` variables.
        for (candidate in members) {
            val assigned = LinearExpr.newBuilder()
            for (selected in byPosition) assigned.addTerm(selected.getValue(candidate.item.id), 1)
            model.addEquality(assigned.build(), copies.getValue(candidate.item.id))
        }
        // Pins fix the selection at their exact index; an item not among this slot's members is
        // skipped through the null lookup.
        for ((position, itemId) in request.pinnedItemIds) {
            if (position.slot != slot) continue
            if (position.index in byPosition.indices) {
                byPosition[position.index][itemId]?.let { model.addEquality(it, 1) }
            }
        }
        // Sans épingle sur l'emplacement, les positions sont interchangeables : les choix sont rangés pour casser la symétrie.
        if (request.pinnedItemIds.keys.none { it.slot == slot }) {
            // Each position's choice equals rank + 1 of the selected item, or the sentinel when
            // empty. Example with three members: sentinel 4, and rank 1 selected gives 4 + (2 − 4)
            // = 2.
            val sentinel = members.size + 1L
            val choices = byPosition.mapIndexed { index, selected ->
                val choice = model.newIntVar(1, sentinel, "fc${slot.ordinal}_$index")
                val expression = LinearExpr.newBuilder().add(sentinel)
                members.forEachIndexed { rank, candidate ->
                    expression.addTerm(selected.getValue(candidate.item.id), rank + 1L - sentinel)
                }
                model.addEquality(choice, expression.build())
                choice
            }
            // Non-decreasing choices put filled positions first, in member rank order, and empty
            // positions last.
            choices.zipWithNext { first, second -> model.addLessOrEqual(first, second) }
        }
        return byPosition
    }

    /** Présence de chaque exemplaire d'un objet, les premiers d'abord. */
    private fun presencesOf(item: EquipmentItem): List<IntVar> {
        // Presence literals are tied to the copy count, so exemplar n is present exactly when at
        // least n + 1 copies are worn.
        val copy = copies.getValue(item.id)
        val most = mostCopiesOf(item)
        // With at most one copy, the copy variable itself serves as the presence literal.
        if (most == 1) return listOf(copy)
        val literals = List(most) { ordinal -> model.newBoolVar("e${item.id}_$ordinal") }
        val count = LinearExpr.newBuilder()
        literals.forEach { count.addTerm(it, 1) }
        model.addEquality(count.build(), copy)
        // Ordered literals break symmetry: one copy out of two gives e0 = 1 and e1 = 0.
        literals.zipWithNext { first, second -> model.addGreaterOrEqual(first, second) }
        return literals
    }

    /** Lignes forgées d'un exemplaire de candidat, dans la limite du budget de forge. */
    private fun linesOf(itemId: Int, ordinal: Int, presence: IntVar, bounds: Map<Int, Int>): Map<Int, IntVar> {
        // The over ≤ bound·presence constraint forces all lines to zero when the copy is absent.
        val budget = LinearExpr.newBuilder()
        val overs = bounds.mapValues { (characteristicId, bound) ->
            val over = model.newIntVar(0, bound.toLong(), "fm${itemId}_${ordinal}_$characteristicId")
            model.addLessOrEqual(over, LinearExpr.newBuilder().addTerm(presence, bound.toLong()).build())
            budget.addTerm(over, ForgeWeights.perPoint.getValue(characteristicId).toLong())
            over
        }
        // Weighted points may not exceed the forge budget of a present exemplar, nor any amount
        // for an absent one.
        budget.addTerm(presence, -request.forge.budgetHundredths.toLong())
        model.addLessOrEqual(budget.build(), 0)
        return overs
    }

    /** Lignes forgées d'une position, bornées par l'objet qui y est sélectionné. */
    private fun positionLinesOf(
        position: LoadoutPosition,
        presence: IntVar,
        selections: Map<Int, IntVar>,
    ): Map<Int, IntVar> {
        // Each line's bound is taken per candidate, and the over is capped by the bound of
        // whichever item is selected.
        val budget = LinearExpr.newBuilder()
        val overs = buildMap {
            for (characteristicId in ForgeWeights.perPoint.keys.sorted()) {
                var maximum = 0
                val selectedBound = LinearExpr.newBuilder()
                for ((itemId, selected) in selections) {
                    val item = searchedById.getValue(itemId).item
                    val bound = if (ForgeableTypes.contains(item.typeId)) {
                        overBoundOf(characteristicId, naturals.getValue(itemId)[characteristicId] ?: 0)
                    } else {
                        0
                    }
                    maximum = maxOf(maximum, bound)
                    // Only positive bounds enter the selected bound, so an unforgeable item at the
                    // position allows zero on every line.
                    if (bound > 0) selectedBound.addTerm(selected, bound.toLong())
                }
                // A characteristic that no member can forge gets no line at this position.
                if (maximum > 0) {
                    val over = model.newIntVar(
                        0,
                        maximum.toLong(),
                        "fmp${position.slot.ordinal}_${position.index}_$characteristicId",
                    )
                    model.addLessOrEqual(over, selectedBound.build())
                    budget.addTerm(over, ForgeWeights.perPoint.getValue(characteristicId).toLong())
                    put(characteristicId, over)
                }
            }
        }
        budget.addTerm(presence, -request.forge.budgetHundredths.toLong())
        model.addLessOrEqual(budget.build(), 0)
        return overs
    }

    /** Points qu'une forge peut ajouter à une ligne, compte tenu du naturel et du budget. */
    private fun overBoundOf(characteristicId: Int, natural: Int): Int {
        // Characteristics with no affordable points at 10_100 can never be forged and get 0.
        val ceiling = ForgeWeights.affordablePoints(characteristicId, 10_100) ?: return 0
        // Ids in `EXOTIC_ONCE_PER_ITEM` cannot be added to an item that already has them
        // naturally.
        if (characteristicId in EXOTIC_ONCE_PER_ITEM && natural > 0) return 0
        val affordable = ForgeWeights.affordablePoints(characteristicId, request.forge.budgetHundredths) ?: 0
        // Capped by both what the budget buys and the room left under the ceiling; for example,
        // ceiling 30, natural 25 and affordable 12 give 5.
        return minOf(affordable, (ceiling - natural).coerceAtLeast(0))
    }

    /**
     * Caps, over all exemplars together, the exotic part of each id in
     * `EXOTIC_ONCE_PER_CHARACTER`.
     */
    private fun characterExotics() {
        if (exemplars.isEmpty()) return
        for (characteristicId in EXOTIC_ONCE_PER_CHARACTER) {
            val expr = LinearExpr.newBuilder()
            var carried = false
            for (exemplar in exemplars) {
                val over = exemplar.overs[characteristicId] ?: continue
                carried = true
                expr.addTerm(exoticPartOf(characteristicId, over, exemplar), 1)
            }
            // No constraint is added when no exemplar has a line for that id.
            if (carried) model.addLessOrEqual(expr.build(), 1)
        }
    }

    /** Part exotique d'une ligne forgée : l'ajout net d'un éventuel naturel négatif. */
    private fun exoticPartOf(characteristicId: Int, over: IntVar, exemplar: ForgedExemplar): IntVar {
        // When no selectable item has a negative natural, the whole over counts as exotic.
        if (exemplar.selections.keys.none { (naturals.getValue(it)[characteristicId] ?: 0) < 0 }) return over
        val ceiling = ForgeWeights.affordablePoints(characteristicId, 10_100) ?: 0
        // The exotic part is at least over + natural and never below zero, so forging only up to
        // the negative natural costs nothing here. Example: natural −1 and over 2 give at least 1.
        val exotic = model.newIntVar(0, ceiling.toLong(), "exo${over.name}")
        val finalExoticLine = LinearExpr.newBuilder().addTerm(over, 1)
        val candidateItemId = exemplar.itemId
        if (candidateItemId != null) {
            finalExoticLine.add((naturals.getValue(candidateItemId)[characteristicId] ?: 0).toLong())
        } else {
            // Under board encoding the negative naturals enter through the selections, so only the
            // item actually at the position counts.
            for ((itemId, selected) in exemplar.selections) {
                val natural = naturals.getValue(itemId)[characteristicId] ?: 0
                if (natural < 0) finalExoticLine.addTerm(selected, natural.toLong())
            }
        }
        model.addGreaterOrEqual(exotic, finalExoticLine.build())
        return exotic
    }

    /**
     * Characteristics that appear in the objective are excluded, so the tie-break only rewards
     * characteristics the main score does not already count.
     */
    private fun mostStatisticsTieBreak(): IntVar {
        val explicit = request.objective.mapTo(mutableSetOf()) { it.characteristicId }
        val expr = LinearExpr.newBuilder()
        var bound = 0L
        for (characteristicId in ForgeWeights.perPoint.keys.sorted().filterNot { it in explicit }) {
            val weight = ObjectiveWeights.defaultFor(characteristicId, request.forge.weighting)
            expr.addTerm(usableOf(characteristicId), weight.toLong())
            bound += weight * 200_000L
        }
        return materialize(expr, "departage", maxOf(bound, 200_000L))
    }

    /**
     * Negated forge weights: the maximum is reached by the least total forge spending.
     */
    private fun leastForgeTieBreak(): IntVar {
        val expr = LinearExpr.newBuilder()
        for (ressortant in exemplars) for ((c, over) in ressortant.overs) expr.addTerm(over, -ForgeWeights.perPoint.getValue(c).toLong())
        // Scales with the number of exemplars and never drops below 200000.
        val bound = exemplars.size.toLong() * 10_100
        return materialize(expr, "departage", maxOf(bound, 200_000L))
    }

    /**
     * Under candidate encoding, the present exemplars of an item are paired in order with the
     * positions recorded in `occupations`, and `zip` stops at the shorter list.
     */
    private fun forgesOf(
        occupations: Map<Int, List<LoadoutPosition>>,
        valueOf: (IntVar) -> Long,
    ): Map<LoadoutPosition, ItemForge> {
        if (exemplars.isEmpty()) return emptyMap()
        if (forgeEncoding == ForgeEncoding.BOARD_POSITIONS) return forgesByPositionOf(valueOf)
        val forges = mutableMapOf<LoadoutPosition, ItemForge>()
        // Candidate exemplars always carry an item id, so `checkNotNull` holds here.
        for ((id, ressortants) in exemplars.groupBy { checkNotNull(it.itemId) }) {
            val postes = occupations[id].orEmpty()
            val natural = naturals.getValue(id)
            ressortants.filter { valueOf(it.presence) > 0 }.zip(postes).forEach { (ressortant, poste) ->
                forgeOf(ressortant, natural, valueOf)?.let { forges[poste] = it }
            }
        }
        return forges
    }

    /** Forges lues position par position. */
    private fun forgesByPositionOf(valueOf: (IntVar) -> Long): Map<LoadoutPosition, ItemForge> {
        // Each position reads the forge of whichever item is selected there, using that item's
        // naturals.
        val forges = mutableMapOf<LoadoutPosition, ItemForge>()
        for (ressortant in exemplars) {
            val poste = checkNotNull(ressortant.position)
            // Objet retenu à cette position, s'il y en a un.
            val porte = ressortant.selections.entries.firstOrNull { (_, presence) -> valueOf(presence) > 0 } ?: continue
            forgeOf(ressortant, naturals.getValue(porte.key), valueOf)
                ?.let { forges[poste] = it }
        }
        return forges
    }

    /**
     * Follows the same pairing as `forgesOf`: by position under board encoding, and by recorded
     * position order under candidate encoding.
     */
    private fun transcendencesOf(
        occupations: Map<Int, List<LoadoutPosition>>,
        valueOf: (IntVar) -> Long,
    ): Map<LoadoutPosition, TranscendenceRune> {
        if (exemplars.isEmpty()) return emptyMap()
        if (forgeEncoding == ForgeEncoding.BOARD_POSITIONS) {
            // Une position vide ne porte aucune rune.
            return buildMap {
                for (ressortant in exemplars) {
                    val poste = checkNotNull(ressortant.position)
                    // A position with no selected item is skipped even if a rune variable exists
                    // for it.
                    if (ressortant.selections.values.none { valueOf(it) > 0 }) continue
                    placedTranscendence(ressortant, valueOf)?.let { put(poste, it) }
                }
            }
        }
        val transcendences = mutableMapOf<LoadoutPosition, TranscendenceRune>()
        for ((id, ressortants) in exemplars.groupBy { checkNotNull(it.itemId) }) {
            val postes = occupations[id].orEmpty()
            ressortants.filter { valueOf(it.presence) > 0 }.zip(postes).forEach { (ressortant, poste) ->
                placedTranscendence(ressortant, valueOf)?.let { transcendences[poste] = it }
            }
        }
        return transcendences
    }

    /**
     * Runes are limited to one per exemplar, so the first rune whose variable is positive is the
     * placed one.
     */
    private fun placedTranscendence(ressortant: ForgedExemplar, valueOf: (IntVar) -> Long): TranscendenceRune? =
        ressortant.transcendences.entries.firstNotNullOfOrNull { (rune, var_tr) -> rune.takeIf { valueOf(var_tr) > 0 } }

    /**
     * Lines that have a natural entry are reported as the final roll, natural plus added points;
     * lines without one are reported as exotics with the added amount.
     */
    private fun forgeOf(
        ressortant: ForgedExemplar,
        natural: Map<Int, Int>,
        valueOf: (IntVar) -> Long,
    ): ItemForge? {
        val rolls = mutableMapOf<Int, Int>()
        val exotics = mutableMapOf<Int, Int>()
        for ((characteristicId, over) in ressortant.overs) {
            val ajout = valueOf(over).toInt()
            if (ajout <= 0) continue
            // Une ligne absente des naturels est une exotique.
            val base = natural[characteristicId]
            // Example: natural 20 with 5 added is reported as a roll of 25.
            if (base == null) exotics[characteristicId] = ajout else rolls[characteristicId] = base + ajout
        }
        // Returns null when nothing was added, so the position gets no forge entry.
        return if (rolls.isEmpty() && exotics.isEmpty()) null else ItemForge(rolls, exotics)
    }

    /**
     * `itemId` is set under candidate encoding and `position` under board encoding; `selections`
     * maps each possible item to the variable that says it is there.
     */
    private class ForgedExemplar(
        val itemId: Int?,
        val position: LoadoutPosition?,
        val selections: Map<Int, IntVar>,
        val presence: IntVar,
        val overs: Map<Int, IntVar>,
        val transcendences: Map<TranscendenceRune, IntVar> = emptyMap(),
    )

    companion object {
        /**
         * Ceilings used by `usableOf`; ids missing here have no cap.
         */
        private val CEILINGS = CharacteristicIds.usefulCeilings

        /** Exotiques interdites sur un objet qui porte déjà la ligne. */
        private val EXOTIC_ONCE_PER_ITEM = listOf(1, 23)

        /** Exotiques limitées à une seule sur tout l'équipement. */
        private val EXOTIC_ONCE_PER_CHARACTER = listOf(1, 23, 19)

        /** Avantages naturels de chaque candidat. */
        fun naturalsOf(candidates: List<Candidate>, templates: Map<Int, EffectTemplate>): Map<Int, Map<Int, Int>> =
            candidates.associate { it.item.id to ItemNaturals.of(it.item, templates) }
    }
}
