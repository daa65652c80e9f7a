package com.talderia.core.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import com.talderia.core.constants.Constants
import com.talderia.core.data.OrderProductBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductUnitBean
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 监听软键盘收起：输入框有焦点且键盘由弹出变为隐藏时回调 listener
 */
fun addInputVisibleListener(llSearch: View, etView: EditText?,listener: (()->Unit)?): ViewTreeObserver.OnGlobalLayoutListener {
    // Starts as true so a hidden-keyboard layout before the keyboard has ever shown does not fire
    // the listener; only a shown-to-hidden change does.
    var alreadyHint = true
    // The listener holds both views only weakly; if the container is gone the height difference is
    // 0 and the layout counts as keyboard hidden.
    val llWeakReference = WeakReference(llSearch) //定义一个弱引用
    val etWeakReference = WeakReference(etView) //定义一个弱引用
    return ViewTreeObserver.OnGlobalLayoutListener {
        if(etWeakReference.get()?.hasFocus() != true) return@OnGlobalLayoutListener
        val r = Rect()
        llWeakReference.get()?.getWindowVisibleDisplayFrame(r)  //获取窗口的可见区域
        val screenHeight: Int = llWeakReference.get()?.rootView?.height ?: 0  //获取根视图的高度
        // 此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
        val heightDifference: Int = screenHeight - r.bottom
        // Pixel threshold, for example root height 2000 and visible bottom 1100 gives 900, so the
        // keyboard counts as shown; smaller gaps count as hidden.
        if (heightDifference > 200) {  //高度差大于200视为键盘弹出
            alreadyHint = false //键盘弹出
        } else { //键盘隐藏
            if(alreadyHint) return@OnGlobalLayoutListener
            alreadyHint = true
            if(etWeakReference.get()?.hasFocus() == true){
                // Posted so the callback runs after the current layout pass rather than inside it.
                etWeakReference.get()?.post { listener?.invoke() }
            }
        }
    }.also {
        // Registers itself on the container's observer; the same instance is returned so the
        // caller can remove it later.
        llWeakReference.get()?.viewTreeObserver?.addOnGlobalLayoutListener(it)
    }
}

fun ArrayList<ProductBean>?.productBeanToOrderProduct(
    isUseCostPrice: Boolean = false,
    isNeedId: Boolean = true
):ArrayList<OrderProductBean>?{
    // A null list gives null; produceDate carries the 1-based position, so index 0 becomes "1".
    return this?.mapIndexedTo(ArrayList<OrderProductBean>()) { index, item ->
        val goodsId = item.goodsId
        // Without a top-level skuId, the first SKU's id is used.
        val skuId = item.skuId ?: (item.simpleGoodsSkuVOList?.getOrNull(0)?.id)
        val skuCode = item.simpleGoodsSkuVOList?.getOrNull(0)?.skuCode
        // skuId is sent only when both ids are present; goodsId is also sent when multi_spec_flag
        // is 1.
        val validSelectedMapping = !goodsId.isNullOrEmpty() && !skuId.isNullOrEmpty()
        // Floating fields need both the system switch and the product's own float flag; otherwise
        // they are null.
        val floatingEnabled = MpsUtils.toInt(Constants.systemConfigMap["floating_conversion_enabled"]) == 1 && item.isFloat() == 1
        val isMulti = MpsUtils.toInt(Constants.systemConfigMap["multi_spec_flag"]) == 1
        OrderProductBean(
            //part1
            goodsId = if(validSelectedMapping || isMulti) goodsId else null,
            goodsName = item.goodsName,
            specName = item.specName,
            manufacturerCode = item.manufacturerCode,
            num = item.num,
            unitName = item.unitName?:"",
            remark = item.remark,
            generationRemark = item.generationRemark,
            //part2
            skuId = if (validSelectedMapping) skuId else null,
            skuCode = skuCode,
            uniqueId = item.uniqueId,
            ratio = if(floatingEnabled && item.isAdd() == true) FloatingConversionUtils.assistUnit(item)?.ratio ?: item.floatingAssistUnitRatio ?: item.ratio else item.ratio,
            sale = item.resolveSubmitOrderUnitIsSale(floatingEnabled),
            isGift = 1,
            addGiftTagIsAssistUnit = if(floatingEnabled && item.isAdd() == true) item.floatingAssistUnitIsSale else 0,
            addGiftTagIsBaseUnit = if(floatingEnabled && item.isAdd() == true) item.floatingAssistUnitIsPrice else 0,
            add = item.isAdd() ?: false,
            picUrl = item.picUrl,
            picUrls = item.picUrls,
            produceDate = "${index + 1}",
            baseNum = if(floatingEnabled) item.floatingBaseNum ?: item.baseNum ?: "" else null,
            baseUnitName = if(floatingEnabled) item.baseUnitName ?: "" else null,
            assistUnitNum = if(floatingEnabled) item.floatingAssistNum ?: item.assistUnitNum ?: "" else null,
            assistUnitName = if(floatingEnabled) item.assistUnitName ?: "" else null,
            isShenNong = if(floatingEnabled) 1 else null,
            orderGoodsBarCode = item.goodsBarCode
        ).apply {
            // id is copied only on request; unitPrice comes from costPriceLocal when
            // isUseCostPrice is true.
            if(isNeedId) id = item.id
            unitPrice = if(isUseCostPrice) item.costPriceLocal else item.unitPrice
        }
    }
}

