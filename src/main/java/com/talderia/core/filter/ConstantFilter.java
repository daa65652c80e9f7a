/*
 * Defines string constants for filter groups and their options. Each group has a parent code,
 * often paired with a display name, and the options under it have child codes and names. Child
 * code values repeat across groups, so a child code is distinct only together with its parent
 * code; display names also repeat across groups that have different codes. As interface fields all
 * are implicitly public, static and final.
 */
package com.talderia.core.filter;

public interface ConstantFilter {
    String supportParentCode = "9341";

    /*VIP类型*/
    String vipTypeParentCode = "9343";
    //客户类型
    String CustomTypeParentCode = "9348";
    /**
     * Name paired with CustomTypeParentCode; most groups follow this Code/Name pairing, though
     * several codes here have no name.
     */
    String CustomTypeParentName = "客户类型";

    //商品状态
    String ListingStatusParentCode = "9351";
    /**
     * Same text as ParentCommodityStatusName, whose code is 8810 rather than 9351, so this name
     * alone does not identify one group.
     */
    String ListingStatusParentName = "商品状态";

    /*店员管理*/
    String StaffDatasParentCode = "9349";
    String StaffDatasParentName = "店员";

    /*仓库*/
    String storehouseParentCode = "9344";
    String storehouseParentName = "仓库";

    /*采购员*/
    String buyerParentCode = "9345";
    String buyerParentName = "采购员";

    //入库仓库
    String inStorageCode = "9347";
    String inStorageName = "入库仓库";

    //出库仓库
    String outStorageCode = "9346";
    String outStorageName = "出库仓库";

    //盘点管理
    String InventoryParentCode = "9352";

    //盈亏管理
    String ProfitLossCode = "9353";

    //颜色，尺码
    String ColorCode = "9354";
    String ColorName = "颜色";
    String SizeCode = "9355";
    String SizeName = "尺码";
    /**
     * StockTypeCode has no paired name.
     */
    String StockTypeCode = "9356";

    /**
     * 入库管理
     */
    String OrderTypeCode = "9357";   //采购订单类型
    String ReceiptStatusCode = "9358";  // 收货状态
    String PrintStatusCode = "9359";    //打印状态
    String ReserveOrderTypeCode = "9360";   //预约订单类型
    String SeasonParentCode = "9361";   //季节
    String ExpensesTypeParentCode = "9363"; //费用类型
    String AccountStatusParentCode = "9362";    //账户状态
    String ExpensesStatusParentCode = "9364";   //费用状态
    String ProfitLossDisplayParentCode = "9365";    //盈亏展示类型
    /**
     * From here to hasGiftProduct the codes have no display-name constant.
     */
    String YearsParentCode = "9366";
    String BrandParentCode = "9367";
    String UnitParentCode = "9368";
    String OnSaleCode = "9369";    //在售
    String AllowReturnCode = "9370";
    String hasSpecialPrice = "9371";    //有无特价
    String hasGiftProduct = "9372";
    /*往来账户*/
    String AccountsCode = "9373";
    /*渠道店铺*/
    String ParentChannelStoreListCode = "9374";
    /**
     * Same text as sendStoreName, but paired with a different code, 9374 against 9377.
     */
    String ParentChannelStoreListName = "发货门店";
    /*渠道店铺领取*/
    String ParentChannelGetListCode = "9375";
    String ParentChannelGetListName = "收货状态";
    /*收货商户/要货商户*/
    String receiveTenantCode = "9376";
    String receiveTenantName = "收货商户";
    /**
     * Second label for receiveTenantCode; both names share the code 9376, so the code alone cannot
     * tell which label was shown.
     */
    String receiveTenantName2 = "要货商户";
    /*门店列表*/
    String sendStoreCode = "9377";
    String sendStoreName = "发货门店";
    /*连锁动销*/
    String chainReviewCode = "9378";
    /*生产结算*/
    String productDueCode = "9379";
    /*参加其他活动*/
    String JoinOtherActivityCode = "9380";
    /*商品标签*/
    String storeLabelCode = "9381";
    /*商品活动*/
    String storeActivityCode = "9382";
    /*客户*/
    String lowerLevelClientCode = "9383";
    String lowerLevelClientName = "客户";
    /**
     * Alternative label that shares lowerLevelClientCode with lowerLevelClientName.
     */
    String lowerLevelChildClientName = "下级客户";
    /*分类*/
    String ParentClassifyCode = "9384";
    String ParentClassifyName = "分类";
    /*出库状态*/
    String ParentWarehouseOutStatusCode = "9385";
    String ParentWarehouseOutStatusName = "出库状态";
    /*是否分享*/
    String ParentShareCode = "9386";
    String ParentShareName = "是否分享";

