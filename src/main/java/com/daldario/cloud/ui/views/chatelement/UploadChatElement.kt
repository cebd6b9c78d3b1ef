/*
 * UploadChatStatement wraps a FileUploadInfo in a ChatStatement whose text is the file's name.
 * UploadChatElement is the outgoing element built either from such a statement or from an existing
 * content element. It reads the upload info back from whatever statement it ends up holding.
 */
package com.daldario.cloud.ui.views.chatelement

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.utils.FileUploadInfo
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ContentChatElement
import com.daldario.cloud.ui.structure.elements.OutgoingElementModel

/**
 * A file the user sends: the statement carries the file's details.
 */
open class UploadChatStatement @JvmOverloads constructor(
    val uploadInfo: FileUploadInfo? = null,
    scope: StatementScope = StatementScope.UnknownScope
) : ChatStatement(uploadInfo?.name ?: "", scope = scope)

/**
 * The element of a file the user sends (type 9).
 */
open class UploadChatElement : ContentChatElement, OutgoingElementModel {
    /**
     * Both constructors tag the element as ChatElement.UploadElement.
     */
    constructor(statement: UploadChatStatement) : super(ChatElement.UploadElement, statement)

    constructor(element: ContentChatElement) : super(ChatElement.UploadElement, element)

    /**
     * This is null whenever the held statement isn't an UploadChatStatement or carries no upload
     * info.
     */
    val uploadInfo: FileUploadInfo?
        get() = (chatStatement as? UploadChatStatement)?.uploadInfo

    override fun getElemType(): Int = elementType()
}
