package br.lorbevex.app

/**
 * Estados do ciclo da largada.
 */
enum class LaunchState { OFF, GOTO, STAGED, COUNT, GO, DONE, FALSE_START, NO_REACTION }
