/*
 * Declares one DrawableResource per svg icon as a lazily built extension property on Res.drawable,
 * plus a function that copies all of them into a map keyed by name. Each property wraps a single
 * ResourceItem whose path is MD plus "drawable/" plus the file name, and whose id is "drawable:"
 * plus that same file stem. The first read of a property runs its lazy block and caches the
 * result, so a direct read and the map filled by _collectMainDrawable0Resources return the same
 * instance. The file-level opt-in lets this file use declarations marked InternalResourceApi
 * without each declaration opting in on its own.
 */
@file:OptIn(InternalResourceApi::class)

package fr.selsalin.dostuff.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item in this file. A path is built as MD + "drawable/" + file name,
 * so "lucide_x.svg" resolves to
 * "composeResources/fr.selsalin.dostuff.generated.resources/drawable/lucide_x.svg". Changing this
 * value moves the lookup for every entry at once, so it must match where the svg files are
 * packaged.
 */
private const val MD: String = "composeResources/fr.selsalin.dostuff.generated.resources/"

@delegate:ResourceContentHash(151837097)
internal val Res.drawable.lucide_app_window: DrawableResource by lazy {
      // Runs only on the first read. Kotlin's default lazy is synchronized, so concurrent first
      // reads still build one DrawableResource. The id "drawable:lucide_app_window" is the type
      // prefix followed by the file stem, and the set holds exactly one ResourceItem, so there is
      // never another variant to choose between.
      DrawableResource("drawable:lucide_app_window", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_app_window.svg", -1, -1),
      ))
    }

/**
 * With MD interpolated, the item path here is
 * "composeResources/fr.selsalin.dostuff.generated.resources/drawable/lucide_arrow_down_wide_narrow.svg".
 * If the svg is renamed and this string is left alone, the path names a file that is not there.
 */
@delegate:ResourceContentHash(-181135662)
internal val Res.drawable.lucide_arrow_down_wide_narrow: DrawableResource by lazy {
      // The empty first set gives the item no qualifiers. The two -1 arguments fill the remaining
      // offset and size parameters of ResourceItem. Because there is one unqualified item, the
      // same file applies in every environment.
      DrawableResource("drawable:lucide_arrow_down_wide_narrow", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_arrow_down_wide_narrow.svg", -1, -1),
      ))
    }

/**
 * The stem "lucide_arrow_left" is written out separately in four places: the property name, the id
 * after "drawable:", the file name, and later the map key. Nothing in this file checks that they
 * agree, so changing one of them means changing the others too.
 */
