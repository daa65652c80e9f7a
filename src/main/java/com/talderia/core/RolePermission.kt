package com.talderia.core

/**
 * 角色权限限制code
 *
 */
object RolePermission {
    /**
     * 分销单列表 分销订单
     */
    const val DISTRIBUTION_LIST = "appOrder_200011"

    /**
     * 分销单列表 打印分销
     */
    const val DISTRIBUTION_PRINT = "appOrder_200012"

    /**
     * 分销单列表 分销出仓
     */
    const val DISTRIBUTION_WAREHOUSE_OUT = "appOrder_200013"

    /**
     * 分销单列表 分销取消
     */
    const val DISTRIBUTION_CANCEL = "appOrder_200014"

    /**
     * 分销单日志 分销出仓日志
     */
    const val DISTRIBUTION_LOG = "appOrder_200015"

    /**
     * 订单中心 收银单列表
     */
    const val ORDER_CASHIER = "appOrder_200016"

    /**
     * 订单中心 营业时间设置
     */
    const val ORDER_BUSINESS_TIME = "appOrder_200017"

    /**
     * 订单中心 销售单列表
     */
    const val ORDER_SALES = "appOrder_200001"

    /**
     * 订单中心 历史销售单
     */
    const val ORDER_HISTORY = "appOrder_200002"

    /**
     * 订单中心 底部合计栏显隐
     */
    const val ORDER_BOTTOM_SUMMARY = "appOrder_200003"

    /**
     * 订单中心 销售单修改
     */
    const val ORDER_MODIFY = "appOrder_200004"

    /**
     * 订单中心 销售单取消
     */
    const val ORDER_CANCEL = "appOrder_200005"

    /**
     * 订单中心 销售单分享
     */
    const val ORDER_SHARE = "appOrder_200006"

    /**
     * 订单中心 销售单打印
     */
    const val ORDER_PRINT = "appOrder_200007"

    /**
     * 订单中心 销售单操作日志
     */
    const val ORDER_LOG = "appOrder_200008"

    /**
     * 订单中心 销售单调价
     */
    const val ORDER_CHANGE_PRICE = "appOrder_200010"

    /**
     * 商品管理
     */
    const val PRODUCT_MANAGER = "appGoods_100001"

    /**
     * 商品管理  商品新增
     */
    const val PRODUCT_ADD = "appGoods_100002"

    /**
     * 商品管理 商品修改
     */
    const val PRODUCT_MODIFY = "appGoods_100003"

    /**
     * 商品管理 仓库管理
     */
    const val PRODUCT_STOCK = "appGoods_100004"

    /**
     * 商品管理 批量操作上下架
     */
    const val PRODUCT_BATCH_ONLINE = "appGoods_100005"

    /**
     * 商品管理 批量操作禁用启用
     */
    const val PRODUCT_BATCH_OFFLINE = "appGoods_100006"

    /**
     * 商品管理 批量打印标签码
     */
    const val PRODUCT_BATCH_PRINT = "appGoods_100007"

    /**
     * 商品管理 商品日志
     */
    const val PRODUCT_LOG = "appGoods_100008"

    /**
     * 商品管理 商品导出
     */
    const val PRODUCT_EXPORT = "appGoods_100009"

    /**
     * 采购单 采购单列表
     */
    const val PURCHASE_SALES = "appPurchase_600001"

    /**
     * 采购单 历史采购单
     */
    const val PURCHASE_HISTORY = "appPurchase_600002"

    /**
     * 采购单 底部合计栏显隐
     */
    const val PURCHASE_BOTTOM_SUMMARY = "appPurchase_600003"

    /**
     * 采购单 采购单修改
     */
    const val PURCHASE_MODIFY = "appPurchase_600004"

    /**
     * 采购单 采购单关闭
     */
    const val PURCHASE_CANCEL = "appPurchase_600005"

    /**
     * 采购单 采购单分享
     */
    const val PURCHASE_SHARE = "appPurchase_600006"

    /**
     * 采购单 采购单打印
     */
    const val PURCHASE_PRINT = "appPurchase_600007"

    /**
     * 采购单 采购单操作日志
     */
    const val PURCHASE_LOG = "appPurchase_600008"

    /**
     * 采购单 采购单调价
     */
    const val PURCHASE_CHANGE_PRICE = "appPurchase_600010"

    /**
     * 采购单 营业时间设置
     */
    const val PURCHASE_BUSINESS_TIME = "appPurchase_600011"

    /**
     * 客户 客户列表
     */
    const val CUSTOMER_LIST = "appCustom_300001"

    /**
     * 客户 添加客户
     */
    const val CUSTOMER_ADD = "appCustom_300002"

    /**
     * 客户 客户信息编辑
     */
    const val CUSTOMER_EDIT = "appCustom_300003"

    /**
     * 客户 客户抹零
     */
    const val CUSTOMER_WRITE_OFF = "appCustom_300004"

    /**
     * 客户 客户管理导出列表
     */
    const val CUSTOMER_EXPORT = "appCustom_300005"

    /**
     * 客户 客户禁用启用
     */
    const val CUSTOMER_DISABLE = "appCustom_300006"

    /**
     * 客户 客户合计栏显隐
     */
    const val CUSTOMER_BOTTOM_SUMMARY = "appCustom_300007"

    /**
     * 供应商 供应商列表
     */
    const val SUPPLIER_LIST = "appSupplier_700001"

    /**
     * 供应商 添加
     */
    const val SUPPLIER_ADD = "appSupplier_700002"

    /**
     * 供应商 编辑
     */
    const val SUPPLIER_EDIT = "appSupplier_700003"

    /**
     * 供应商 供应商抹零
     */
    const val SUPPLIER_WRITE_OFF = "appSupplier_700004"

    /**
     * 供应商 对账单导出
     */
    const val SUPPLIER_BILL_EXPORT = "appSupplier_700005"

    /**
     * 供应商 禁用启用
     */
    const val SUPPLIER_DISABLE = "appSupplier_700006"

    /**
     * 供应商 供应商合计栏显影
     */
    const val SUPPLIER_BOTTOM_SUMMARY = "appSupplier_700007"

    /**
     * 费用 费用账单
     */
    const val EXPENSES = "appRevenueExpenditure_100001"

    /**
     * 费用 账簿记录
     */
    const val EXPENSES_BOOKKEEPING = "appRevenueExpenditure_100002"

    /**
     * 费用 门店支出编辑
     */
    const val STORE_EXPENSE_EDIT = "appRevenueExpenditure_100003"

    /**
     * 费用 门店支出取消
     */
    const val STORE_EXPENSE_CANCEL = "appRevenueExpenditure_100004"

    /**
     * 费用 业务时间设置
     */
    const val STORE_EXPENSE_TIME = "appRevenueExpenditure_100005"

    /**
     * 数据分析
     */
    const val DATA_STATISTICS = "appReport_400001"

    /**
     * 系统管理 员工管理
     */
    const val STAFF_MANAGEMENT = "appDispose_500001"

    /**
     * 系统管理 角色权限、
     */
    const val ROLE_PERMISSION = "appDispose_500002"

    /**
     * 系统管理 打印设置
     */
    const val PRINT_SETTINGS = "appDispose_500003"

    /**
     * 系统管理 打印模版配置
     */
    const val PRINT_TEMPLATE_CONFIG = "appDispose_500004"

    /**
     * 系统管理 费用设置
     */
    const val EXPENSE_SETTING = "appDispose_500005"

    /**
     * 系统管理 关联设置
     */
    const val ASSOCIATION_SETTING = "appDispose_500005"


}