fun ArrayList<ProductBean>?.productBeanToOrderProductForSubmit(
    orderGenerationRemark: String?,
    isUseCostPrice: Boolean = false,
    isNeedId: Boolean = true
):ArrayList<OrderProductBean>?{
    return this
        .productBeanToOrderProduct(
            isUseCostPrice = isUseCostPrice,
            isNeedId = isNeedId
        )?.apply {
            // An empty or zero assist quantity, such as "0.00", clears both assist fields.
            forEach { orderProductBean ->
                if(orderProductBean.assistUnitNum.isNullOrEmpty() || MpsUtils.toDouble(orderProductBean.assistUnitNum) == 0.0){
                    orderProductBean.assistUnitNum = null
                    orderProductBean.assistUnitName = null
                }
                // When floating conversion is enabled, rows without goodsId are always sent with
                // sale 0.
                if(FloatingConversionUtils.isEnabled() && orderProductBean.goodsId.isNullOrEmpty()){
                    orderProductBean.sale = 0
                }
            }
            // An empty order-level remark blanks every item's generationRemark to "".
            if(orderGenerationRemark.isNullOrEmpty()){
                forEach { orderProductBean ->
                    orderProductBean.generationRemark = ""
                }
            }
        }
}

/**
 * 解析提交下单时商品的 isSale：
 * - 优先使用顶层 isSale
 * - 为空时读取当前下单单位上的 isSale：浮动启用时读取当前 priceUnit，普通模式时读取当前 currentOrderUnit
 * - 仍为空时，加单商品返回 1，否则返回 null
 */
private fun ProductBean.resolveSubmitOrderUnitIsSale(floatingConversionEnabled: Boolean): Int? {
    val topLevelSale = isSale()
    if (topLevelSale != null) return topLevelSale

    val currentOrderUnit = if (floatingConversionEnabled) {
        FloatingConversionUtils.priceUnit(this)
    } else {
        resolveCurrentOrderUnit()
    }
    // Falls back to 1 for added items and null for others when no unit supplies isSale.
    return currentOrderUnit?.isSale() ?: if (isAdd() == true) 1 else null
}

/**
 * 根据商品当前 unitId / unitName，从 SKU 的 simpleGoodsUnitVOList 中解析“当前下单单位”，
 * 都未匹配时回退到单位名相同的浮动临时辅助单位。
 */
private fun ProductBean.resolveCurrentOrderUnit(): ProductUnitBean? {
    val units = simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList.orEmpty()
    // Only the first SKU's units are searched: id match, then name match, then the temporary
    // assist unit with the same name.
    return units.firstOrNull { it.id == unitId && unitId != null }
        ?: units.firstOrNull { it.unitName == unitName && unitName != null }
        ?: floatingTemporaryAssistUnit?.takeIf { it.unitName == unitName }
}

