/*
 * Finds a SKU from recently ordered products that share an order product's goods id, and writes a
 * chosen SKU into a product's SKU list.
 */
package com.talderia.core.utils

import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean

object RecentlyOrderInfoMatcher {

    fun findSku(
        recentlyOrderedProducts: List<ProductBean>?,
        orderProduct: ProductBean,
        matchSku: Boolean
    ): ProductSkuBean? {
        val goodsId = orderProduct.goodsId?.takeIf { it.isNotEmpty() } ?: return null
        // A recent product with a null or empty goodsId is compared by its id instead, and a null
        // list gives no matches.
        val matchedProducts = (recentlyOrderedProducts ?: emptyList()).filter { orderedProduct ->
            (orderedProduct.goodsId?.takeIf { it.isNotEmpty() } ?: orderedProduct.id) == goodsId
        }
        if (!matchSku) {
            return matchedProducts.firstNotNullOfOrNull { matchedProduct ->
                matchedProduct.simpleGoodsSkuVOList?.firstOrNull()
            }
        }

        // The target is the order product's skuId, or failing that the id of its first listed SKU;
        // with neither, the result is null.
        val targetSkuId = orderProduct.skuId.takeIf { !it.isNullOrEmpty() }
            ?: orderProduct.simpleGoodsSkuVOList?.firstOrNull()?.id
            ?: return null
        // For each candidate, an exact SKU-id hit in its list wins; otherwise the candidate's
        // first SKU is taken, but only if the candidate's own skuId equals the target.
        return matchedProducts.firstNotNullOfOrNull { matchedProduct ->
            matchedProduct.simpleGoodsSkuVOList?.firstOrNull { candidateSku ->
                candidateSku.id == targetSkuId
            } ?: if (matchedProduct.skuId == targetSkuId) {
                matchedProduct.simpleGoodsSkuVOList?.firstOrNull()
            } else {
                null
            }
        }
    }

    fun applySku(orderProduct: ProductBean, sku: ProductSkuBean) {
        val skuList = orderProduct.simpleGoodsSkuVOList
        if (skuList.isNullOrEmpty()) {
            orderProduct.simpleGoodsSkuVOList = arrayListOf(sku)
            return
        }

        val index = skuList.indexOfFirst { it.id == sku.id }
        when {
            index >= 0 -> skuList[index] = sku
            // A single SKU with a different id is overwritten rather than joined, so a one-entry
            // list stays one entry.
            skuList.size == 1 -> skuList[0] = sku
            else -> skuList += sku
        }
    }
}
