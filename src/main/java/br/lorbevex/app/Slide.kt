package br.lorbevex.app

/* um slide: imagem, título e texto */
private class Slide(val image: Int, val title: String, val body: String)
