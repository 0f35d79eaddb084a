/*
 * Turns meson.build source into a MesonNode tree in two passes: a tokenizer that scans the whole
 * text once into a flat token list, then a recursive-descent parser that walks that list with a
 * single cursor. The tokenizer emits an `eol` token only for a new line outside brackets, so the
 * block loop can treat `eol` as the statement separator. Statements come from block and statement,
 * and expressions from the chain expression, binary, unary and primary, from the loosest operator
 * to the tightest. Each node keeps the offsets it spans and its starting line, so MesonTree can
 * slice the text back out. The first unexpected token aborts the whole parse through fail.
 */
package app.buildgraph

/**
 * Parses a `meson.build` file into a [MesonTree].
 *
 * A call `name(...)` is a `normal_command` whose child `command` is the called name; each
 * positional argument is a `variableunit` holding the argument's expression, and each keyword
 * argument a `pair` with children `key` and `value`. An assignment `x = ...` or `x += ...` is an
 * `operatorunit` holding the assigned expression and the value. Values are `identifier`, `string`
 * (its text with the quotes), `number`, `boolean`, `list` (the elements as its children),
 * `dictionary`, `method_expression` (`a.b(...)`, not a `normal_command`), `index_expression` and
 * operator expressions; `if` and `foreach` blocks hold their statements. Comments are skipped,
 * and new lines inside brackets don't end a statement. A syntax error throws
 * [IllegalArgumentException].
 */
object MesonSyntax {
    /**
     * Tokenizing runs when Parser is constructed, so an unclosed string or a stray character fails
     * before any statement is parsed.
     */
    fun parse(text: String): MesonTree = MesonTree(text, Parser(text).file())

    /**
     * kind is a category (`identifier`, `string`, `number`, `eol`, `eof`) or, for punctuation, the
     * operator text itself; start and end are half-open offsets into the text.
     */
    private class Token(val kind: String, val start: Int, val end: Int, val line: Int)

    /**
     * Two-character operators come before their one-character prefixes because the tokenizer takes
     * the first match, so `a == b` yields one `==` token rather than two `=` tokens.
     */
    private val OPERATORS = listOf("==", "!=", "<=", ">=", "+=", "(", ")", "[", "]", "{", "}", ",", ":", ".", "+", "-", "*", "/", "%", "=", "<", ">", "?")
    private val COMPARISONS = setOf("==", "!=", "<", ">", "<=", ">=", "in")
    /**
     * Words that close a block; block rejects them where none is expected, so a stray `endif` at
     * the top level fails instead of being read as an identifier.
     */
    private val BLOCK_ENDS = setOf("elif", "else", "endif", "endforeach")

    private class Parser(private val text: String) {
        private val tokens = tokenize()
        private var pos = 0

        private fun tokenize(): List<Token> {
            val result = mutableListOf<Token>()
            var i = 0
            var line = 1
            // New lines inside (), [] and {} are plain white space.
            var depth = 0
            while (i < text.length) {
                val c = text[i]
                val start = i
                when {
                    c == '\n' -> {
                        // The line counter still advances inside brackets, even though no `eol`
                        // token is produced there.
                        if (depth == 0) result += Token("eol", i, i + 1, line)
                        line++
                        i++
                    }
                    c.isWhitespace() -> i++
                    c == '#' -> while (i < text.length && text[i] != '\n') i++
                    c == '\'' || (c == 'f' && text.startsWith("'", i + 1)) -> {
                        if (c == 'f') i++
                        if (text.startsWith("'''", i)) {
                            val close = text.indexOf("'''", i + 3)
                            if (close < 0) fail(line, "unclosed string")
                            i = close + 3
                        } else {
                            i++
                            while (i < text.length && text[i] != '\'') {
                                if (text[i] == '\n') fail(line, "unclosed string")
                                // A backslash skips the next character, so in `'it\'s'` the
                                // escaped quote does not end the string.
                                i += if (text[i] == '\\') 2 else 1
                            }
                            if (i >= text.length) fail(line, "unclosed string")
                            i++
                        }
                        result += Token("string", start, i, line)
                        // The line is advanced only after the token is added, so a triple-quoted
                        // string spanning lines keeps its starting line, and later tokens get the
                        // right one.
                        line += text.substring(start, i).count { it == '\n' }
                    }
                    c.isLetter() || c == '_' -> {
                        while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                        result += Token("identifier", start, i, line)
                    }
                    c.isDigit() -> {
                        // Letters and underscores are taken too, so `0x1F` or `10_000` is one
                        // `number` token whose value is not checked.
                        while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                        result += Token("number", start, i, line)
                    }
                    else -> {
                        val op = OPERATORS.firstOrNull { text.startsWith(it, i) } ?: fail(line, "unexpected '$c'")
                        if (op in setOf("(", "[", "{")) depth++
                        if (op in setOf(")", "]", "}")) depth = maxOf(0, depth - 1)
                        i += op.length
                        result += Token(op, start, i, line)
                    }
                }
            }
            // The final `eof` token is never passed, because next stays on it, so reading `token`
            // at the end of input stays in range.
            result += Token("eof", text.length, text.length, line)
            return result
        }

