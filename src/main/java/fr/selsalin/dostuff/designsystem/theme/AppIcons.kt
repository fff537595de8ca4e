/*
 * Gives every icon the app draws a purpose-based name, each resolving to one Lucide drawable from
 * the generated Res.drawable accessors. Call sites ask for a role such as close or warning, so
 * changing the glyph for that role means editing one line here. Each property is a getter with no
 * backing field, so it reads Res.drawable on every access and the object holds no state of its
 * own. The result is a DrawableResource handle, which a composable still has to load, for instance
 * with painterResource, before anything is drawn. No drawable backs more than one name, so two
 * roles never share a glyph.
 */
package fr.selsalin.dostuff.designsystem.theme

import fr.selsalin.dostuff.generated.resources.Res
import fr.selsalin.dostuff.generated.resources.lucide_app_window
import fr.selsalin.dostuff.generated.resources.lucide_arrow_left
import fr.selsalin.dostuff.generated.resources.lucide_arrow_up_narrow_wide
import fr.selsalin.dostuff.generated.resources.lucide_bookmark
import fr.selsalin.dostuff.generated.resources.lucide_calculator
import fr.selsalin.dostuff.generated.resources.lucide_check
import fr.selsalin.dostuff.generated.resources.lucide_chevron_down
import fr.selsalin.dostuff.generated.resources.lucide_chevron_right
import fr.selsalin.dostuff.generated.resources.lucide_circle_alert
import fr.selsalin.dostuff.generated.resources.lucide_circle_question_mark
import fr.selsalin.dostuff.generated.resources.lucide_clipboard_copy
import fr.selsalin.dostuff.generated.resources.lucide_cloud_download
import fr.selsalin.dostuff.generated.resources.lucide_coffee
import fr.selsalin.dostuff.generated.resources.lucide_coins
import fr.selsalin.dostuff.generated.resources.lucide_copy
import fr.selsalin.dostuff.generated.resources.lucide_cpu
import fr.selsalin.dostuff.generated.resources.lucide_database
import fr.selsalin.dostuff.generated.resources.lucide_dices
import fr.selsalin.dostuff.generated.resources.lucide_external_link
import fr.selsalin.dostuff.generated.resources.lucide_footprints
import fr.selsalin.dostuff.generated.resources.lucide_gamepad_2
import fr.selsalin.dostuff.generated.resources.lucide_grip_vertical
import fr.selsalin.dostuff.generated.resources.lucide_hammer
import fr.selsalin.dostuff.generated.resources.lucide_hard_drive
import fr.selsalin.dostuff.generated.resources.lucide_image
import fr.selsalin.dostuff.generated.resources.lucide_info
import fr.selsalin.dostuff.generated.resources.lucide_laptop
import fr.selsalin.dostuff.generated.resources.lucide_layers
import fr.selsalin.dostuff.generated.resources.lucide_layout_grid
import fr.selsalin.dostuff.generated.resources.lucide_library
import fr.selsalin.dostuff.generated.resources.lucide_list
import fr.selsalin.dostuff.generated.resources.lucide_lock
import fr.selsalin.dostuff.generated.resources.lucide_minus
import fr.selsalin.dostuff.generated.resources.lucide_panel_top
import fr.selsalin.dostuff.generated.resources.lucide_pencil
import fr.selsalin.dostuff.generated.resources.lucide_play
import fr.selsalin.dostuff.generated.resources.lucide_plus
import fr.selsalin.dostuff.generated.resources.lucide_radio
import fr.selsalin.dostuff.generated.resources.lucide_refresh_cw
import fr.selsalin.dostuff.generated.resources.lucide_rotate_ccw
import fr.selsalin.dostuff.generated.resources.lucide_scale
import fr.selsalin.dostuff.generated.resources.lucide_search
import fr.selsalin.dostuff.generated.resources.lucide_server
import fr.selsalin.dostuff.generated.resources.lucide_settings
import fr.selsalin.dostuff.generated.resources.lucide_shirt
import fr.selsalin.dostuff.generated.resources.lucide_shuffle
import fr.selsalin.dostuff.generated.resources.lucide_sliders_horizontal
import fr.selsalin.dostuff.generated.resources.lucide_square
import fr.selsalin.dostuff.generated.resources.lucide_swords
import fr.selsalin.dostuff.generated.resources.lucide_tag
import fr.selsalin.dostuff.generated.resources.lucide_target
import fr.selsalin.dostuff.generated.resources.lucide_trash_2
import fr.selsalin.dostuff.generated.resources.lucide_trending_up
import fr.selsalin.dostuff.generated.resources.lucide_triangle_alert
import fr.selsalin.dostuff.generated.resources.lucide_wifi_off
import fr.selsalin.dostuff.generated.resources.lucide_x
import fr.selsalin.dostuff.generated.resources.lucide_zap

import org.jetbrains.compose.resources.DrawableResource

