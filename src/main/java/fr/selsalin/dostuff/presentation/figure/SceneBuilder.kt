/*
 * Turns a Figure into a ComposedFigure: per-frame lists of draw groups and carried-figure
 * placements, plus a loop length and overall bounds. Construction decodes every atlas page, layers
 * the look skins so that later layers win per symbol, builds the colour palette and builds each
 * carried figure's scene recursively. build() replays each frame's node updates into node states
 * that persist across frames. It resolves each node to a skeleton part, a look-layer override or a
 * carried figure, flattens parts with walk and groups chunks by mask in appendGroups. The property
 * initialisers read one another, so their declaration order matters, and the resolution caches
 * fill lazily during build.
 */
package fr.selsalin.dostuff.presentation.figure

import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.figure.FigureTexturedSkin

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Builds a [ComposedFigure] by replaying the animation's node updates frame by frame
 * and resolving each node to skin parts or carried figures.
 */
internal class SceneBuilder(private val figure: Figure) {
    /** skeleton layer context */
    private val boneContext: SkinContext = composeSkin(figure.boneSkin)

    /** look layer contexts, in order */
    private val lookContexts: List<SkinContext> = figure.skins.map(::composeSkin)

    /** for each symbol, the last look layer that defines it */
    private val symbolSources: Map<String, SkinContext> = buildSymbolSources()

    /** symbols that look layers explicitly declare empty */
    private val intendedEmpty: Set<String> = figure.skins.flatMap { it.skin.emptySymbols }.toSet()
    
    /**
     * Cache of skeleton parts by sprite index. Since getOrPut treats a stored null as absent,
     * sprite names with no skeleton part are looked up again on each call.
     */
    private val baseParts = HashMap<Int, PreparedPart?>()
    /**
     * Shared by resolveNode and walk, so each symbol is resolved against the look layers once per
     * builder.
     */
    private val customParts = HashMap<String, CustomResolution>()
    private val palette: FloatArray = buildPalette()
    /**
     * Each carried figure gets its own SceneBuilder, built eagerly and recursively when this
     * builder is constructed. The map is keyed by the full symbol that resolveCustom matches.
     */
    private val carriedScenes: Map<String, PreparedCarriedScene> =
        figure.carried.mapValues { (_, carried) -> PreparedCarriedScene(SceneBuilder(carried.figure).build(), carried.mirrored) }

    /**
     * Replays the node updates of every frame and groups the resolved chunks by mask.
     */
    fun build(): ComposedFigure {
        val nodeCount = figure.animation.nodeCount
        // States persist across frames, so each frame's entries act as updates on the state left
        // by earlier frames. An entry whose node index is out of range updates the shared scratch
        // state instead.
        val nodes = Array(nodeCount) { NodeState() }
        val scratch = NodeState()
        // Row-major 2x3 affine [a, b, tx, c, d, ty], as measure applies it: a uniform scale by the
        // look size with no translation. A size of 2 maps the local point (3, 1) to (6, 2).
        val scale = floatArrayOf(figure.look.size, 0f, 0f, 0f, figure.look.size, 0f)

        val allFrames = figure.animation.frames.map { frame ->
            val entries = ArrayList<ComposedEntry>()
            var i = 0
            while (i < frame.size) {
                val entry = frame[i]
                val ns = nodes.getOrNull(entry.nodeIndex) ?: scratch
                ns.apply(entry)
                // The index advances before resolving, so the skip loop below starts at the first
                // child entry.
                i++
                val resolution = resolveNode(ns)
                if (resolution.found) {
                    val elements = ArrayList<WalkElement>()
                    val carried = resolution.carried
                    when {
                        carried != null -> elements.add(WalkElement(null, -1, null, carried))
                        else -> resolution.part?.let { walk(it, null, elements) }
                    }
                    appendGroups(ns, elements, scale, entries)
                }
                // a customised node replaces its children: their updates are applied but not drawn
                if (resolution.isCustomised && ns.childrenRecursiveCount > 0) {
                    // The next childrenRecursiveCount entries are taken as the node's descendants.
                    // With a count of 3 and only 2 entries left, the loop applies those 2 and
                    // stops at the frame end.
                    repeat(ns.childrenRecursiveCount) {
                        if (i < frame.size) {
                            val child = frame[i]
                            (nodes.getOrNull(child.nodeIndex) ?: scratch).apply(child)
                            i++
                        }
                    }
                }
            }
            entries.toList()
        }
        return ComposedFigure(
            loopLength(),
            figure.skeleton.frameRate,
            allFrames,
            measure(allFrames),
        )
    }

