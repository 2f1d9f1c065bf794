package io.adn.sdk.internal.data.dto

/**
 * A bid response as the ad server sends it (JSON keys as the field names): the markup [adm] (VAST),
 * the layout config [adc], the promoted app, the screen orientation [sor] and the bid's ids.
 * Config values are strings of codes, read by BidResponseMapper.
 */
internal data class BidResponseDto(
    val id: String?,
    val bi: String?,
    val price: Double?,
    val crid: String?,
    val cid: String?,
    val adm: String,
    val sor: String?,
    val adc: AdConfigDto?,
    val promotedApp: PromotedAppDto?,
)

/** [s]: one config per creative, by index; [ecdm] end card display mode; [ece] promoted app card; [eccs] its click strategy. */
internal data class AdConfigDto(
    val s: List<CreativeConfigDto>?,
    val ecdm: String?,
    val ece: String?,
    val eccs: String?,
)

/** One creative's codes: close (cb*), mute (mb*), privacy (prb*), CTA (cta*), progress (pb*), store (skb*) and strategies. */
internal data class CreativeConfigDto(val values: Map<String, String>) {
    /**
     * Each code is null when its key was absent or JSON null. Numbers and booleans arrive as their
     * text.
     */
    val ac get() = values["ac"]
    val cbt get() = values["cbt"]
    val cbde get() = values["cbde"]
    val cbcr get() = values["cbcr"]
    val cbp get() = values["cbp"]
    val cbs get() = values["cbs"]
    val cbc get() = values["cbc"]
    val mbp get() = values["mbp"]
    val mbs get() = values["mbs"]
    val mbc get() = values["mbc"]
    val prbp get() = values["prbp"]
    val prbs get() = values["prbs"]
    val prbc get() = values["prbc"]
    val ctabe get() = values["ctabe"]
    val ctatc get() = values["ctatc"]
    val ctabp get() = values["ctabp"]
    val ctabs get() = values["ctabs"]
    val ctabc get() = values["ctabc"]
    val pbe get() = values["pbe"]
    val pbp get() = values["pbp"]
    val pbc get() = values["pbc"]
    val skbdd get() = values["skbdd"]
    val skbs get() = values["skbs"]
    val rs get() = values["rs"]
    val als get() = values["als"]
    val lce get() = values["lce"]
}

/**
 * Each field is null when the key is absent, JSON null or not a primitive.
 */
internal data class PromotedAppDto(
    val name: String?,
    val icon: String?,
    val description: String?,
    val ctaText: String?,
)
