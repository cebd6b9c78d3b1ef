/*
 * Defines the abstract base for chat list items: each element holds a numeric type, a scope and a
 * ChatStatement, and its id, content, text and timestamp are read and written straight through
 * that statement. The companion keeps the type constants, packs type and scope into one integer
 * and unpacks it, and turns any ChatStatement into an element through ChatElementFactory. Besides
 * chatStatement, only type, scope and interceptable are held on the element itself, and scope and
 * interceptable are transient, so Gson skips them.
 */
package com.daldario.cloud.ui.structure.elements

import androidx.annotation.IntDef
import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.google.gson.annotations.JsonAdapter

abstract class ChatElement(
    @ChatElementType type: Int, scope: StatementScope = StatementScope.UnknownScope
) : ElementModel {

    internal companion object {

        @Target(
            AnnotationTarget.TYPE,
            AnnotationTarget.TYPE_PARAMETER,
            AnnotationTarget.VALUE_PARAMETER,
            AnnotationTarget.FUNCTION,
            AnnotationTarget.PROPERTY,
            AnnotationTarget.FIELD,
            AnnotationTarget.LOCAL_VARIABLE
        )
        /**
         * Source retention means the annotation exists only for compile-time lint checks on Int
         * arguments and is absent at runtime.
         */
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(
            UndefinedElement,
            OutgoingElement,
            IncomingElement,
            CarouselElement,
            SystemMessageElement,
            FeedbackElement,
            QuickOptionsElement,
            RemovableSystemMessageElement,
            UploadElement,
        )
        annotation class ChatElementType

        const val UndefinedElement = -1
        const val DatestampElement = 0
        const val OutgoingElement = 1
        const val IncomingElement = 2
        const val CarouselElement = 3
        const val SystemMessageElement = 4
        const val FeedbackElement = 5
        const val QuickOptionsElement = 6
        const val RemovableSystemMessageElement = 8
        const val UploadElement = 9

        /**
         * Packs the type into the hundreds and the scope ordinal below them, so IncomingElement
         * (2) with ordinal 1 gives 201.
         */
        fun ChatElement.calcElementValue(): Int =
            elementType() * 100 + this.scope.ordinal

        @JvmStatic
        fun valueToType(elementValue: Int): Int = Math.floorDiv(elementValue, 100)

        /**
         * Only the last decimal digit is read, so only ordinals 0–9 come back. The floor modulo
         * undoes the packing of a negative type too (UndefinedElement with ordinal 3 is -97), and
         * an index with no StatementScope yields UnknownScope.
         */
        @JvmStatic
        fun valueToScope(elementValue: Int): StatementScope =
            StatementScope.values().getOrElse(Math.floorMod(elementValue, 10)) { StatementScope.UnknownScope }

        /**
         * T is bounded only by ChatStatement, so this always resolves to the ChatStatement
         * overload of create, which then picks the element class by the statement's runtime type.
         */
        internal fun <T : ChatStatement> T.toElement(): ContentChatElement =
            ChatElementFactory.create(this)

        /**
         * Both toElement functions compile to the same JVM signature taking a ChatStatement, so
         * this one needs a different JVM name.
         */
        @JvmName("toElementOf")
        fun toElement(statement: ChatStatement): ContentChatElement = statement.toElement()

    }

    /**
     * The primary constructor runs first with the default UnknownScope, and the assignments below
     * then overwrite content, timestamp and scope.
     */
    constructor(@ChatElementType type: Int, content: String, scope: StatementScope, timestamp: Long) : this(type) {
        this.content = content
        this.timestamp = timestamp
        this.scope = scope
    }

    /**
     * Scope is left at UnknownScope here; only the statement is replaced.
     */
    constructor(@ChatElementType type: Int, statement: ChatStatement) : this(type) {
        chatStatement = statement
    }

    /**
     * The id lives on the statement as sId, so assigning a new chatStatement also changes eId.
     */
    open var eId: String
        set(id) {
            chatStatement.sId = id
        }
        get() = chatStatement.sId

    fun elementType() = type

    fun timestamp() = timestamp

    fun elementValue() = calcElementValue()

    open var content: String
        get() = chatStatement.text
        set(value) {
            chatStatement.text = value
        }

    open var text: String
        get() = chatStatement.text
        set(value) {
            chatStatement.text = value
        }

    /**
     * Declared above the init block, so its initializer runs first and init then replaces it with
     * the constructor argument.
     */
    @Transient
    open var scope: StatementScope = StatementScope.UnknownScope

    @JsonAdapter(ChatStatementAdapter::class)
    open var chatStatement: ChatStatement = ChatStatement.empty

    var timestamp: Long
        get() = chatStatement.timestamp
        set(stamp) {
            chatStatement.timestamp = stamp
        }

    open fun isRemovable() = (this as? StorableChatElement)?.isStorageReady()?.let { !it } ?: true

    @Transient
    internal var interceptable: Boolean = true

    override fun getElemTimestamp(): Long = timestamp
    override fun getElemContent(): String = content
    override fun getElemScope(): StatementScope = scope
    override fun getElemType(): Int = type

    /**
     * This must stay above the init block: property initializers and init blocks run in
     * declaration order, so an initializer placed below would reset type to UndefinedElement after
     * init set it.
     */
    var type: Int = UndefinedElement

    init {
        this.type = type
        this.scope = scope
    }

}
