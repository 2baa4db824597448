/*
 * Display model pairing a title and line with ordered steps and a failure flag.
 */
package org.telnotix.wallet

data class JoinRoad(val title: String, val line: String, val steps: List<ProgressStep>, val failed: Boolean = false)