    /** least common multiple of this animation's and every carried figure's frame counts */
    private fun loopLength(): Int {
        // A 12-frame animation carrying an 8-frame figure loops every 24 frames. A frame count of
        // 0 is treated as 1, so the multiple never becomes 0.
        var length = figure.animation.frameCount.coerceAtLeast(1)
        for (carried in carriedScenes.values) {
            length = leastCommonMultiple(length, carried.figure.frameCount.coerceAtLeast(1))
        }
        return length
    }

    private fun composeSkin(source: FigureTexturedSkin): SkinContext {
        val skin = source.skin
        val composed = ComposedSkin(skin.positions, skin.colorSlots, skin.uv, skin.indices, source.atlasPages.map(::decodePage))
        return SkinContext(model = skin, composed = composed)
    }

    /** decodes an atlas page into unpremultiplied BGRA pixels packed as little-endian ints */
    private fun decodePage(bytes: ByteArray): ComposedPage {
        val image = Image.makeFromEncoded(bytes)
        // Reading back as unpremultiplied BGRA_8888 lays out each pixel's bytes as B, G, R, A.
        // Read as little-endian ints below, they become 0xAARRGGBB values.
        val info = ImageInfo(image.width, image.height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        val bitmap = Bitmap().also { it.allocPixels(info) }
        try {
            image.readPixels(bitmap, 0, 0)
            // If the read returns null, a zero-filled buffer of the same size is used, which gives
            // a fully transparent page.
            val raw = bitmap.readPixels(info, image.width * 4, 0, 0) ?: ByteArray(image.width * image.height * 4)
            val rgba = IntArray(image.width * image.height)
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(rgba)
            return ComposedPage(rgba, image.width, image.height)
        } finally {
            bitmap.close()
            image.close()
        }
    }

    /**
     * Maps each symbol to the last look layer defining it; a layer's empty symbols
     * remove the sources set by earlier layers.
     */
    private fun buildSymbolSources(): Map<String, SkinContext> {
        val sources = LinkedHashMap<String, SkinContext>()
        for (context in lookContexts) {
            // If layer 0 defines hat and layer 1 lists hat as empty, hat has no source. If layer 2
            // defines it again, layer 2 becomes the source. Within one layer, its empty list
            // overrides its own parts.
            for (symbol in context.model.parts.keys) sources[symbol] = context
            for (empty in context.model.emptySymbols) sources.remove(empty)
        }
        return sources
    }

    /** 16 RGB slot multipliers defaulting to 1; look colours are scaled by 1/127 */
    private fun buildPalette(): FloatArray {
        // Three floats per slot: slot i occupies indices 3i to 3i+2 as R, G, B.
        val palette = FloatArray(48) { 1f }
        for ((index, rgb) in figure.look.colors) {
            val i = index
            val c = rgb
            if (i !in 0 until 16) continue
            // A channel of 127 maps to 1.0 and 255 maps to about 2.0. For example, 0x7F3F00 gives
            // 1.0, about 0.496 and 0.
            palette[i * 3] = ((c shr 16) and 0xFF) / 127.0f
            palette[i * 3 + 1] = ((c shr 8) and 0xFF) / 127.0f
            palette[i * 3 + 2] = (c and 0xFF) / 127.0f
        }
        return palette
    }

    /** skeleton part for a sprite index, cached */
    private fun basePart(spriteIndex: Int): PreparedPart? {
        // Out-of-range indices, including the -1 that means no sprite, return null without
        // touching the cache.
        if (spriteIndex < 0 || spriteIndex >= figure.skeleton.graphicNames.size) return null
        return baseParts.getOrPut(spriteIndex) {
            val name = figure.skeleton.graphicNames[spriteIndex]
            boneContext.model.parts[name]?.let { PreparedPart(name, boneContext, it) }
        }
    }

    /** resolves a symbol against hidden symbols, carried figures and look layers, cached */
    private fun resolveCustom(symbol: String): CustomResolution {
        return customParts.getOrPut(symbol) {
            when {
                // A hidden symbol counts as customised with nothing to draw, so it removes the
                // node's drawing or the referencing subtree. In build, the node's children are
                // skipped as well.
                symbol in figure.hiddenSymbols -> CustomResolution(part = null, isCustomised = true, carried = null)
                // Names with this prefix never fall back to look layers. Any other symbol that no
                // layer defines counts as customised only when some layer declares it empty, which
                // removes the default content.
                symbol.startsWith("carried_") ->
                    if (symbol in carriedScenes) CustomResolution(null, true, symbol)
                    else CustomResolution(null, symbol in intendedEmpty, null)
                else -> symbolSources[symbol]?.let { context ->
                    CustomResolution(PreparedPart(symbol, context, context.model.parts.getValue(symbol)), true, null)
                } ?: CustomResolution(null, symbol in intendedEmpty, null)
            }
        }
    }

    /**
     * Resolves what a node draws: the skeleton sprite, overridden by the customisation
     * when one is set.
     */
    private fun resolveNode(state: NodeState): NodeResolution {
        // Both indices at -1 mean the node draws nothing.
        if (state.spriteIndex == -1 && state.customisationIndex == -1) {
            return NodeResolution(found = false, part = null, isCustomised = false, carried = null)
        }
        var part = basePart(state.spriteIndex)
        var isCustomised = false
        var carried: String? = null
        if (state.customisationIndex != -1) {
            // the customisation overrides the base part
            val symbol = if (part == null) figure.skeleton.exposedSymbols.getOrNull(state.customisationIndex) else part.name
            if (symbol != null) {
                val custom = resolveCustom(symbol)
                // The resolution replaces the base part even when it carries no part, so a hidden
                // or empty override removes the skeleton sprite.
                part = custom.part
                isCustomised = custom.isCustomised
                carried = custom.carried
            }
        }
        // A resolved part counts as found only when its valid flag is set.
        return when {
            carried != null -> NodeResolution(found = true, part = null, isCustomised = isCustomised, carried = carried)
            part == null -> NodeResolution(found = false, part = null, isCustomised = isCustomised, carried = null)
            else -> NodeResolution(found = part.valid, part = part, isCustomised = isCustomised, carried = null)
        }
    }

    /**
     * Flattens a part's display entries into draw elements, following symbol references
     * into other skins with the composed transform. A subtreeSize of -1 marks a drawn chunk.
     */
    private fun walk(part: PreparedPart, transform: FloatArray?, out: MutableList<WalkElement>) {
        val entries = part.model.entries
        var i = 0
        var chunkIndex = 0
        while (i < entries.size) {
            val entry = entries[i]
            // Chunk entries beyond the part's chunk list advance i but add nothing and leave the
            // chunk index unchanged.
            if (entry.subtreeSize == -1) {
                if (chunkIndex < part.model.chunks.size) out.add(WalkElement(part, chunkIndex++, transform, null))
                i++
                continue
            }
            if (entry.symbolId < 0) {
                i++
                continue
            }
            val symbol = part.context.model.symbols.getOrNull(entry.symbolId)
            // Skipping a reference to the part's own symbol keeps walk from recursing into itself
            // by that route.
            if (symbol == null || symbol == part.name) {
                i++
                continue
            }
            val custom = resolveCustom(symbol)
            val referenced = custom.part
            // A symbol with no override skips only its own entry. The entries inside its subtree
            // are then visited in turn, which keeps the default drawing.
            if (referenced == null && !custom.isCustomised) {
                i++
                continue
            }
            when {
                custom.carried != null -> {
                    // part.matrices is indexed by entry position, not by chunk index.
                    val carriedTransform = if (transform == null) part.matrices[i] else affineMultiply(transform, part.matrices[i])
                    out.add(WalkElement(null, -1, carriedTransform, custom.carried))
                }
                referenced != null && referenced.context == part.context -> {
                    // a reference into the same skin is not replaced
                    i++
                    continue
                }
                // Recursing lets a part from another layer contribute its own chunks and
                // references under the combined transform.
                referenced != null -> {
                    val combined = if (transform == null) part.matrices[i] else affineMultiply(transform, part.matrices[i])
                    walk(referenced, combined, out)
                }
            }
            // the replaced subtree is skipped, but its chunks still advance the chunk index
            val subtreeEnd = (i + 1 + max(entry.subtreeSize, 0)).coerceAtMost(entries.size)
            // Hidden or empty overrides reach here with no element added, so their subtree is
            // removed. For example, entry 3 with subtreeSize 2 followed by two chunk entries adds
            // 2 to chunkIndex, and the walk resumes at entry 6.
            for (j in i + 1 until subtreeEnd) if (entries[j].subtreeSize == -1) chunkIndex++
            i = subtreeEnd
        }
    }

    /**
     * Splits elements into groups of consecutive chunks sharing a mask; carried figures
     * are appended on their own.
     */
    private fun appendGroups(state: NodeState, elements: List<WalkElement>, scale: FloatArray, out: MutableList<ComposedEntry>) {
        if (elements.isEmpty()) return
        // The scale is composed with the node matrix once per node and reused for every draw.
        val contextTransform = affineMultiply(scale, state.matrix)
        var index = 0
        while (index < elements.size) {
            val carried = elements[index].carried
            if (carried != null) {
                appendCarried(carried, state, elements[index].transform, out)
                index++
                continue
            }
            val mask = chunkMask(elements[index])
            var end = index + 1
            // A run stops at a carried element or at the first chunk whose mask differs. Masks 1,
            // 1, 0, 1 give three groups.
            while (end < elements.size && elements[end].carried == null && chunkMask(elements[end]) == mask) end++
            val draws = (index until end).mapNotNull { slot ->
                val element = elements[slot]
                val part = element.part ?: return@mapNotNull null
                val chunk = part.model.chunks[element.chunkIndex]
                val transform = element.transform ?: identityTransform
                ComposedDraw(
                    part.context.composed,
                    chunk,
                    affineMultiply(contextTransform, transform),
                    state.multiplicative,
                    state.additive,
                    state.colorMatrix,
                    palette,
                )
            }
            // When the chunks' mask is 0, the node's own mask flags are used.
            out.add(ComposedGroup(if (mask != 0) mask else state.maskFlags, draws))
            index = end
        }
    }

    /**
     * Places a carried figure at the node, mirrored when required, replacing an earlier
     * placement of the same figure.
     */
    private fun appendCarried(name: String, state: NodeState, entryTransform: FloatArray?, out: MutableList<ComposedEntry>) {
        val carried = carriedScenes[name] ?: return
        // mounted at the node's scaled translation only
        val parent = floatArrayOf(1f, 0f, figure.look.size * state.matrix[2], 0f, 1f, figure.look.size * state.matrix[5])
        val transform = if (entryTransform == null) parent else affineMultiply(parent, entryTransform)
        if (carried.mirrored) {
            // Negating a and c flips the carried figure's local x axis, which mirrors it around
            // its own origin.
            transform[0] = -transform[0]
            transform[3] = -transform[3]
        }
        // Each carried name is placed at most once per frame, and the latest placement wins.
        out.removeAll { it is ComposedCarried && it.name == name }
        out.add(ComposedCarried(name, carried.figure, transform))
    }

    private fun chunkMask(element: WalkElement): Int {
        val part = element.part ?: return 0
        // Carried elements would report 0, but appendGroups deals with them before calling this.
        return part.model.chunks[element.chunkIndex].maskState
    }

    /**
     * Bounds of all frames, including carried figures projected through their transforms.
     */
    private fun measure(frames: List<List<ComposedEntry>>): ComposedBounds {
        // If no frame contributes a point, min stays at positive infinity and max at negative
        // infinity.
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        fun include(x: Double, y: Double) {
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
        }
        for (frame in frames) for (entry in frame) when (entry) {
            is ComposedCarried -> {
                val b = entry.figure.bounds
                // A carried figure with no points has infinite bounds. This check skips it so the
                // infinities do not spread into the outer bounds.
                if (abs(b.xMin) <= Double.MAX_VALUE) {
                    val t = entry.transform
                    // All four corners are transformed because a rotated box can reach its
                    // extremes at any corner. The visiting order does not change the result.
                    intArrayOf(0, 1, 3, 2).forEach { corner ->
                        val lx = if (corner == 0 || corner == 3) b.xMin else b.xMax
                        val ly = if (corner < 2) b.yMin else b.yMax
                        include(t[0] * lx + t[1] * ly + t[2], t[3] * lx + t[4] * ly + t[5])
                    }
                }
            }
            is ComposedGroup -> for (draw in entry.draws) {
                // A chunk with no vertices would leave infinite local bounds, so it is skipped.
                if (draw.chunk.vertexCount == 0) continue
                var bx0 = Double.POSITIVE_INFINITY
                var by0 = Double.POSITIVE_INFINITY
                var bx1 = Double.NEGATIVE_INFINITY
                var by1 = Double.NEGATIVE_INFINITY
                for (vertex in 0 until draw.chunk.vertexCount) {
                    // Positions hold x, y pairs, so vertex v of the chunk starts at index 2 ×
                    // (startVertex + v).
                    val i = 2 * (draw.chunk.startVertex + vertex)
                    val x = draw.skin.positions[i].toDouble()
                    val y = draw.skin.positions[i + 1].toDouble()
                    bx0 = min(bx0, x)
                    by0 = min(by0, y)
                    bx1 = max(bx1, x)
                    by1 = max(by1, y)
                }
                val t = draw.transform
                // The chunk's local box is transformed rather than each vertex, so under rotation
                // the result can be larger than the exact bound.
                intArrayOf(0, 1, 3, 2).forEach { corner ->
                    val lx = if (corner == 0 || corner == 3) bx0 else bx1
                    val ly = if (corner < 2) by0 else by1
                    include(t[0] * lx + t[1] * ly + t[2], t[3] * lx + t[4] * ly + t[5])
                }
            }
            else -> {}
        }
        return ComposedBounds(minX, minY, maxX, maxY)
    }
}