    /*店铺*/
    String shopParentCode = "9654";
    /**
     * The only parent code outside the 93xx and 88xx series used elsewhere here.
     */
    String shopParentName = "店铺";
    //客户标签
    String ClientTagsParentCode = "9350";
    String ClientTagsParentName = "客户标签";

    /**
     * Same value as ChildNoCode and several other child codes, so it is told apart only by its
     * group.
     */
    String ChildClassifyCode = "0";

    //订单类型

    String ParentOrderTypeCode = "8820";
    /**
     * Same text as ParentOrderTypeListName, whose code is 8824 rather than 8820.
     */
    String ParentOrderTypeName = "订单类型";

    //第一级
    String ParentAuditCode = "8818";
    String ParentAuditName = "是否已核账";

    String ParentEditCode = "8817";
    String ParentEditName = "是否有编辑记录";

    String ParentPrintCode = "8819";
    String ParentPrintName = "是否打印";

    String ParentPurchaseWayCode = "8821";
    String ParentPurchaseWayName = "采购方式";

    //结算方式
    String ParentSettlementMethodCode = "8816";
    String ParentSettlementMethodName = "结算方式";

    //结算状态
    String ParentSettlementStatusCode = "8815";
    String ParentSettlementStatusName = "结算状态";

    //储值账户支付
    String ParentStoredValueCode = "8813";
    String ParentStoredValueName = "是否使用储值账户支付";

    String ParentOrderStatusCode = "8812";
    String ParentOrderStatusName = "订单状态";

    //商品状态
    String ParentCommodityStatusCode = "8810";
    String ParentCommodityStatusName = "商品状态";

    //供应商
    String ParentSupplerCode = "8811";
    String ParentSupplerName = "供应商";

    //余额/欠款
    String ParentBalanceCode = "8814";
    String ParentBalanceName = "结余/欠款";


    //第二级
    String ParentDeliveryStatusCode = "8822";
    String ParentDeliveryStatusName = "发货状态";

    //第三级
    String ParentOrderReserveCode = "8834";
    /**
     * Same text as ParentOrderSourceTypeName, which uses 8833 while this group uses 8834.
     */
    String ParentOrderReserveName = "订单来源";

    String ParentWarehousingStatusCode = "8823";
    String ParentWarehousingStatusName = "入库状态";

    String ParentOrderTypeListCode = "8824";
    String ParentOrderTypeListName = "订单类型";

    String ParentBillHxCode = "8836";
    String ParentBillHxName = "是否有核销记录";

    String ParentUnCollectDaysCode = "8837";
    String ParentUnCollectDaysName = "未拿货天数";
    String ParentCollectPriceCode = "8839";
    String ParentCollectPriceName = "拿货金额";
    /**
     * Its paired name, ParentCollectBalanceName, is declared further down after
     * ParentInventoryTypeName.
     */
    String ParentCollectBalanceCode = "8840";
    String ParentScoreCode = "8841";
    String ParentScoreName = "积分";

    String StockAlterStatusCode = "8838";
    String StockAlterStatusName = "库存预警状态";

    String ParentOrderSourceTypeCode = "8833";
    String ParentOrderSourceTypeName = "订单来源";


    String ParentPurchaseTypeCode = "8825";
    String ParentPurchaseTypeName = "类型";

    //第四级
    String ParentAddressCode = "8835";
    String ParentAddressName = "是否有客户地址";

    //第五级
    String ParentCustomerChurnCode = "8826";
    String ParentCustomerChurnName = "活跃/流失";

    //第六级
    String ParentPointsCode = "8827";
    String ParentPointsName = "积分情况";

    //第七级
    String ParentMemberStatusCode = "8828";
    String ParentMemberStatusName = "客户状态";

    String ParentEnabledStatusCode = "8829";
    String ParentEnabledStatusName = "启用状态";

    String ParentStockStatusCode = "8830";
    String ParentStockStatusName = "库存状态";

    String ParentInventoryStatusCode = "8831";
    String ParentInventoryStatusName = "盘点状态";

    String ParentInventoryTypeCode = "8832";
    String ParentInventoryTypeName = "盘点类型";

    //第八级
    String ParentCollectBalanceName = "余额";
    String ParentHasCustomerCode = "8842";
    String ParentHasCustomerName = "是否有下级客户";

    //第九级
    String ParentSupplierStatusCode = "8843";
    String ParentSupplierStatusName = "供应商状态";