fun ArrayList<ProductBean>?.filterValidOrderProducts(isGd: Boolean = false):ArrayList<ProductBean>?{
    return this?.filterTo(ArrayList<ProductBean>()) {
        // With isGd, a row is dropped only when all four fields are empty; otherwise it needs a
        // nonzero num and a name.
        if (isGd) !(it.goodsName.isNullOrEmpty()
                && it.unitName.isNullOrEmpty()
                && it.num.isNullOrEmpty()
                && it.unitPrice.isNullOrEmpty()) else MpsUtils.toDouble(it.num) != 0.0 && !it.goodsName.isNullOrEmpty()
    }
}

fun  isEditHasValue(price:String?):Boolean{
    return try {
        // Non-numeric text falls into the catch and gives false, and so does "0.00".
        if (price.isNullOrEmpty() || price.toDouble() == 0.0) {
            false
        } else {
            true
        }
    } catch (e: Exception) {
        false
    }
}

/**
 * 获取SimpleArith.sub的值，返回处理后的字符串
 */
fun numSubStr(str1: String?, str2: String?, roundingMode: RoundingMode? = null, scale: Int? = null): String? {
    // Null operands count as 0; the default is HALF_UP at 4 decimals.
    val str1Vale = str1 ?: "0"
    val str2Vale = str2 ?: "0"
    return MpsUtils.toString(SimpleArith.sub(str1Vale,str2Vale,roundingMode ?: RoundingMode.HALF_UP, scale ?: 4))
}

/**
 * 获取SimpleArith.add的值，返回处理后的字符串
 */
fun numAddStr(str1: String?, str2: String?, roundingMode: RoundingMode? = null, scale: Int? = null): String? {
    val str1Vale = str1 ?: "0"
    val str2Vale = str2 ?: "0"
    return MpsUtils.toString(SimpleArith.add(str1Vale,str2Vale,roundingMode ?: RoundingMode.HALF_UP, scale ?: 4))
}

/**
 * 获取SimpleArith.mul的值，返回处理后的字符串
 */
fun numMulStr(str1: String?, str2: String?, roundingMode: RoundingMode? = null, scale: Int? = null): String? {
    // Operands that are still null after safeVale count as 1, so a missing factor leaves the other
    // unchanged.
    val str1Vale = str1.safeVale() ?: "1"
    val str2Vale = str2.safeVale()
    return MpsUtils.toString(SimpleArith.mul(str1Vale,str2Vale
        ?: "1",roundingMode ?: RoundingMode.HALF_UP, scale ?: 4))
}

/**
 * 获取SimpleArith.div的值，返回处理后的字符串
 */
fun numDivStr(str1: String?, str2: String?, roundingMode: RoundingMode? = RoundingMode.HALF_UP): String? {
    val str1Vale = str1.safeVale() ?: "1"
    val str2Vale = str2.safeVale()
    return MpsUtils.toString(SimpleArith.div(str1Vale,str2Vale ?: "1",roundingMode ?: RoundingMode.HALF_UP))
}

/**
 * 获取BigDecimal().divide的值（向下取整），返回BigDecimal
 */
fun numDivRound(str1: String?, str2: String?, keepDecimals: Boolean = false): BigDecimal {
    // A null or zero divisor returns the dividend unchanged instead of dividing.
    if(str2 == null || MpsUtils.toDouble(str2) == 0.0) return BigDecimal(str1 ?: "0")
    if(str1 == null) return BigDecimal.ZERO
    return if (keepDecimals) {
        // DOWN truncates toward zero: 7/2 gives 3.5000 here and 3 below, and -7/2 gives -3.
        BigDecimal(str1.safeVale()!!).divide(BigDecimal(str2.safeVale()!!),4, RoundingMode.DOWN)
    }else{
        BigDecimal(str1.safeVale()!!).divide(BigDecimal(str2.safeVale()!!),0, RoundingMode.DOWN)
    }
}

private fun String?.safeVale():String?{
    // Values flagged by checkPriceResetZero are replaced by "0" before any arithmetic.
    return if (MpsUtils.checkPriceResetZero(this)) "0" else this
}
