package com.talderia.simple_order.my

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.peltafen.view.view.ActionSheetDialog
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.oss.OssUploadUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.form.ProductSkuBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.scan.CaptureHwActivity
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList

/**
 * 新增/编辑商品。"type" 0 adds a goods with one unit and price; 1 edits the goods in "ProductBean",
 * loaded again by its id. Saved, the goods goes back in "editedProduct".
 */
class SimpleGoodsAddActivity : BaseActivity() {

    private val REQUEST_CAPTURE = 100
    private val REQUEST_PICK = 101
    private val REQUEST_SCAN = 102

    private lateinit var etName: EditText
    private lateinit var etBarCode: EditText
    private lateinit var etUnit: EditText
    private lateinit var etPrice: EditText
    private lateinit var ivPic: ImageView

    /** The goods being edited, null when adding. */
    private var product: ProductBean? = null
    private var picUrl: String? = null
    private var tempFile: File? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_goods_add
    }

    override fun initView() {
        super.initView()
        etName = findViewById(R.id.et_name)
        etBarCode = findViewById(R.id.et_bar_code)
        etUnit = findViewById(R.id.et_unit)
        etPrice = findViewById(R.id.et_price)
        ivPic = findViewById(R.id.iv_pic)
        val isEdit = intent.getIntExtra("type", 0) == 1
        findViewById<TextView>(R.id.tv_title).text = if (isEdit) "编辑商品" else "新增商品"
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener { jumpCaptureActivity(true) }
        ivPic.setOnClickListener {
            ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red) { takePic() }
                .addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Red) { gotoPhoto(1) }
                .show()
        }
        findViewById<TextView>(R.id.btn_save).setOnClickListener { save() }
        val id = intent.getParcelableExtra<ProductBean>("ProductBean")?.id
        if (isEdit && !id.isNullOrEmpty()) loadProduct(id)
    }

    private fun loadProduct(id: String) {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getProductById(id)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                product = it
                etName.setText(it.goodsName)
                etBarCode.setText(it.goodsBarCode)
                val unit = saleUnit(it.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList)
                etUnit.setText(unit?.unitName)
                etPrice.setText(unit?.unitSalePrice)
                picUrl = it.picUrls?.firstOrNull()?.picUrl ?: it.picUrl
                if (!picUrl.isNullOrEmpty()) MKImage.loadImageView(mContext, picUrl, ivPic)
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    /** The unit goods are sold in: the one marked isSale, else the first. */
    private fun saleUnit(units: List<ProductUnitBean>?): ProductUnitBean? {
        return units?.firstOrNull { it.isSale == 1 } ?: units?.firstOrNull()
    }

    private fun save() {
        val name = etName.text.toString().trim()
        val unitName = etUnit.text.toString().trim()
        val price = etPrice.text.toString().trim()
        if (name.isEmpty()) {
            ToastUtils.showToast("请输入商品名称")
            return
        }
        if (unitName.isEmpty()) {
            ToastUtils.showToast("请输入单位")
            return
        }
        val old = product
        // Editing keeps every spec and unit as loaded; only the sale unit of the first spec takes the
        // name and price typed here.
        val skus = old?.simpleGoodsSkuVOList?.map {
            ProductSkuBean(
                costPrice = it.costPrice, movingCostPrice = it.movingCostPrice,
                purchaseCostPrice = it.purchaseCostPrice, id = it.id, specName = it.specName,
                isEnable = it.isEnable, realStockNum = it.realStockNum,
                simpleGoodsUnitAOS = it.simpleGoodsUnitVOList, skuCode = it.skuCode, remark = it.remark
            )
        }?.let { ArrayList(it) } ?: arrayListOf(ProductSkuBean(isEnable = 1))
        val first = skus.first()
        val unit = saleUnit(first.simpleGoodsUnitAOS)
            ?: ProductUnitBean(isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1, ratio = "1")
                .also { first.simpleGoodsUnitAOS = arrayListOf(it) }
        unit.unitName = unitName
        unit.unitSalePrice = price
        val form = SimpleGoodsAddForm(
            id = old?.id,
            isEnable = old?.isEnable ?: 1,
            manufacturerCode = old?.manufacturerCode,
            goodsBarCode = etBarCode.text.toString().trim(),
            name = name,
            supplierId = old?.supplierId,
            picUrls = picUrl?.let { arrayListOf(ProductPicBean(picUrl = it, isMain = true)) },
            simpleGoodsSkuAOS = skus,
            specType = old?.specType ?: 0,
            categoryIds = old?.goodsCategoryLinkDTOList?.mapNotNull { it.categoryId }
        )
        val request: Flowable<String> =
            if (old == null) MyRetrofit.create.addProduct(form) else MyRetrofit.create.modifyProduct(form)
        showLoadingDialog()
        rxManager.subscribe(request
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("保存成功")
                val id = old?.id ?: it
                setResult(RESULT_OK, Intent().putExtra("editedProduct", ProductBean(id = id, goodsId = id) as Parcelable))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    /**
     * 从相册选择商品图片
     */
    @Permission(permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE]
            , rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    @SuppressLint("CheckResult")
    fun gotoPhoto(maxCount: Int) {
        ImageSelector.builder()
            .setViewImage(false)
            .setCrop(false)
            .setMaxSelectCount(maxCount)
            .start(this, REQUEST_PICK)
    }

    /**
     * 拍照获取商品图片
     */
    @Permission(permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE]
            , rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    @SuppressLint("CheckResult")
    fun takePic() {
        val file = File(FileUtils.checkDirPath(Environment.getExternalStorageDirectory().path + "/image/"), System.currentTimeMillis().toString() + ".jpg")
        tempFile = file
        val imageUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, GlobalApplication.getContext().packageName + ".provider", file)
        } else {
            Uri.fromFile(file)
        }
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri), REQUEST_CAPTURE)
    }

    /**
     * 扫码录入条码; with checkCode a national barcode is looked up and its goods name filled in.
     */
    @Permission(permissions = [Manifest.permission.CAMERA], rejects = ["app需请求相机权限提供扫码服务"])
    fun jumpCaptureActivity(checkCode: Boolean) {
        CaptureHwActivity.startForResult(this, REQUEST_SCAN, checkCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_PICK -> data?.getStringArrayListExtra(ImageSelector.SELECT_RESULT)?.firstOrNull()?.let { uploadImg(it) }
            REQUEST_CAPTURE -> tempFile?.let { uploadImg(it.path) }
            REQUEST_SCAN -> {
                etBarCode.setText(data?.getStringExtra("SCAN_RESULT"))
                val found = data?.getParcelableExtra<ProductBean>(CaptureHwActivity.EXTRA_PRODUCT_BEAN)
                if (found != null && etName.text.isNullOrEmpty()) etName.setText(found.goodsName)
            }
        }
    }

    private fun uploadImg(path: String) {
        MKImage.loadImageView(mContext, path, ivPic)
        Observable.create<String> { it.onNext(OssUploadUtil.uploadPicture(path)) }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                picUrl = it
            }, {
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
            })
    }
}
