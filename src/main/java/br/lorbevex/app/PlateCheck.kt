/*
 * Carries a plate check outcome: two flags plus a list of string pairs.
 */
package br.lorbevex.app

data class PlateCheck(val valid: Boolean, val otherAccount: Boolean, val mine: List<Pair<String, String>>)
