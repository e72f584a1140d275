/*
 * One syntax tree node with its type, String-index range, children and field label. Each node
 * links its children back to itself as it is constructed, so the tree can be climbed as well as
 * walked. The helpers look children up by field name or type, walk the subtree in document order
 * or climb ancestors, and several are alternate names for the same values.
 */
package app.graphql

/**
 * One node of a syntax tree, built once per parse. Positions are String indices into the parsed
 * text. [fieldLabel] is the field name the node has in its parent.
 */
class ParseNode(
    val type: String,
    val startOffset: Int,
    val endOffset: Int,
    val children: List<ParseNode> = emptyList(),
    internal var fieldLabel: String? = null,
    @get:JvmName("named") val isNamed: Boolean = true,
    val isError: Boolean = false,
    private val missing: Boolean = false,
) {
    /**
     * Set only by the parent's init block, so a root keeps null; children are built first and get
     * their link when the parent is constructed.
     */
    private var parent: ParseNode? = null

    init {
        children.forEach { it.parent = this }
    }

    fun type(): String = type
    fun nodeType(): String = type
    fun children(): List<ParseNode> = children
    fun elements(): List<ParseNode> = children
    /**
     * Drops anonymous tokens such as punctuation and keywords.
     */
    fun namedChildren(): List<ParseNode> = children.filter { it.isNamed }
    fun firstNamedChild(): ParseNode? = children.firstOrNull { it.isNamed }

    /** The child whose field name is [name], else the first child of type [name]. */
    fun child(name: String): ParseNode? = field(name) ?: firstChildOfType(name)
    /**
     * Returns the first match in child order, not in the order of types.
     */
    fun findChild(vararg types: String): ParseNode? = children.firstOrNull { it.type in types }
    fun firstChildOfType(type: String): ParseNode? = findChild(type)
    /**
     * Field labels compare exactly, and the first match wins.
     */
    fun field(name: String): ParseNode? = children.firstOrNull { it.fieldLabel == name }
    fun fieldName(): String? = fieldLabel
    fun parent(): ParseNode? = parent

    /** This node and everything under it, in document order. */
    fun descendants(): Sequence<ParseNode> = sequenceOf(this) + children.asSequence().flatMap { it.descendants() }
    fun walk(): Sequence<ParseNode> = descendants()
    /**
     * Starts at the parent, so this node is excluded.
     */
    fun ancestors(): Sequence<ParseNode> = generateSequence(parent) { it.parent }

    fun isNamed(): Boolean = isNamed
    fun isMissing(): Boolean = missing

    fun start(): Int = startOffset
    fun end(): Int = endOffset
    fun startOffset(): Int = startOffset
    fun endOffset(): Int = endOffset
}
