package br.lorbevex.app

/* um slide: imagem, título e texto */
class Slide(val image: Int, val title: String, val body: String)