        private val token get() = tokens[pos]
        private fun word(t: Token = token) = text.substring(t.start, t.end)
        private fun isWord(vararg words: String) = token.kind == "identifier" && word() in words
        // Returns the current token and advances, except on `eof`, where the cursor stays put.
        private fun next(): Token = tokens[pos].also { if (it.kind != "eof") pos++ }
        private fun expect(kind: String): Token = if (token.kind == kind) next() else fail(token.line, "expected '$kind', found '${word()}'")

        // end defaults to the last child's end; callers that close with a keyword or bracket pass
        // its end, which also covers an empty list.
        private fun node(kind: String, first: Token, children: List<MesonNode>, end: Int = children.last().end, field: String? = null) =
            MesonNode(kind, first.start, end, first.line, children, field)

        private fun leaf(kind: String, t: Token, field: String? = null) = MesonNode(kind, t.start, t.end, t.line, field = field)

        // Fields are read-only, so a field name is given by copying the node; ids are not copied
        // because MesonTree assigns them after parsing.
        private fun MesonNode.named(field: String) = MesonNode(kind, start, end, line, children(), field, mode)

        fun file(): MesonNode {
            val statements = block(emptySet())
            if (token.kind != "eof") fail(token.line, "unexpected '${word()}'")
            return MesonNode("build_definition", 0, text.length, 1, statements)
        }

        /** Statements until the end of the file or one of the words in [ends]. */
        private fun block(ends: Set<String>): List<MesonNode> {
            val statements = mutableListOf<MesonNode>()
            while (true) {
                // Blank lines and comment-only lines reach here as repeated `eol` tokens and are
                // skipped.
                while (token.kind == "eol") next()
                if (token.kind == "eof" || isWord(*ends.toTypedArray())) return statements
                if (isWord(*BLOCK_ENDS.toTypedArray())) fail(token.line, "unexpected '${word()}'")
                statements += statement()
                // Requiring `eol` after each statement makes `a = 1 b = 2` on one line fail with
                // "expected 'eol'".
                if (token.kind != "eof") expect("eol")
            }
        }

        private fun statement(): MesonNode {
            val first = token
            return when {
                isWord("if") -> {
                    // Children are flat: each condition followed directly by its branch's
                    // statements, then the else statements, with no node marking where a branch
                    // starts.
                    val parts = mutableListOf<MesonNode>()
                    while (isWord("if", "elif")) {
                        next()
                        parts += expression()
                        parts += block(setOf("elif", "else", "endif"))
                    }
                    if (isWord("else")) {
                        next()
                        parts += block(setOf("endif"))
                    }
                    if (!isWord("endif")) fail(token.line, "expected 'endif'")
                    // Consuming `endif` here makes the node's span include it.
                    node("if_condition", first, parts, next().end)
                }
                isWord("foreach") -> {
                    next()
                    // One loop variable, or two for `foreach k, v : d`, then the iterated
                    // expression, then the body statements flattened in.
                    val parts = mutableListOf(leaf("identifier", expect("identifier")))
                    if (token.kind == ",") {
                        next()
                        parts += leaf("identifier", expect("identifier"))
                    }
                    expect(":")
                    parts += expression()
                    parts += block(setOf("endforeach"))
                    if (!isWord("endforeach")) fail(token.line, "expected 'endforeach'")
                    node("foreach_command", first, parts, next().end)
                }
                isWord("break", "continue") -> leaf("keyword", next())
                else -> {
                    val target = expression()
                    // `=` and `+=` give the same node kind; only the node's text shows which
                    // operator was used.
                    if (token.kind == "=" || token.kind == "+=") {
                        next()
                        node("operatorunit", first, listOf(target, expression()))
                    } else target
                }
            }
        }

        private fun expression(): MesonNode {
            val condition = binary(0)
            if (token.kind != "?") return condition
            next()
            // then and otherwise recurse into expression, so `a ? b : c ? d : e` groups as `a ? b
            // : (c ? d : e)`.
            val then = expression()
            expect(":")
            val otherwise = expression()
            return MesonNode("conditional_expression", condition.start, otherwise.end, condition.line, listOf(condition, then, otherwise))
        }