@delegate:ResourceContentHash(-1776135967)
internal val Res.drawable.lucide_arrow_left: DrawableResource by lazy {
      DrawableResource("drawable:lucide_arrow_left", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_arrow_left.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-372808482)
internal val Res.drawable.lucide_arrow_up_down: DrawableResource by lazy {
      DrawableResource("drawable:lucide_arrow_up_down", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_arrow_up_down.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1306434011)
internal val Res.drawable.lucide_arrow_up_narrow_wide: DrawableResource by lazy {
      DrawableResource("drawable:lucide_arrow_up_narrow_wide", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_arrow_up_narrow_wide.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(119311589)
internal val Res.drawable.lucide_bookmark: DrawableResource by lazy {
      DrawableResource("drawable:lucide_bookmark", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_bookmark.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(674842891)
internal val Res.drawable.lucide_calculator: DrawableResource by lazy {
      DrawableResource("drawable:lucide_calculator", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_calculator.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1293711812)
internal val Res.drawable.lucide_check: DrawableResource by lazy {
      DrawableResource("drawable:lucide_check", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_check.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1303967591)
internal val Res.drawable.lucide_chevron_down: DrawableResource by lazy {
      DrawableResource("drawable:lucide_chevron_down", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_chevron_down.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1344403776)
internal val Res.drawable.lucide_chevron_right: DrawableResource by lazy {
      DrawableResource("drawable:lucide_chevron_right", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_chevron_right.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1418159175)
internal val Res.drawable.lucide_circle_alert: DrawableResource by lazy {
      DrawableResource("drawable:lucide_circle_alert", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_circle_alert.svg", -1, -1),
      ))
    }

/**
 * Multi-word stems keep their underscores everywhere. The id is
 * "drawable:lucide_circle_question_mark" and the file is lucide_circle_question_mark.svg, and
 * nothing here converts them to camel case or dashes.
 */
@delegate:ResourceContentHash(1786007462)
internal val Res.drawable.lucide_circle_question_mark: DrawableResource by lazy {
      DrawableResource("drawable:lucide_circle_question_mark", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_circle_question_mark.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(441003348)
internal val Res.drawable.lucide_clipboard_copy: DrawableResource by lazy {
      DrawableResource("drawable:lucide_clipboard_copy", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_clipboard_copy.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1234839554)
internal val Res.drawable.lucide_cloud_download: DrawableResource by lazy {
      DrawableResource("drawable:lucide_cloud_download", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_cloud_download.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(61169158)
internal val Res.drawable.lucide_coffee: DrawableResource by lazy {
      DrawableResource("drawable:lucide_coffee", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_coffee.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1861656887)
internal val Res.drawable.lucide_coins: DrawableResource by lazy {
      DrawableResource("drawable:lucide_coins", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_coins.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(2023048053)
internal val Res.drawable.lucide_copy: DrawableResource by lazy {
      DrawableResource("drawable:lucide_copy", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_copy.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(2070869742)
internal val Res.drawable.lucide_cpu: DrawableResource by lazy {
      DrawableResource("drawable:lucide_cpu", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_cpu.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1378516012)
internal val Res.drawable.lucide_database: DrawableResource by lazy {
      DrawableResource("drawable:lucide_database", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_database.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-238772779)
internal val Res.drawable.lucide_dices: DrawableResource by lazy {
      DrawableResource("drawable:lucide_dices", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_dices.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1147364876)
internal val Res.drawable.lucide_external_link: DrawableResource by lazy {
      DrawableResource("drawable:lucide_external_link", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_external_link.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-380229171)
internal val Res.drawable.lucide_footprints: DrawableResource by lazy {
      DrawableResource("drawable:lucide_footprints", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_footprints.svg", -1, -1),
      ))
    }

/**
 * A trailing digit is part of the stem like any other character. It gives the id
 * "drawable:lucide_gamepad_2", the file lucide_gamepad_2.svg and, further down, the map key
 * "lucide_gamepad_2".
 */
@delegate:ResourceContentHash(-1725542582)
internal val Res.drawable.lucide_gamepad_2: DrawableResource by lazy {
      DrawableResource("drawable:lucide_gamepad_2", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_gamepad_2.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-929205680)
internal val Res.drawable.lucide_grip_vertical: DrawableResource by lazy {
      DrawableResource("drawable:lucide_grip_vertical", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_grip_vertical.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1203735206)
internal val Res.drawable.lucide_hammer: DrawableResource by lazy {
      DrawableResource("drawable:lucide_hammer", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_hammer.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1935645194)
internal val Res.drawable.lucide_hard_drive: DrawableResource by lazy {
      DrawableResource("drawable:lucide_hard_drive", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_hard_drive.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1725724948)
internal val Res.drawable.lucide_image: DrawableResource by lazy {
      DrawableResource("drawable:lucide_image", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_image.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1440634376)
internal val Res.drawable.lucide_info: DrawableResource by lazy {
      DrawableResource("drawable:lucide_info", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_info.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1765715540)
internal val Res.drawable.lucide_laptop: DrawableResource by lazy {
      DrawableResource("drawable:lucide_laptop", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_laptop.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(248710618)
internal val Res.drawable.lucide_layers: DrawableResource by lazy {
      DrawableResource("drawable:lucide_layers", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_layers.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2006930389)
internal val Res.drawable.lucide_layout_grid: DrawableResource by lazy {
      DrawableResource("drawable:lucide_layout_grid", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_layout_grid.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1743815935)
internal val Res.drawable.lucide_library: DrawableResource by lazy {
      DrawableResource("drawable:lucide_library", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_library.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-27632893)
internal val Res.drawable.lucide_list: DrawableResource by lazy {
      DrawableResource("drawable:lucide_list", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_list.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1909073654)
internal val Res.drawable.lucide_lock: DrawableResource by lazy {
      DrawableResource("drawable:lucide_lock", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_lock.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1438335774)
internal val Res.drawable.lucide_minus: DrawableResource by lazy {
      DrawableResource("drawable:lucide_minus", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_minus.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1624588230)
internal val Res.drawable.lucide_panel_top: DrawableResource by lazy {
      DrawableResource("drawable:lucide_panel_top", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_panel_top.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-603677267)
internal val Res.drawable.lucide_pencil: DrawableResource by lazy {
      DrawableResource("drawable:lucide_pencil", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_pencil.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1417567417)
internal val Res.drawable.lucide_play: DrawableResource by lazy {
      DrawableResource("drawable:lucide_play", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_play.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(679301025)
internal val Res.drawable.lucide_plus: DrawableResource by lazy {
      DrawableResource("drawable:lucide_plus", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_plus.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1227650258)
internal val Res.drawable.lucide_radio: DrawableResource by lazy {
      DrawableResource("drawable:lucide_radio", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_radio.svg", -1, -1),
      ))
    }

/**
 * Nothing in this block opens the svg. It only builds the descriptor that holds the path string,
 * so reading the property does not load the icon's contents.
 */
@delegate:ResourceContentHash(1172133934)
internal val Res.drawable.lucide_refresh_cw: DrawableResource by lazy {
      DrawableResource("drawable:lucide_refresh_cw", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_refresh_cw.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(513653838)
internal val Res.drawable.lucide_rotate_ccw: DrawableResource by lazy {
      DrawableResource("drawable:lucide_rotate_ccw", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_rotate_ccw.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1578980872)
internal val Res.drawable.lucide_scale: DrawableResource by lazy {
      DrawableResource("drawable:lucide_scale", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_scale.svg", -1, -1),
      ))
    }

/**
 * This block does not run, and no DrawableResource exists for this entry, until something reads
 * Res.drawable.lucide_search or the collector below runs.
 */
@delegate:ResourceContentHash(-1690314012)
internal val Res.drawable.lucide_search: DrawableResource by lazy {
      DrawableResource("drawable:lucide_search", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_search.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(662730490)
internal val Res.drawable.lucide_server: DrawableResource by lazy {
      DrawableResource("drawable:lucide_server", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_server.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-719223982)
internal val Res.drawable.lucide_settings: DrawableResource by lazy {
      DrawableResource("drawable:lucide_settings", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_settings.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1026993950)
internal val Res.drawable.lucide_shirt: DrawableResource by lazy {
      DrawableResource("drawable:lucide_shirt", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_shirt.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-33936193)
internal val Res.drawable.lucide_shuffle: DrawableResource by lazy {
      DrawableResource("drawable:lucide_shuffle", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_shuffle.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-789994589)
internal val Res.drawable.lucide_sliders_horizontal: DrawableResource by lazy {
      DrawableResource("drawable:lucide_sliders_horizontal", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_sliders_horizontal.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1965060995)
internal val Res.drawable.lucide_square: DrawableResource by lazy {
      DrawableResource("drawable:lucide_square", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_square.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(757136296)
internal val Res.drawable.lucide_swords: DrawableResource by lazy {
      DrawableResource("drawable:lucide_swords", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_swords.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1213757418)
internal val Res.drawable.lucide_tag: DrawableResource by lazy {
      DrawableResource("drawable:lucide_tag", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_tag.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-360742451)
internal val Res.drawable.lucide_target: DrawableResource by lazy {
      DrawableResource("drawable:lucide_target", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_target.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1450257677)
internal val Res.drawable.lucide_trash_2: DrawableResource by lazy {
      DrawableResource("drawable:lucide_trash_2", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_trash_2.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1562236371)
internal val Res.drawable.lucide_trending_up: DrawableResource by lazy {
      DrawableResource("drawable:lucide_trending_up", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_trending_up.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1841417798)
internal val Res.drawable.lucide_triangle_alert: DrawableResource by lazy {
      DrawableResource("drawable:lucide_triangle_alert", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_triangle_alert.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1893037432)
internal val Res.drawable.lucide_wifi_off: DrawableResource by lazy {
      DrawableResource("drawable:lucide_wifi_off", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_wifi_off.svg", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-703235393)
internal val Res.drawable.lucide_x: DrawableResource by lazy {
      DrawableResource("drawable:lucide_x", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_x.svg", -1, -1),
      ))
    }

/**
 * Last property in the file. The declarations follow alphabetical order by stem, and so do the
 * puts below. The order has no effect on which values end up in the map.
 */
@delegate:ResourceContentHash(1908261938)
internal val Res.drawable.lucide_zap: DrawableResource by lazy {
      DrawableResource("drawable:lucide_zap", setOf(
        ResourceItem(setOf(), "${MD}drawable/lucide_zap.svg", -1, -1),
      ))
    }

/**
 * Fills the caller's map with all 59 drawables, keyed by the stem without its "drawable:" prefix;
 * for example "lucide_x" maps to Res.drawable.lucide_x. Each put replaces any value already stored
 * under the same key and leaves other keys alone, so running it twice or on a non-empty map leaves
 * one entry per name listed here. Each property read inside the call forces that entry's lazy
 * block, so the first call builds all 59 descriptors together. The InternalResourceApi marker
 * means callers must opt in as well.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // If nothing has read these properties yet, this is where the first lazy block runs. From then
  // on the map value and Res.drawable.lucide_app_window are the same object, so identity
  // comparisons between them hold.
  map.put("lucide_app_window", Res.drawable.lucide_app_window)
  map.put("lucide_arrow_down_wide_narrow", Res.drawable.lucide_arrow_down_wide_narrow)
  map.put("lucide_arrow_left", Res.drawable.lucide_arrow_left)
  map.put("lucide_arrow_up_down", Res.drawable.lucide_arrow_up_down)
  map.put("lucide_arrow_up_narrow_wide", Res.drawable.lucide_arrow_up_narrow_wide)
  map.put("lucide_bookmark", Res.drawable.lucide_bookmark)
  map.put("lucide_calculator", Res.drawable.lucide_calculator)
  map.put("lucide_check", Res.drawable.lucide_check)
  map.put("lucide_chevron_down", Res.drawable.lucide_chevron_down)
  map.put("lucide_chevron_right", Res.drawable.lucide_chevron_right)
  map.put("lucide_circle_alert", Res.drawable.lucide_circle_alert)
  map.put("lucide_circle_question_mark", Res.drawable.lucide_circle_question_mark)
  map.put("lucide_clipboard_copy", Res.drawable.lucide_clipboard_copy)
  map.put("lucide_cloud_download", Res.drawable.lucide_cloud_download)
  map.put("lucide_coffee", Res.drawable.lucide_coffee)
  map.put("lucide_coins", Res.drawable.lucide_coins)
  map.put("lucide_copy", Res.drawable.lucide_copy)
  map.put("lucide_cpu", Res.drawable.lucide_cpu)
  map.put("lucide_database", Res.drawable.lucide_database)
  map.put("lucide_dices", Res.drawable.lucide_dices)
  map.put("lucide_external_link", Res.drawable.lucide_external_link)
  map.put("lucide_footprints", Res.drawable.lucide_footprints)
  map.put("lucide_gamepad_2", Res.drawable.lucide_gamepad_2)
  map.put("lucide_grip_vertical", Res.drawable.lucide_grip_vertical)
  map.put("lucide_hammer", Res.drawable.lucide_hammer)
  map.put("lucide_hard_drive", Res.drawable.lucide_hard_drive)
  map.put("lucide_image", Res.drawable.lucide_image)
  map.put("lucide_info", Res.drawable.lucide_info)
  map.put("lucide_laptop", Res.drawable.lucide_laptop)
  map.put("lucide_layers", Res.drawable.lucide_layers)
  map.put("lucide_layout_grid", Res.drawable.lucide_layout_grid)
  map.put("lucide_library", Res.drawable.lucide_library)
  map.put("lucide_list", Res.drawable.lucide_list)
  map.put("lucide_lock", Res.drawable.lucide_lock)
  map.put("lucide_minus", Res.drawable.lucide_minus)
  // The keys are plain string literals, not derived from the properties. A mistyped key still
  // compiles and stores the icon under that wrong name, and a lookup by the intended name then
  // finds nothing.
  map.put("lucide_panel_top", Res.drawable.lucide_panel_top)
  map.put("lucide_pencil", Res.drawable.lucide_pencil)
  map.put("lucide_play", Res.drawable.lucide_play)
  map.put("lucide_plus", Res.drawable.lucide_plus)
  map.put("lucide_radio", Res.drawable.lucide_radio)
  map.put("lucide_refresh_cw", Res.drawable.lucide_refresh_cw)
  map.put("lucide_rotate_ccw", Res.drawable.lucide_rotate_ccw)
  map.put("lucide_scale", Res.drawable.lucide_scale)
  map.put("lucide_search", Res.drawable.lucide_search)
  map.put("lucide_server", Res.drawable.lucide_server)
  map.put("lucide_settings", Res.drawable.lucide_settings)
  map.put("lucide_shirt", Res.drawable.lucide_shirt)
  map.put("lucide_shuffle", Res.drawable.lucide_shuffle)
  map.put("lucide_sliders_horizontal", Res.drawable.lucide_sliders_horizontal)
  map.put("lucide_square", Res.drawable.lucide_square)
  map.put("lucide_swords", Res.drawable.lucide_swords)
  map.put("lucide_tag", Res.drawable.lucide_tag)
  map.put("lucide_target", Res.drawable.lucide_target)
  map.put("lucide_trash_2", Res.drawable.lucide_trash_2)
  map.put("lucide_trending_up", Res.drawable.lucide_trending_up)
  map.put("lucide_triangle_alert", Res.drawable.lucide_triangle_alert)
  map.put("lucide_wifi_off", Res.drawable.lucide_wifi_off)
  // Whether these entries keep the alphabetical order of the calls depends on the MutableMap the
  // caller passes. An insertion-ordered map, such as the LinkedHashMap that mutableMapOf returns,
  // keeps it; a plain HashMap does not.
  map.put("lucide_x", Res.drawable.lucide_x)
  // Last of the 59 puts. A new svg needs both a property above and a matching line here; without
  // this line it can be reached through Res.drawable but not by name through the map.
  map.put("lucide_zap", Res.drawable.lucide_zap)
}
