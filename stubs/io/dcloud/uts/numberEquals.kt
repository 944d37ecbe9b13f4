/*
 * Stand-in for the app runtime's numberEquals helper: compares two Numbers by numeric value.
 */
package io.dcloud.uts

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()
