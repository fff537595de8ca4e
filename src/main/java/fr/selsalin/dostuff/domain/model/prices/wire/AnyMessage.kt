package fr.selsalin.dostuff.domain.model.prices.wire

/**
 * An unwrapped `Any` envelope, see [AnyEnvelope].
 */
class AnyMessage(
    /** `type_url` with its `type.ankama.com/` prefix stripped. */
    private val typeName: String,
    /** The serialized message, opaque except to the recognizers that know its type. */
    val payload: ByteArray,
)
