/*
 * Creates or edits a role's permissions. initView reads type, roleId and name from the launching
 * Intent, then requestData fetches the permission groups and dealPageAdapter shows each group as a
 * tab whose page lists its resources through ConfigAdapter. The confirm button walks the same
 * group objects held by RolePageAdapter and gathers the selected children. It passes them, with
 * the trimmed name, through checkData to submitData, which posts an add or a modify request. A
 * loading dialog brackets each request, and every subscription goes through rxManager and
 * AutoDispose bound to scopeProvider.
 */
package com.talderia.simple_order.role

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleStatistics
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer

/*
* 新建或者修改角色
*  */
class AddOrModifyRoleActivity : BaseActivity(){
    /**
     * Values of the "type" extra that choose the request in submitData; any other value sends
     * nothing.
     */
    private val TYPE_MODIFY: Int=1
    private  var TYPE_ADD: Int=0
    private var adapter:RolePageAdapter?=null
    private var type: Int=0
    /**
     * Null when adding a role; requestData then omits it, and the submitted map carries a null
     * roleId.
     */
    private var roleId: String?=null
    private var name: String?=null
    override fun getLayoutId() = R.layout.activity_addmodify_role

    override fun initView() {
        super.initView()
        intent?.run {
            this@AddOrModifyRoleActivity.type=getIntExtra("type",0)
            roleId=getStringExtra("roleId")
            name=getStringExtra("name")
        }
        // The name field is prefilled only when a non-empty name was passed in, as when editing.
        if(!TextUtils.isEmpty(name)){
            findViewById<EditText>(R.id.et_name).setText(name)
        }
        // The confirm handler reads the loaded groups through adapter, so a tap before the
        // response arrives sends two empty lists.
        requestData()
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Nullable elements, because parent ids are added alongside child ids.
            val  commReourceIds=ArrayList<String?>()
            val  sensitiveResourceId=ArrayList<String>()
            adapter?.run {
                data?.forEach {
                    // Children of the group coded "sensitive" are sent by code, and each selected
                    // one must have a non-null code; selected children of every other group are
                    // sent by id plus parent id.
                    if("sensitive"==it.code){
                        it.resources?.forEach {
                            it.children?.forEach {
                                if(it.selected==true){
                                    sensitiveResourceId.add(it.code!!)
                                }
                            }
                        }
                    }else{
                        it.resources?.forEach {
                            it.children?.forEach {
                                if(it.selected==true){
                                    commReourceIds.add(it.id)
                                    commReourceIds.add(it.parentId)
                                }
                            }
                        }
                    }
                }
            }
            // Each selected child adds its parent id again, so the set drops repeats: children a
            // and b under parent p give [a, p, b, p] and leave a, b and p once each, in no fixed
            // order.
            val set = java.util.HashSet(commReourceIds)
            val commonResourceIdsNew = ArrayList<String?>()
            commonResourceIdsNew.addAll(set)
            checkData(commonResourceIdsNew,sensitiveResourceId,findViewById<EditText>(R.id.et_name).text.toString().trim())
        }

    }

    private fun submitData(commReourceIds: ArrayList<String?>, sensitiveResourceId: ArrayList<String>,
                           name:String) {
        val paramMap= HashMap<String,Any?>()
        paramMap["roleName"]=name
        paramMap["roleId"]=roleId
        paramMap["sensitiveCodes"]=sensitiveResourceId
        paramMap["urlResourceIds"]=commReourceIds
        // On success the activity returns RESULT_OK and closes; on failure it hides the dialog,
        // shows the server message and stays open, so confirm can be tapped again.
        if(TYPE_ADD==type){
            showLoadingDialog()
            rxManager.subscribe(MyRetrofit.create
                    .addRolePermission(paramMap as HashMap<String, Any>)
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(Consumer {
                        hideLoadingDialog()
                        setResult(Activity.RESULT_OK)
                        finish()
                    },Consumer {
                        hideLoadingDialog()
                        ToastUtils.showToast(GlobalApplication.getContext(),it.message)
                    }))
            return
        }
        // Sends the same map as the add branch, to a different endpoint.
        if(TYPE_MODIFY==type){
            paramMap["roleId"]=roleId
            showLoadingDialog()
            rxManager.subscribe(MyRetrofit.create.modifyRolePermission(paramMap as HashMap<String, Any>)
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(Consumer {
                        hideLoadingDialog()
                        setResult(Activity.RESULT_OK)
                        finish()
                    },Consumer {
                        hideLoadingDialog()
                        ToastUtils.showToast(GlobalApplication.getContext(),it.message)
                    }))
        }
    }

    private fun checkData(commReourceIds: ArrayList<String?>, sensitiveResourceId: ArrayList<String>,name:String) {
        // The caller trims the name, so a blank or whitespace-only name stops here with a prompt
        // and no request.
        if(TextUtils.isEmpty(name)){
            ToastUtils.showToast(GlobalApplication.getContext(),"请输入角色名称")
            return
        }

        submitData(commReourceIds,sensitiveResourceId,name)
    }

    private fun requestData() {
        showLoadingDialog()
        val paramMap= HashMap<String,String?>()
        // roleId is added only when present, so the add screen asks for the groups without one.
        if(!TextUtils.isEmpty(roleId)){
            paramMap["roleId"]=roleId
        }
        rxManager.subscribe(MyRetrofit.create.getRoleManagerData(paramMap as HashMap<String, String>)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer {
                    hideLoadingDialog()
                    dealPageAdapter(it)
                },Consumer {
                    ToastUtils.showToast(GlobalApplication.getContext(),it.message)
                    hideLoadingDialog()
                    showErrowWithTitle("角色权限")
                }))
    }


     private fun dealPageAdapter(roles: ArrayList<RoleStatistics>?) {
        // UIUtils.updateTabView restyles a tab as it gains or loses selection.
        findViewById<TabLayout>(R.id.tablayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab,false)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab,true)
            }
        })

        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById(R.id.viewPager))
        // Groups coded "weapp" get no page.
        adapter=RolePageAdapter(mContext,roles?.filter { "weapp"!=it.code })
        // The limit uses the unfiltered count, which is never below the page count, so every page
        // stays alive and keeps its rows while tabs switch.
        roles?.run {
            findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit=size
        }

        findViewById<ViewPager>(R.id.viewPager).adapter=adapter
    }

    /**
     * One page per group; each page's RecyclerView also serves as its page key, which
     * isViewFromObject and destroyItem rely on.
     */
    class RolePageAdapter(context: Context, val data: List<RoleStatistics>?) : PagerAdapter() {
        private val mContext: Context=context
        override fun getCount()= if(data==null||data.isEmpty()) 0  else data.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
          if(data==null||data.isEmpty()){
              return super.instantiateItem(container, position)
          }
            val rv=RecyclerView(mContext)
            rv.layoutManager=LinearLayoutManager(mContext)
            val configAdapter=ConfigAdapter()
            rv .adapter=configAdapter
            val current = data[position]
            // Only resources with display == true are listed; when none remain, the page shows
            // mps_page_empty.
            val curData=current.resources?.filter { it.display==true }
            configAdapter.setEmptyView(android.view.View.inflate(mContext, R.layout.mps_page_empty,null))
            configAdapter.setNewData(curData)
            container.addView(rv)
            return rv
        }

        override fun getPageTitle(position: Int)=
                if(data==null||data.isEmpty()) super.getPageTitle(position) else data[position].simpleName

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as RecyclerView)
        }

        override fun isViewFromObject(view: View, `object`: Any) = view===`object`
    }

    /**
     * Sets the title and hides the title bar's right-hand view.
     */
    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text="角色权限"
        findViewById<TextView>(R.id.tv_right).visibility=View.GONE
    }

}
