package com.quadarix.atiende.ui

/** Content type por defecto: null para cualquier item. */
internal object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
