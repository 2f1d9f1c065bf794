package io.adn.sdk.publisher

/** The mediation that loads the SDK; [value] is what diagnostics report. */
public enum class AdnMediationType(public val value: String) {
    /**
     * value strings go into diagnostics, so keep them unchanged when renaming constants.
     */
    NONE("none"),
    MAX("max"),
    ADMOB("admob"),
    LEVELPLAY("levelplay"),
}
