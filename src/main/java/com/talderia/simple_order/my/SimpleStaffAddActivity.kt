/*
 * Runs the simple-version screen for adding or editing one staff member. initView reads the intent
 * extras type, needObtainUnexpiredPaidAccountData and StaffBean. Edit mode loads the staff from
 * the server in requestData, fills the form and then shows the expiry banner through
 * initEditEmployeeHint. Add mode starts from a blank StaffBean and preselects every data
 * permission through getDataPermission. Role and permission choices come back through
 * onActivityResult and the EventBus refreshEvent. Save runs handleSaveClick, then submit, which
 * calls addStaff or modifyStafff; server error codes are turned into dialogs by handleSubmitError.
 */
package com.talderia.simple_order.my

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.TimeUtils
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.http.exception.DealException
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.EventHashMap
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.DataPermission
import com.talderia.simple_order.data.RolePermissionBean
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.my.dialog.UnexpiredPaidAccountDialog
import com.talderia.simple_order.my.entity.UnexpiredPaidAccountEntity
import com.talderia.simple_order.my.staff.SelectDataPermissionActivity
import com.uber.autodispose.AutoDispose

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

//简洁版 添加/编辑员工
class SimpleStaffAddActivity : BaseActivity() {
    /**
     * Mode values for type: 1 edits an existing staff member and 0 adds a new one.
     */
    private val TYPE_MODIFY = 1  //编辑
    private var TYPE_ADD = 0    //添加
    /**
     * Defaults to 0, so a missing extra means add mode; set from the intent in initView.
     */
    private var type = 0
    /**
     * When true, initView also fetches the unexpired paid accounts that a new staff member can
     * take remaining service time from.
     */
    private var needObtainUnexpiredPaidAccountData: Boolean = false
    /**
     * Toggled by iv_switch, loaded from isAuthLogin in edit mode, and sent by submit as both app
     * and isAuthLogin.
     */
    private var isAccountAuthed = false    //是否开通账号
    private var unexpiredPaidAccountDialog: UnexpiredPaidAccountDialog? = null
    /**
     * Server list behind the add-mode banner and dialog; the chosen entry is sent by submit as
     * sourcePaidEmployeeId.
     */
    private var unexpiredPaidAccountDataList: List<UnexpiredPaidAccountEntity>? = null
    private var curSelectedUnexpiredPaidAccountData: UnexpiredPaidAccountEntity? = null     //当前选择的未到期付费员工数据

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_staff_add
    }

    override fun initTitle() {
        super.initTitle()
        // Only 0 (add) gives the add-staff title; 1 or any other value shows the edit-staff title.
        if (type==TYPE_ADD){
            findViewById<TextView>(R.id.tv_title).text = "添加员工"
        }else{
            findViewById<TextView>(R.id.tv_title).text = "编辑员工"
        }
    }

    override fun initView() {
        super.initView()
        // A missing intent or extra falls back to 0, which is add mode.
        type = intent?.getIntExtra("type",0)?:0
        needObtainUnexpiredPaidAccountData =
            intent?.getBooleanExtra("needObtainUnexpiredPaidAccountData", false) ?: false
        // In edit mode this bean must carry the id that requestData uses to load the full record.
        staffBean = intent?.getParcelableExtra("StaffBean")
        // Both paid-account banners start hidden and the top spacer shown; the later hint methods
        // swap them once data arrives.
        findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_add).visibility = View.GONE
        findViewById<View>(R.id.v_top_space).visibility = View.VISIBLE
        if (type==TYPE_MODIFY){
            requestData()
        }else{
            // New staff default to having app login enabled, with the switch drawn as checked.
            isAccountAuthed = true
            findViewById<ImageView>(R.id.iv_switch).setImageResource(R.mipmap.icon_switch_checked)
            findViewById<ImageView>(R.id.iv_switch).isEnabled=true
            // A blank bean replaces any bean from the intent, so roleIds start empty and the id
            // stays null for the add request.
            staffBean = StaffBean()
            // Loads all data permissions and marks each one checked, so a new staff member starts
            // with everything selected.
            getDataPermission()
        }
        // Flips the login flag and its icon; after requestData disables the switch for a super
        // employee, taps no longer reach this listener.
        findViewById<ImageView>(R.id.iv_switch).setOnClickListener {
            isAccountAuthed = !isAccountAuthed
            findViewById<ImageView>(R.id.iv_switch).setImageResource(
                if (isAccountAuthed) R.mipmap.icon_switch_checked else R.mipmap.icon_switch_unchecked
            )
        }
        initTitleSaveAction { handleSaveClick()}
        findViewById<TextView>(R.id.tv_chose).setOnClickListener {
            val mIntent = Intent(mContext, SelectRoleActivity::class.java)
            // Current role ids are passed only when present, so the selector can preselect them;
            // the result returns under REQUEST_ROLE.
            if (!staffBean?.roleIds.isNullOrEmpty()) {
                mIntent.putExtra("roleIds", staffBean?.roleIds)
            }
            startActivityForResult(mIntent, REQUEST_ROLE)
        }
        findViewById<TextView>(R.id.tv_permission).setOnClickListener {
            // The selector gets the current ids and both maps. Its selected list returns under
            // REQUEST_PERMISSION, while updated maps arrive through refreshEvent.
            val mIntent = Intent(mContext, SelectDataPermissionActivity::class.java)
            if (!dataResourceIds.isNullOrEmpty()) {
                mIntent.putExtra("dataResourceIds", dataResourceIds)
            }
            if (!dataPermissionMap.isNullOrEmpty()){
                mIntent.putExtra("dataPermissionMap",dataPermissionMap)
            }
            if (!dataPermissionDayMap.isNullOrEmpty()) {
                mIntent.putExtra("dataPermissionDayMap", dataPermissionDayMap)
            }
            startActivityForResult(mIntent, REQUEST_PERMISSION)
        }
        /// 创建员工获取未到期的付费账号条数信息
        if (needObtainUnexpiredPaidAccountData) {
            // Runs in either mode, independent of the requestData or getDataPermission call above.
            getUnexpiredPaidAccountData()
        }
    }

    //编辑员工 到期提醒
    private fun initEditEmployeeHint() {
        // The isTest flag of Constants.retainDays hides the edit banner completely.
        if (Constants.retainDays?.isTest==1) {
            findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).visibility = View.GONE
            return
        }
        // Only paid accounts get a banner; the expired branch uses the warning colours and the
        // other branch uses the normal colours.
        if (staffBean?.isPaid == true) {
            if (staffBean?.isExpired == true) {
                findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).setBackgroundColor(
                    Color.parseColor("#FFFFECEC")
                )
                findViewById<ImageView>(R.id.iv_paid_account_hint_for_edit).setColorFilter(
                    Color.parseColor("#FFFE3D43")
                )
                findViewById<TextView>(R.id.tv_paid_account_hint_for_edit).setTextColor(
                    Color.parseColor("#FFFE3D43")
                )
                // Reparses expireTime with TimeUtils' default pattern and prints it as
                // year/month/day; an empty or unparsable value cannot yield a real date.
                findViewById<TextView>(R.id.tv_paid_account_hint_for_edit).text =
                    "服务已于 ${
                        TimeUtils.millis2String(
                            TimeUtils.string2Millis(staffBean?.expireTime ?: ""),
                            "yyyy/MM/dd"
                        )
                    } 到期"
                findViewById<TextView>(R.id.tv_paid_account_remain_days_hint_for_edit).setTextColor(
                    Color.parseColor("#FFFE3D43")
                )
                findViewById<TextView>(R.id.tv_paid_account_remain_days_hint_for_edit).text = "去续费"
                // Only a super employee sees the renew link and its arrow.
                findViewById<TextView>(R.id.tv_paid_account_remain_days_hint_for_edit).visibility =
                    if (MUserManager.isSuperEmployee()) View.VISIBLE else View.GONE
                findViewById<ImageView>(R.id.iv_paid_account_enter_hint_for_edit).setColorFilter(
                    Color.parseColor("#FFFE3D43")
                )
                findViewById<ImageView>(R.id.iv_paid_account_enter_hint_for_edit).visibility =
                    if (MUserManager.isSuperEmployee()) View.VISIBLE else View.GONE
                findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).visibility =
                    View.VISIBLE
                // The spacer is hidden whenever a banner is shown, so the gap above the form
                // appears only once.
                findViewById<View>(R.id.v_top_space).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).setBackgroundColor(
                    Color.parseColor("#FFF1F0FE")
                )
                findViewById<ImageView>(R.id.iv_paid_account_hint_for_edit).setColorFilter(
                    Color.parseColor("#FF7468F2")
                )
                findViewById<TextView>(R.id.tv_paid_account_hint_for_edit).setTextColor(
                    Color.parseColor("#FF7468F2")
                )
                findViewById<TextView>(R.id.tv_paid_account_hint_for_edit).text =
                    "服务将于 ${
                        TimeUtils.millis2String(
                            TimeUtils.string2Millis(staffBean?.expireTime ?: ""),
                            "yyyy/MM/dd"
                        )
                    } 到期"
                findViewById<TextView>(R.id.tv_paid_account_remain_days_hint_for_edit).setTextColor(
                    Color.parseColor("#FF7468F2")
                )
                // Shows remaining days, with 0 when the server gives none.
                findViewById<TextView>(R.id.tv_paid_account_remain_days_hint_for_edit).text =
                    "剩${staffBean?.remainingDay ?: 0}天"
                findViewById<ImageView>(R.id.iv_paid_account_enter_hint_for_edit).setColorFilter(
                    Color.parseColor("#FF7468F2")
                )
                // The arrow appears only for a super employee whose staff record has
                // hasSimpleRenewOrder set.
                findViewById<ImageView>(R.id.iv_paid_account_enter_hint_for_edit).visibility =
                    if (MUserManager.isSuperEmployee()) {
                        if (staffBean?.hasSimpleRenewOrder == true) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    } else {
                        View.GONE
                    }
                if (MUserManager.isSuperEmployee()) {
                    findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).visibility =
                        View.VISIBLE
                    findViewById<View>(R.id.v_top_space).visibility = View.GONE
                } else {
                    // This branch is reached only when isPaid is true, so a non-super employee
                    // also sees the banner, but without the arrow.
                    if (staffBean?.isPaid == true) {
                        findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.v_top_space).visibility = View.GONE
                    }
                }
            }
            // A click opens the recharge flow for this staff id only for a super employee, and
            // only when the account is expired or has a renew order.
            findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).setOnClickListener {
                if (MUserManager.isSuperEmployee()) {
                    if (staffBean?.isExpired == true || staffBean?.hasSimpleRenewOrder == true) {
                        JumpWechatRecharge().getWeChartRecharge(this,staffBean?.id)
                    }
                }
            }
        }
    }

    //添加员工 付费提醒
    private fun initAddEmployeeHint() {
        // A new dialog is built on every call, falling back to an empty list when the server sent
        // null.
        unexpiredPaidAccountDialog = UnexpiredPaidAccountDialog(
            this, unexpiredPaidAccountDataList ?: ArrayList()
        )
        // Choosing an entry in the dialog updates the chosen account and rewrites the banner text.
        unexpiredPaidAccountDialog?.setOnSelectedListener { curSelectData, _ ->
            curSelectedUnexpiredPaidAccountData = curSelectData
            updatePaidAccountHintForAdd()
        }
        updatePaidAccountHintForAdd()
        // The switch icon appears only with more than one account; with 2 entries it shows, with 1
        // it stays hidden.
        findViewById<ImageView>(R.id.iv_paid_account_switch_hint_for_add).visibility =
            if ((unexpiredPaidAccountDataList?.size ?: 0) > 1) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_edit).visibility = View.GONE
        // The add banner is shown only for a non-empty list; otherwise it keeps whatever
        // visibility it already had.
        if (!unexpiredPaidAccountDataList.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_paid_account_hint_for_add).visibility = View.VISIBLE
            findViewById<View>(R.id.v_top_space).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.iv_paid_account_switch_hint_for_add).setOnClickListener {
            // Before opening, the isSelected flags are resynced so only the current choice is
            // marked, matching by id.
            unexpiredPaidAccountDataList?.forEach { data ->
                data.isSelected = data.id == curSelectedUnexpiredPaidAccountData?.id
            }
            unexpiredPaidAccountDialog?.show()
        }
    }

    private fun updatePaidAccountHintForAdd() {
        // Names the chosen account's realName and its remainingDays as the time the new staff
        // member will inherit.
        findViewById<TextView>(R.id.tv_paid_account_hint_for_add).text =
            "新员工服务时间将沿用${curSelectedUnexpiredPaidAccountData?.realName}的剩余时间（${curSelectedUnexpiredPaidAccountData?.remainingDays}天）"
    }


    /**
     * Receives the maps picked in SelectDataPermissionActivity on the main thread and replaces
     * both, nulls included; submit sends them as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(event: EventHashMap) {
        dataPermissionMap = event.map
        dataPermissionDayMap = event.dayMap
    }

    /**
     * Holds roleIds and roleNames for the form; replaced wholesale by requestData in edit mode.
     */
    var staffBean: StaffBean? = null
    var dataPermissionMap: HashMap<String, Int?>? = HashMap()
    var dataPermissionDayMap: HashMap<String, Int?>? = HashMap()

    @SuppressLint("CheckResult", "AutoDispose", "SetTextI18n")
    private fun submit() {
        // A fresh bean is built from the form and selections, not from staffBean, so only the
        // fields set here are sent.
        val dataBean = StaffBean()
        // The id is null in add mode because initView created a blank bean.
        dataBean.id = staffBean?.id ?: null
        dataBean.isEnable = true
        dataBean.ipad=false
        dataBean.app = isAccountAuthed
        dataBean.isAuthLogin = isAccountAuthed
        dataBean.realName = findViewById<EditText>(R.id.et_name).text.toString()
        // The trimmed phone number is used as both the login user name and the phone.
        dataBean.userName = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        dataBean.phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        dataBean.roleIds = staffBean?.roleIds ?: null
        dataBean.dataPermissionIds= dataResourceIds ?: null
        dataBean.dataPermissionMap= dataPermissionMap ?: null
        dataBean.dataPermissionDayMap=dataPermissionDayMap
        // Set only when an unexpired paid account is chosen, which happens only after
        // getUnexpiredPaidAccountData has run.
        curSelectedUnexpiredPaidAccountData?.let {
            dataBean.sourcePaidEmployeeId = it.id
        }

        // Any type other than 0 or 1 sends nothing and shows no loading dialog.
        if (type == TYPE_ADD) {
            showLoadingDialog()
            MyRetrofit.create.addStaff(dataBean)
                .compose(RxSchedulers .compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(),"操作成功")
                    // DelayRefreshEvent lets subscribers reload their staff data before this
                    // screen closes.
                    EventBus.getDefault().post(DelayRefreshEvent())
                    finish()
                },{
                    hideLoadingDialog()
                    // Server business errors go to handleSubmitError by code; any other failure
                    // just shows its message.
                    if (it is DealException){
                        handleSubmitError(it)
                    }else{
                        ToastUtils.showToast(GlobalApplication.getContext(),it.message)
                    }
                })
        }else if (type == TYPE_MODIFY){
            showLoadingDialog()
            MyRetrofit.create.modifyStafff(dataBean)
                .compose(RxSchedulers .compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(),"操作成功")
                    EventBus.getDefault().post(DelayRefreshEvent())
                    finish()
                },{
                    hideLoadingDialog()
                    if (it is DealException){
                        handleSubmitError(it)
                    }else{
                        ToastUtils.showToast(GlobalApplication.getContext(),it.message)
                    }
                })
        }
    }

    private fun handleSubmitError(error: DealException){
        hideLoadingDialog()
        when (type) {
            TYPE_ADD -> {
                // Codes are compared as strings, so the branches depend on the exact spelling of
                // error.code.
                when (error.code.toString()) {
                    "A0118" -> {
                        //是否超管
                        if (MUserManager.isSuperEmployee()) {
                            PSMsgDialog(this@SimpleStaffAddActivity)
                                .setTitleGone(false).setMsg("存在过期付费账号，请先前往续费")
                                .setLeft("取消")
                                .setRight("前往续费")
                                .setBtnOkListener(object :BtnMsgOkListener{
                                    override fun onBtnOkClick() {
                                        val jumpRechargeUtil = JumpWechatRecharge()
                                        jumpRechargeUtil.getWeChartRecharge(this@SimpleStaffAddActivity)
                                    }
                                })
                                .show()

                        } else {
                            ToastUtils.showToast(GlobalApplication.getContext(),error.message)
                        }
                    }
                    "A0119" -> {
                        // Code A0119 means an unexpired paid account exists. OK opens the manage
                        // screen on tab 1. Cancel fetches those accounts, so the add banner
                        // appears and the next save sends sourcePaidEmployeeId.
                        PSMsgDialog(this@SimpleStaffAddActivity)
                            .setTitleGone(false).setMsg("存在未过期的付费账号，是否重新启用")
                            .setLeft("否，创建新员工")
                            .setRight("是，去启用")
                            .setBtnOkListener(object :BtnMsgOkListener{
                                override fun onBtnOkClick() {
                                    jumpToSimpleStaffManageActivity(1)
                                }

                                override fun onBtnCancelClick() {
                                    super.onBtnCancelClick()
                                    getUnexpiredPaidAccountData()
                                }
                            })

                            .show()
                    }
                    else -> {
                        ToastUtils.showToast(GlobalApplication.getContext(),error.message)
                    }
                }

            }
            TYPE_MODIFY -> {
                when (error.code.toString()) {
                    "A01120" -> {
                        // In edit mode, code A01120 lets a super employee open the recharge flow
                        // for this staff member's id.
                        if (MUserManager.isSuperEmployee()) {
                            PSMsgDialog(this@SimpleStaffAddActivity)
                                .setTitleGone(false).setMsg("账号已过期，若需启用请先前往续费")
                                .setLeft("取消")
                                .setRight("前往续费")
                                .setBtnOkListener(object  :BtnMsgOkListener{
                                    override fun onBtnOkClick() {
                                        val jumpRechargeUtil = JumpWechatRecharge()
                                        jumpRechargeUtil.getWeChartRecharge(this@SimpleStaffAddActivity, staffBean?.id)
                                    }
                                })
                                .show()

                        } else {
                            ToastUtils.showToast(GlobalApplication.getContext(),error.message)
                        }
                    }
                    else -> {
                        ToastUtils.showToast(GlobalApplication.getContext(),error.message)
                    }
                }

            }
        }
    }

    /**
     * The callback reports success or failure after the UI is updated; the calls shown here pass
     * none.
     */
    private fun requestData(callback: ((Boolean) -> Unit)? = null) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getModifyStaffData(staffBean?.id!!)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // The server copy replaces the intent bean, so roleIds and roleNames are
                    // rebuilt from its roles list below.
                    staffBean = it
                    // Permission ids are kept outside the bean in dataResourceIds, which the
                    // selector and submit both read.
                    dataResourceIds = it?.dataPermissions?.map{ it.id!! }?.toCollection(ArrayList())
                    dataPermissionMap = it.dataPermissionMap
                    dataPermissionDayMap=it.dataPermissionDayMap

                    staffBean?.roleIds = it?.roles?.map { it.roleId!! }?.toCollection(ArrayList())
                    staffBean?.roleNames =
                        it?.roles?.map { it.roleName ?: "" }?.toCollection(ArrayList())
                    findViewById<EditText>(R.id.et_name).setText(staffBean?.realName)
                    findViewById<EditText>(R.id.et_phone).setText(staffBean?.phone)
                    // The switch state and isAccountAuthed are both taken from the server, so the
                    // first tap flips the real value.
                    isAccountAuthed=staffBean?.isAuthLogin==true

                    findViewById<ImageView>(R.id.iv_switch).setImageResource(
                        if (staffBean?.isAuthLogin==true) R.mipmap.icon_switch_checked else R.mipmap.icon_switch_unchecked)
                    //不展示状态 只展示角色名字，角色名字列表通过/拼接
                    if (staffBean?.superEmployee == true) {
                        findViewById<TextView>(R.id.tv_chose).text = "全部"
                        findViewById<TextView>(R.id.tv_chose).isEnabled=false
                        findViewById<ImageView>(R.id.iv_switch).isEnabled=false
                    } else {
                        // Role names are joined with "/"; roles named A and B show "A/B".
                        findViewById<TextView>(R.id.tv_chose).text = staffBean?.roleNames?.joinToString("/")
                        findViewById<ImageView>(R.id.iv_switch).isEnabled=true
                    }

                    if (staffBean?.superEmployee == true) {
                        findViewById<TextView>(R.id.tv_permission).text = "全部"
                        findViewById<TextView>(R.id.tv_permission).isEnabled=false
                    } else {
                        val dataPermissionNames =
                            it.dataPermissions?.map{ it.name?:"" }?.toCollection(ArrayList())
                        findViewById<TextView>(R.id.tv_permission).text =
                            dataPermissionNames?.joinToString("/")
                    }
                    // Runs after staffBean is replaced, because the banner reads isPaid,
                    // isExpired, expireTime and remainingDay from it.
                    initEditEmployeeHint()
                    hideLoadingDialog()
                    callback?.invoke(true)
                },{
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                    callback?.invoke(false)
                })
        )
    }

    private fun getDataPermission(){
        showLoadingDialog()
        MyRetrofit.create.getDataPermission()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                // Every permission is marked checked before dealPermisson, so add mode starts with
                // all ids and names filled in.
                it?.forEach{ permission ->
                    permission.isChecked = true
                }
                dealPermisson(it)
                hideLoadingDialog()
            },{
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
    }

    private fun getUnexpiredPaidAccountData() {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getUnexpiredPaidAccountData()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    unexpiredPaidAccountDataList = it
                    // The account with the fewest remaining days is chosen by default, with null
                    // days counted as 0. Entries with 30, 5 and 12 days select the 5-day one; an
                    // empty list selects nothing.
                    curSelectedUnexpiredPaidAccountData = it?.minByOrNull { it?.remainingDays ?: 0 }
                    curSelectedUnexpiredPaidAccountData?.isSelected = true
                    initAddEmployeeHint()
                    hideLoadingDialog()
                },{
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    private fun jumpToSimpleStaffManageActivity(tabPosition: Int = -1) {
        val mIntent = Intent(this, SimpleStaffManageActivity::class.java)
        // The manage screen receives the tab index, and -1 is passed when no tab is given.
        mIntent.putExtra("tabPosition", tabPosition)
        startActivity(mIntent)
    }

    /**
     * Request codes that tell the role result from the permission result in onActivityResult.
     */
    private val REQUEST_ROLE = 11
    private val REQUEST_PERMISSION = 44

    /**
     * Null until getDataPermission, requestData or a permission result fills it; submit sends it
     * as dataPermissionIds.
     */
    private var dataResourceIds: ArrayList<String>? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so cancelling a selector keeps the previous choice.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_ROLE -> {
                    data?.apply {
                        dealRoles(getParcelableArrayListExtra("selectRoles"))
                    }
                }
                REQUEST_PERMISSION -> {
                    data?.apply {
                        val selectPermssions: ArrayList<DataPermission>? =
                            getParcelableArrayListExtra("selectPermssions")
                        dealPermisson(selectPermssions)
                    }
                }
            }
        }
    }

    private fun dealRoles(roles: ArrayList<RolePermissionBean>?) {
        // A null list changes nothing. An empty list clears roleIds, which handleSaveClick then
        // rejects.
        roles?.run {
            staffBean?.roleIds = roles.map { it.roleId!! }.toCollection(ArrayList())
            findViewById<TextView>(R.id.tv_chose).text = roles?.map { it.roleName }?.joinToString("/")
        }
    }

    @SuppressLint("CheckResult")
    private fun dealPermisson(it: ArrayList<DataPermission>?) {
        it?.run {
            dataResourceIds = ArrayList()
            val permissionNameBuilder = StringBuilder()
            for (i in 0 until size) {
                dataResourceIds!!.add(get(i).id!!)
                if (i == it.size - 1) {
                    permissionNameBuilder.append(get(i).name)
                } else {
                    permissionNameBuilder.append(get(i).name)
                    permissionNameBuilder.append("/")
                }
            }
            findViewById<TextView>(R.id.tv_permission).text = permissionNameBuilder.toString()
        }
    }

    /**
     * Turns the title bar's right text into the save button that runs onSave.
     */
    private fun initTitleSaveAction(onSave: () -> Unit) {
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).text = "保存"
        findViewById<TextView>(R.id.tv_right).setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
        findViewById<TextView>(R.id.tv_right).setOnClickListener { onSave() }
    }

    private fun handleSaveClick() {
        val name = findViewById<EditText>(R.id.et_name).text.toString()
        // The checks run in order and stop at the first failure, showing its own message.
        if (name.isEmpty()) {
            ToastUtils.showToast("请输入员工名称")
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            ToastUtils.showToast("请输入电话号码")
            return
        }
        // The phone is non-empty at this point, so taking its first character cannot run past the
        // end.
        val subPhone = phone.subSequence(0, 1)
        // Requires exactly 11 characters starting with "1"; a 10-character number, or one starting
        // with 2, fails.
        if (subPhone.toString() != "1" || phone.length != 11) {
            ToastUtils.showToast("手机号格式错误")
            return
        }
        // A role is required, so an add can only be saved after the role selector has returned a
        // selection.
        if (staffBean?.roleIds.isNullOrEmpty()) {
            ToastUtils.showToast("请选择关联角色")
            return
        }
        submit()
    }

}