        /** Binary operators by level: `or`, `and`, comparisons, `+ -`, `* / %`. */
        private fun binary(level: Int): MesonNode {
            if (level == 5) return unary()
            // The loop makes each level left-associative: `1 - 2 - 3` becomes `(1 - 2) - 3`. The
            // operator itself is not a child, so a binary_expression holds only its two operands.
            var left = binary(level + 1)
            while (true) {
                val matches = when (level) {
                    0 -> isWord("or")
                    1 -> isWord("and")
                    // `not` counts here only when followed by `in`; otherwise it is left for
                    // unary. Reading tokens[pos + 1] stays in range because the current token is
                    // an identifier, so `eof` still lies ahead.
                    2 -> token.kind in COMPARISONS || isWord("in") || (isWord("not") && tokens[pos + 1].let { it.kind == "identifier" && word(it) == "in" })
                    3 -> token.kind == "+" || token.kind == "-"
                    else -> token.kind == "*" || token.kind == "/" || token.kind == "%"
                }
                if (!matches) return left
                // For `not in`, this skips `not`, and the next line skips `in`.
                if (isWord("not")) next()
                next()
                val right = binary(level + 1)
                left = MesonNode("binary_expression", left.start, right.end, left.line, listOf(left, right))
            }
        }

        private fun unary(): MesonNode {
            // Unary binds tighter than any binary operator but looser than calls and indexing, so
            // `-a.b()` negates the call's result; recursion allows `not not x`.
            if (isWord("not") || token.kind == "-") {
                val first = next()
                return node("unary_expression", first, listOf(unary()))
            }
            var value = primary()
            // The loop nests postfix forms, so `a.b()[0].c()` builds method, index and method
            // nodes in turn, each spanning from `a`.
            while (true) {
                value = when (token.kind) {
                    "." -> {
                        next()
                        val method = leaf("identifier", expect("identifier"), "method")
                        expect("(")
                        val arguments = arguments()
                        MesonNode("method_expression", value.start, expect(")").end, value.line, listOf(value.named("object"), method) + arguments)
                    }
                    "[" -> {
                        next()
                        val index = expression()
                        MesonNode("index_expression", value.start, expect("]").end, value.line, listOf(value, index))
                    }
                    else -> return value
                }
            }
        }

        private fun primary(): MesonNode {
            val first = token
            return when (first.kind) {
                "identifier" -> {
                    next()
                    when {
                        word(first) == "true" || word(first) == "false" -> leaf("boolean", first)
                        // An identifier is a call only when `(` follows it directly as the next
                        // token.
                        token.kind == "(" -> {
                            next()
                            val children = listOf(leaf("identifier", first, "command")) + arguments()
                            node("normal_command", first, children, expect(")").end)
                        }
                        else -> leaf("identifier", first)
                    }
                }
                "string", "number" -> leaf(first.kind, next())
                "(" -> {
                    next()
                    // Parentheses make no node of their own, so the inner expression's span leaves
                    // them out.
                    expression().also { expect(")") }
                }
                "[" -> {
                    next()
                    val elements = mutableListOf<MesonNode>()
                    while (token.kind != "]") {
                        elements += expression()
                        // After a comma the loop checks for `]` again, so a trailing comma as in
                        // `['a', 'b',]` is accepted.
                        if (token.kind != "]") expect(",")
                    }
                    node("list", first, elements, next().end)
                }
                "{" -> {
                    next()
                    val entries = mutableListOf<MesonNode>()
                    while (token.kind != "}") {
                        val key = expression()
                        expect(":")
                        val value = expression()
                        entries += MesonNode("dictionary_entry", key.start, value.end, key.line, listOf(key.named("key"), value.named("value")))
                        if (token.kind != "}") expect(",")
                    }
                    node("dictionary", first, entries, next().end)
                }
                else -> fail(first.line, "unexpected '${word(first)}'")
            }
        }

        /** The arguments of a call up to its `)`: positional ones as `variableunit`, keyword ones as `pair`. */
        private fun arguments(): List<MesonNode> {
            val result = mutableListOf<MesonNode>()
            while (token.kind != ")") {
                // Two-token lookahead: an identifier followed by `:` starts a keyword argument.
                // pos + 1 stays in range because the current token is not `eof`; a trailing comma
                // before `)` is accepted.
                result += if (token.kind == "identifier" && tokens[pos + 1].kind == ":") {
                    val key = leaf("identifier", next(), "key")
                    next()
                    val value = expression().named("value")
                    MesonNode("pair", key.start, value.end, key.line, listOf(key, value))
                } else {
                    val value = expression()
                    MesonNode("variableunit", value.start, value.end, value.line, listOf(value))
                }
                if (token.kind != ")") expect(",")
            }
            return result
        }
    }

    /**
     * Returning Nothing lets a call stand in any expression position, as in the elvis fallbacks
     * above; the message carries the 1-based line.
     */
    private fun fail(line: Int, message: String): Nothing = throw IllegalArgumentException("meson.build line $line: $message")
}