/** Lucide icons, bundled as drawable resources. */
object AppIcons {
    // Actions
    val close: DrawableResource get() = Res.drawable.lucide_x
    val back: DrawableResource get() = Res.drawable.lucide_arrow_left
    val listView: DrawableResource get() = Res.drawable.lucide_list
    val gridView: DrawableResource get() = Res.drawable.lucide_layout_grid
    val play: DrawableResource get() = Res.drawable.lucide_play
    val forge: DrawableResource get() = Res.drawable.lucide_hammer
    /**
     * minimize, maximize and restore make up the window-control set: a bar, a single square, and
     * the overlapping-squares lucide_copy glyph for restore.
     */
    val minimize: DrawableResource get() = Res.drawable.lucide_minus
    val maximize: DrawableResource get() = Res.drawable.lucide_square
    val restore: DrawableResource get() = Res.drawable.lucide_copy
    /**
     * Uses the clipboard glyph because lucide_copy already backs restore; pointing both at
     * lucide_copy would make copy and restore look identical.
     */
    val copy: DrawableResource get() = Res.drawable.lucide_clipboard_copy
    val settings: DrawableResource get() = Res.drawable.lucide_settings
    val info: DrawableResource get() = Res.drawable.lucide_info
    // Library
    val encyclopedia: DrawableResource get() = Res.drawable.lucide_library
    /**
     * help uses the question-mark circle while info uses lucide_info, so the two stay
     * distinguishable when shown together.
     */
    val help: DrawableResource get() = Res.drawable.lucide_circle_question_mark
    val edit: DrawableResource get() = Res.drawable.lucide_pencil
    val delete: DrawableResource get() = Res.drawable.lucide_trash_2

    // Catalog — item & content kinds
    val stuff: DrawableResource get() = Res.drawable.lucide_shirt
    val calculator: DrawableResource get() = Res.drawable.lucide_calculator
    val damage: DrawableResource get() = Res.drawable.lucide_swords
    val jets: DrawableResource get() = Res.drawable.lucide_dices
    val professionXp: DrawableResource get() = Res.drawable.lucide_trending_up
    val external: DrawableResource get() = Res.drawable.lucide_external_link
    val builds: DrawableResource get() = Res.drawable.lucide_bookmark

    // Navigation / controls
    val search: DrawableResource get() = Res.drawable.lucide_search
    val filter: DrawableResource get() = Res.drawable.lucide_sliders_horizontal
    /**
     * Only an ascending sort glyph is defined; showing a descending state needs a new entry with
     * its own drawable import.
     */
    val sortAscending: DrawableResource get() = Res.drawable.lucide_arrow_up_narrow_wide
    val chevronDown: DrawableResource get() = Res.drawable.lucide_chevron_down
    val chevronRight: DrawableResource get() = Res.drawable.lucide_chevron_right
    val check: DrawableResource get() = Res.drawable.lucide_check
    val add: DrawableResource get() = Res.drawable.lucide_plus
    /**
     * Adding a glyph means importing its generated accessor above and adding a getter here; the
     * accessor exists only if a drawable with that name is bundled in the resources.
     */
    val refresh: DrawableResource get() = Res.drawable.lucide_refresh_cw

    // States
    val error: DrawableResource get() = Res.drawable.lucide_circle_alert
    /**
     * Severity is told apart by outline: error sits in a circle and warning in a triangle, both
     * from the alert family.
     */
    val warning: DrawableResource get() = Res.drawable.lucide_triangle_alert
    /**
     * The vertical grip is listed among states although it names a drag handle; grouping in this
     * object is only for reading and changes nothing at runtime.
     */
    val dragHandle: DrawableResource get() = Res.drawable.lucide_grip_vertical

    // Data sources
    val database: DrawableResource get() = Res.drawable.lucide_database

    // Version / install management: patch tag, disk footprint, download,
    // game, artwork placeholder and offline state.
    val version: DrawableResource get() = Res.drawable.lucide_tag
    val storage: DrawableResource get() = Res.drawable.lucide_hard_drive
    val download: DrawableResource get() = Res.drawable.lucide_cloud_download
    val game: DrawableResource get() = Res.drawable.lucide_gamepad_2
    val artwork: DrawableResource get() = Res.drawable.lucide_image
    /**
     * offline is the only network-state glyph; no online counterpart is defined here.
     */
    val offline: DrawableResource get() = Res.drawable.lucide_wifi_off

    // Set Detail — set-only dimensions
    val weight: DrawableResource get() = Res.drawable.lucide_scale
    val objective: DrawableResource get() = Res.drawable.lucide_target
    val actionPoints: DrawableResource get() = Res.drawable.lucide_zap
    val movementPoints: DrawableResource get() = Res.drawable.lucide_footprints
    val substitute: DrawableResource get() = Res.drawable.lucide_shuffle

    // Sniff panel
    val processor: DrawableResource get() = Res.drawable.lucide_cpu
    /**
     * reset uses a counter-clockwise arrow while refresh uses the clockwise one, so the two
     * actions stay visually apart.
     */
    val reset: DrawableResource get() = Res.drawable.lucide_rotate_ccw
    val runtime: DrawableResource get() = Res.drawable.lucide_coffee
    val toolkit: DrawableResource get() = Res.drawable.lucide_layers
    val window: DrawableResource get() = Res.drawable.lucide_app_window
    val machine: DrawableResource get() = Res.drawable.lucide_laptop
    val session: DrawableResource get() = Res.drawable.lucide_panel_top

    // Status bar
    val prices: DrawableResource get() = Res.drawable.lucide_coins
    /**
     * server and listening are separate glyphs, a server rack and a radio signal, so a status bar
     * can show both at once without confusion.
     */
    val server: DrawableResource get() = Res.drawable.lucide_server
    val listening: DrawableResource get() = Res.drawable.lucide_radio
    val lock: DrawableResource get() = Res.drawable.lucide_lock
}