    //公用子选项
    String ChildYesCode = "1";
    /**
     * Shared child options start here. For example ChildYesCode and ChildSmsCode are both "1", so
     * an option with childId "1" can be either and only its parentId tells them apart.
     */
    String ChildYesName = "是";
    String ChildSmsCode = "1";
    String ChildSmsName = "短信通知";
    String ChildWxCode = "2";
    String ChildWxName = "微信通知";
    String ChildNoCode = "0";
    /**
     * ChildAbolishCode is "0", yet ChildAbolishName has the same text, 已作废, as ChildAbolishedName,
     * whose code is "5".
     */
    String ChildAbolishCode = "0";
    String ChildActivatedCode = "1";
    String ChildActivatedName = "已启用";
    /**
     * ChildStopCode "2" (已停用) differs from ChildIsDisabledCode and ChildDisabledCode, which are
     * "0".
     */
    String ChildStopCode = "2";
    String ChildStopName = "已停用";
    String ChildAbolishedCode = "5";
    String ChildAbolishedName = "已作废";
    String ChildNoName = "否";
    /**
     * Settlement states use "2" for cleared and "1" for outstanding, unlike the yes/no pair where
     * "0" means no.
     */
    String ChildClearedCode = "2";
    String ChildClearedName = "已结清";
    String ChildOutstandingCode = "1";
    String ChildOutstandingName = "未结清";

    String ChildAbolishName = "已作废";
    String ChildIsActivatedCode = "1";
    String ChildIsActivatedName = "已启用";
    String ChildIsDisabledCode = "0";
    String ChildIsDisabledName = "已禁用";

    /**
     * Same value and text as ChildIsDisabledCode and its name; ChildEnableCode and its name
     * likewise repeat ChildIsActivatedCode and ChildActivatedCode with their names.
     */
    String ChildDisabledCode = "0";
    String ChildDisabledName = "已禁用";
    String ChildEnableCode = "1";
    String ChildEnableName = "已启用";


    /*订单类型*/
    String ChildOrderTypeListSalesCode = "0";
    /**
     * Order types count up from "0": sales, then return, then exchange.
     */
    String ChildOrderTypeListSalesName = "销售订单";
    String ChildOrderTypeListReturnCode = "1";
    String ChildOrderTypeListReturnName = "退货订单";
    String ChildOrderTypeListChangeCode = "2";
    String ChildOrderTypeListChangeName = "换货订单";


    //采购类型
    String ChildPurchaseTypeComeCode = "1";
    String ChildPurchaseTypeComeName = "采购入库";
    String ChildPurchaseTypeDrowCode = "2";
    String ChildPurchaseTypeDrowName = "采购退货";
    String ChildPurchaseTypeChangeCode = "3";
    String ChildPurchaseTypeChangeName = "采购换货";
    /**
     * Shares "3" with ChildPurchaseTypeChangeCode but carries a different name, 已完成.
     */
    String ChildPurchaseFinishCode = "3";
    String ChildPurchaseFinishName = "已完成";
    String ChildPurchaseAbolishedCode = "4";
    String ChildPurchaseAbolishedName = "已作废";

    //采购方式
    String ChildDirectCode = "0";
    /**
     * Purchase methods run "0" to "3"; ChildExchangeCode and its name repeat
     * ChildPurchaseTypeChangeCode and its name exactly, both "3" with 采购换货.
     */
    String ChildDirectName = "直接入库";
    String ChildPlaceCode = "1";
    String ChildPlaceName = "订货入库";
    String ChildEQCodeCode = "2";
    String ChildEQCodeName = "扫码入库";
    String ChildExchangeCode = "3";
    String ChildExchangeName = "采购换货";

    //结算状态
    String ChildWarehousingCode = "1";
    /**
     * ChildWarehousingCode and ChildReturnGoodsCode with their names repeat the purchase-type
     * pairs exactly: "1" with 采购入库 and "2" with 采购退货.
     */
    String ChildWarehousingName = "采购入库";
    String ChildReturnGoodsCode = "2";
    String ChildReturnGoodsName = "采购退货";
    String ChildSettlementCode = "3";
    String ChildSettlementName = "采购结算";
    /**
     * Shares "3" with ChildSettlementCode although the text differs.
     */
    String ChildAllocationCompletedCode = "3";
    String ChilAllocationCompletedName = "调拨完成";

    //入库状态
    String ChildWarehousingStatusNoCode = "0";
    /**
     * Three steps, "0" none stocked in, "1" partly, "2" fully.
     */
    String ChildWarehousingStatusNoName = "未入库";
    String ChildWarehousingStatusHalfCode = "1";
    String ChildWarehousingStatusHalfName = "部分入库";
    String ChildWarehousingStatusFinishCode = "2";
    String ChildWarehousingStatusFinishName = "已入库";

