/*
 * Holds three lists of MarketTrack: mine, received and market.
 */
package br.lorbevex.app

class Market(val mine: List<MarketTrack>, val received: List<MarketTrack>, val market: List<MarketTrack>)
