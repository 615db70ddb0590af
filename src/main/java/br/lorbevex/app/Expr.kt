/*
 * Parses a short arithmetic formula over named readings into a tree and evaluates it on demand.
 * parse splits the text with TOKEN into Double, String and Char tokens. Parser then builds Num,
 * Name, Neg and Bin nodes by recursive descent: sum calls product, which calls primary, so × and ÷
 * bind tighter than + and −. It also collects every name it meets. eval walks the tree on each
 * call and yields null instead of throwing.
 */
package br.lorbevex.app

/**
 * Conta segura sobre nomes de dados: + − × ÷ e parênteses, números e nomes (rpm, speed, maf…).
 * É só um parser de aritmética que lê variáveis, nada de código arbitrário.
 */
class Expr private constructor(private val root: Node, val names: Set<String>) {

    private sealed interface Node
    private class Num(val v: Double) : Node
    private class Name(val n: String) : Node
    private class Neg(val e: Node) : Node
    private class Bin(val op: Char, val a: Node, val b: Node) : Node

    fun eval(vars: Map<String, Double>): Double? = eval(root, vars)

    /**
     * Null spreads upward: a name that is absent from vars or not finite, or a zero divisor
     * anywhere, makes the whole result null. With rpm=3000, "rpm/2" gives 1500.0 and "rpm/0" gives
     * null.
     */
    private fun eval(n: Node, vars: Map<String, Double>): Double? = when (n) {
        is Num -> n.v
        is Name -> vars[n.n]?.takeIf { it.isFinite() }
        is Neg -> eval(n.e, vars)?.let { -it }
        is Bin -> {
            val a = eval(n.a, vars); val b = eval(n.b, vars)
            if (a == null || b == null) null else when (n.op) {
                '+' -> a + b
                '-' -> a - b
                '*' -> a * b
                else -> if (b != 0.0) a / b else null  // divisão por zero não vale número
            }
        }
    }

    class ParseError(message: String) : Exception(message)

    companion object {
        const val MAX_LENGTH = 120
        private val NAME = Regex("[a-z][a-z0-9_]*")
        /**
         * Each match first skips whitespace. Numbers carry no sign, so "-5" becomes '-' then 5.0,
         * which primary turns into Neg.
         */
        private val TOKEN = Regex("\\s*(?:(\\d+(?:\\.\\d+)?)|([a-z][a-z0-9_]*)|([-+*/()]))")

        fun isName(src: String): Boolean = src.trim().matches(NAME)

        @Throws(ParseError::class)
        fun parse(src: String): Expr {
            if (src.isBlank() || src.length > MAX_LENGTH) {
                throw ParseError(Str.of(R.string.expr_escreva_um_sinal_ou_uma, MAX_LENGTH))
            }
            // tokens
            val toks = ArrayList<Any>()
            var i = 0
            while (i < src.length) {
                // matchAt only matches starting exactly at i, so a character outside the grammar,
                // such as an uppercase letter, stops the scan here.
                val m = TOKEN.matchAt(src, i)
                if (m != null) {
                    val num = m.groupValues[1]; val name = m.groupValues[2]; val op = m.groupValues[3]
                    toks += when {
                        num.isNotEmpty() -> num.toDouble()
                        name.isNotEmpty() -> name
                        else -> op[0]
                    }
                    i = m.range.last + 1
                } else {
                    // Only trailing whitespace may be left unmatched; otherwise the error quotes
                    // at most 12 characters of the rest.
                    if (src.substring(i).isNotBlank()) {
                        throw ParseError(Str.of(R.string.expr_nao_entendi_use_nomes_de, src.substring(i).trim().take(12)))
                    }
                    break
                }
            }
            // parser descendente recursivo
            val p = Parser(toks)
            val node = p.sum()
            // sum stops at the first token it cannot use, so "rpm speed" parses rpm and fails here
            // quoting speed.
            if (p.pos < toks.size) throw ParseError(Str.of(R.string.expr_sobrou_no_fim_da_conta, toks[p.pos]))
            return Expr(node, p.names)
        }
    }

    private class Parser(private val toks: List<Any>) {
        var pos = 0
        val names = mutableSetOf<String>()
        private var nodes = 0
        // no máximo 64 nós por conta
        private fun count(n: Node): Node {
            // The counter is shared by the whole parse and counts numbers, names, negations and
            // operations, but not parentheses.
            if (++nodes > 64) throw ParseError(Str.of(R.string.expr_conta_grande_demais))
            return n
        }
        fun sum(): Node {
            var n = product()
            // Looping rather than recursing keeps operators left-associative: "10-2-3" becomes
            // (10-2)-3 = 5.
            while (toks.getOrNull(pos) == '+' || toks.getOrNull(pos) == '-') {
                val op = toks[pos++] as Char
                n = count(Bin(op, n, product()))
            }
            return n
        }
        private fun product(): Node {
            var n = primary()
            while (toks.getOrNull(pos) == '*' || toks.getOrNull(pos) == '/') {
                val op = toks[pos++] as Char
                n = count(Bin(op, n, primary()))
            }
            return n
        }
        private fun primary(): Node {
            val t = toks.getOrNull(pos++) ?: throw ParseError(Str.of(R.string.expr_a_conta_termina_antes_da))
            return when {
                t is Double -> count(Num(t))
                t is String -> { names += t; count(Name(t)) }
                t == '(' -> {
                    val n = sum()
                    if (toks.getOrNull(pos++) != ')') throw ParseError(Str.of(R.string.expr_falta_fechar_um_parentese))
                    n
                }
                // Unary minus goes through primary, so it binds tighter than ×: "-2*3" is
                // Neg(2)×3.
                t == '-' -> count(Neg(primary()))
                else -> throw ParseError(Str.of(R.string.expr_operador_fora_de_lugar, t))
            }
        }
    }
}