    //发货状态
    String ChildDeliveryStatusNoCode = "0";
    /**
     * Same three-step shape as the stock-in states: "0" none, "1" partial, "2" all shipped.
     */
    String ChildDeliveryStatusNoName = "未发货";
    String ChildDeliveryStatusHalfCode = "1";
    String ChildDeliveryStatusHalfName = "部分发货";
    String ChildDeliveryStatusFinishCode = "2";
    String ChildDeliveryStatusFinishName = "全部发货";

    String ChildWaitComeName = "待入库";
    /**
     * ChildWaitShipName and ChildHalfShipName have the same text as ChildDeliveryStatusNoName and
     * ChildDeliveryStatusHalfName, but their codes are "2" and "3" instead of "0" and "1".
     */
    String ChildWaitShipCode = "2";
    String ChildWaitShipName = "未发货";
    String ChildHalfShipCode = "3";
    String ChildHalfShipName = "部分发货";
    String ChildWaitStockCode = "1";
    String ChildWaitStockName = "待出库";
    String ChildWaitComeStockCode = "2";
    /**
     * Uses "4", while the same text 已完成 appears as ChildPurchaseFinishName with "3".
     */
    String ChildFinishCode = "4";
    String ChildFinishName = "已完成";

    //欠款
    String ChildArrearsCode = "1";
    /**
     * Arrears is "1" and balance is "3"; the group's combined label is ParentBalanceName.
     */
    String ChildArrearsName = "欠款";
    String ChildBalanceCode = "3";
    String ChildBalanceName = "结余";

    /**
     * ChildNoDisabledCode is "1", the same value as ChildEnableCode, not the "0" of the other
     * Disabled codes.
     */
    String ChildNoDisabledCode = "1";
    String ChildNoDisabledName = "未禁用";

    //打印状态
    String ChildPrintFinishCode = "1";
    /**
     * Printed is "1" and not printed is "2", unlike the yes/no pair where no is "0".
     */
    String ChildPrintFinishName = "已打印";
    String ChildPrintNoCode = "2";
    String ChildPrintNoName = "未打印";


    /**
     * No points is "0" and has points is "1".
     */
    String ChildNoPointsCode = "0";
    String ChildNoPointsName = "无积分";
    String ChildHavePointsCode = "1";
    String ChildHavePointsName = "有积分";

    //活跃/流失
    String ChildActiveCustomerCode = "0";
    /**
     * Active is "0" and lost is "1".
     */
    String ChildActiveCustomerName = "活跃客户";
    String ChildLoseCustomerCode = "1";
    String ChildLoseCustomerName = "流失客户";

    //上架状态
    String ChildListingCode = "1";
    /**
     * On shelf is "1" and off shelf is "0".
     */
    String ChildListingName = "已上架";
    String ChildNoListingCode = "0";
    String ChildNoListingName = "已下架";

    //启用状态
    String ChildNoActivatedCode = "0";
    /**
     * Shares "0" with ChildIsDisabledCode and ChildDisabledCode but its text is 未启用.
     */
    String ChildNoActivatedName = "未启用";

    //库存状态
    String ChildHaveStockCode = "0";
    /**
     * In stock is "0", out of stock "1", negative stock "2", so here "0" means the positive case.
     */
    String ChildHaveStockName = "有库存";
    String ChildNoStockCode = "1";
    String ChildNoStockName = "无库存";
    String ChildBurdenStockCode = "2";
    String ChildBurdenStockName = "负库存";

    //盘点状态
    String ChildInventoryCode = "1";
    /**
     * In progress is "1", finished "2", cancelled "0".
     */
    String ChildInventoryName = "盘点中";
    String ChildInventoryFinishCode = "2";
    String ChildInventoryFinishName = "盘点完成";
    String ChildInventoryCancelCode = "0";
    String ChildInventoryCancelName = "已取消";

    //盘点类型
    String ChildAllInventoryCode = "0";
    /**
     * Stock-count types run "0" to "3", full or partial; the bracketed part of each name sets
     * apart the two of each kind.
     */
    String ChildAllInventoryName = "全部盘点(所有)";
    String ChildPartialInventoryCode = "1";
    String ChildPartialInventoryName = "部分盘点(不变)";
    String ChildAllInventoryClassCode = "2";
    String ChildAllInventoryClassName = "全部盘点(条件)";
    String ChildPartialInventoryClearCode = "3";
    String ChildPartialInventoryClearName = "部分盘点(清零)";

    /*全部*/
    String ChildAllCode = "";
    String ChildAllName = "全部";

}
