/*
 * Decides which contract-state icon, if any, to show for a property. The constructor values
 * default to those from SearchConditions, three flags are computed from them once at construction,
 * and selectIcon reads those flags and asks buildIcon for the chosen kind. A blank banner URL
 * turns both flags off, so then nothing is shown at all.
 */
package app.search

import app.search4.SearchConditions

/**
 * 新築マンション契約アイコン
 */
data class NewManPresentIcon(
    /** アイコンの表示種類 */
    private val isContract: Boolean = false,
    /** 契約アイコンのURL */
    private val contractIconUrl: String = SearchConditions.defaultContractIconUrl(),
    /** 契約アイコンのラベル */
    private val contractIconLabel: String = SearchConditions.defaultContractIconLabel(),
    /** 未契約アイコンのURL */
    private val noContractIconUrl: String = SearchConditions.defaultNoContractIconUrl(),
    /** 未契約アイコンのラベル */
    private val noContractIconLabel: String = SearchConditions.defaultNoContractIconLabel(),
    /** 契約済み言語対応ページ */
    private val contractBannerUrl: String = SearchConditions.defaultContractBannerUrl(),
) {

    /** アイコンの種類 */
    enum class IconKind {
        CONTRACT, // 契約
        NOT_CONTRACT // 未契約
    }

    /** アイコンの情報 */
    data class IconInformation(val kind: IconKind, val iconUrl: String, val ratio: Float, val description: String)

    /** 契約済言語対応ページURLに文字数があるかどうか */
    private val hasContractBanner = contractBannerUrl.trim().length > 0
    /** 契約アイコンを表示するか */
    private val showContractIcon = hasContractBanner && contractIconUrl.trim().length > 0
    /** 未契約アイコンを表示するかどうか */
    private val showNoContractIcon = hasContractBanner && noContractIconUrl.trim().length > 0

    /**
     * 種類に応じたアイコン情報作成
     */
    private fun buildIcon(kind: IconKind): IconInformation {
        // URL and label are trimmed here; the ratio is a fixed constant per kind, passed through
        // unchanged.
        return when (kind) {
            IconKind.CONTRACT -> {
                IconInformation(
                    kind,
                    contractIconUrl.trim(),
                    7.652174f,
                    contractIconLabel.trim()
                )
            }
            IconKind.NOT_CONTRACT -> {
                IconInformation(
                    kind,
                    noContractIconUrl.trim(),
                    7.6818180f,
                    noContractIconLabel.trim()
                )
            }
        }
    }

    /**
     * 選択されたアイコン情報
     */
    fun selectIcon(): IconInformation? {
        // Order matters: a non-blank no-contract URL lets both states show, while a contract URL
        // alone shows an icon only for contracted properties. Example: banner "b", contract URL
        // "c", no-contract URL "  " gives showNoContractIcon false and showContractIcon true, so
        // isContract false returns null.
        return when {
            showNoContractIcon -> {
                when {
                    isContract -> buildIcon(IconKind.CONTRACT)
                    else -> buildIcon(IconKind.NOT_CONTRACT)
                }
            }
            showContractIcon -> {
                when {
                    isContract -> buildIcon(IconKind.CONTRACT)
                    else -> null
                }
            }
            else -> null
        }
    }
}
