/*
 * Lists twelve controller actions and marks which of them are directional.
 */
package dev.renvaro.android.controller

/** Semantic controller actions. */
enum class ControllerCommand {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    CONFIRM,
    CANCEL,
    PREV_BOX,
    NEXT_BOX,
    NEXT_GAME,
    BULK_SELECT,
    OVERVIEW,
    MENU;

    /**
     * True only for UP, DOWN, LEFT and RIGHT; every other action is non-directional.
     */
    val isDirectional: Boolean
        get() = this == UP || this == DOWN || this == LEFT || this == RIGHT
}
