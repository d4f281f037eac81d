/*
 * Keeps an unbound property reference to PcGame.id in a file-private value.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.PcGame

private val PcGameIdReference = PcGame::id
