/*
 * Reads the device address book off the main thread, turns it into one row per name and phone
 * number with exact repeats removed, and shows the rows in a checkable list that a search box
 * filters. Tapping a row flips its check flag and updates the count on the import button. Pressing
 * import sends the checked rows as name/phone maps to the supplier endpoint when personType is 2,
 * otherwise to the client endpoint. On success it posts the matching refresh event and closes.
 * showContactList is the shared list that loading fills, search filters from, and import reads.
 */
package com.talderia.simple_order.contact

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.FinishContactsListEvent
import com.talderia.core.utils.SearchUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RefreshCustomerDataEvent
import com.talderia.simple_order.data.RefreshSupplierDataEvent
import com.uber.autodispose.AutoDispose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.provider.ContactsContract

class ContactsListActivity : BaseActivity() {
    //数据
    private var personType: Int? = null
    /**
     * Search shows filtered lists built from the same row objects, so a check made while filtered
     * is also seen here by the counter and by import.
     */
    private var showContactList = ArrayList<ShowContactBean>()

    override fun getLayoutId(): Int {
        return R.layout.activity_contacts_list
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "从通讯录导入"
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_filter).visibility = View.GONE
        findViewById<EditText>(R.id.et_search).hint = "搜索联系人"
        // The load resumes on the main thread only after its IO step, so initView has finished and
        // mAdapter is set before refreshAllContactList runs.
        setContactsData()
        initAdapter()
        initListener()
    }

    override fun initData() {
        super.initData()
        personType = intent.getIntExtra("personType", 1)
    }

    private fun setContactsData() {
        lifecycleScope.launch {
            // Any failure in loading or displaying is caught and shown as a toast with the
            // exception message.
            runCatching {
                val contactsList = withContext(Dispatchers.IO) {
                    loadContacts()
                }
                withContext(Dispatchers.Main) { refreshAllContactList(contactsList) }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(
                        GlobalApplication.getContext(),
                        it.message
                    )
                }
            }
        }
    }


    /**
     * 刷新所有联系人
     */
    private fun refreshAllContactList(allContactList: List<ContactBean>) {
        val list = ArrayList<ShowContactBean>()
        // Contacts without numbers give no row; a contact with numbers "111" and "222" gives two
        // rows sharing its name.
        for (bean in allContactList) {
            if (!bean.phoneNumbers.isNullOrEmpty()) {
                if (bean.phoneNumbers!!.size > 1) {
                    bean.phoneNumbers?.forEach {
                        list.add(
                            ShowContactBean(bean.name, it)
                        )
                    }
                } else {
                    list.add(
                        ShowContactBean(
                            bean.name, bean.phoneNumbers?.first()
                        )
                    )
                }
            }
        }
        val list1 = removeDuplicateContacts(list)
        showContactList.addAll(list1)
        mAdapter?.setNewData(showContactList)
    }

    /**
     * Keeps the first row of each name and number pair in input order; (A,1),(A,1),(B,1) becomes
     * (A,1),(B,1), so one number under two names stays twice.
     */
    private fun removeDuplicateContacts(contacts: List<ShowContactBean>): List<ShowContactBean> {
        // 使用集合来存储name-phone组合
        val uniqueSet = mutableSetOf<Pair<String?, String?>>()
        val result = mutableListOf<ShowContactBean>()

        for (contact in contacts) {
            // 创建name-phone组合
            val key = Pair(contact.name, contact.phoneNumber)

            // 如果name-phone组合不在集合中，则添加到结果列表中
            if (!uniqueSet.contains(key)) {
                uniqueSet.add(key)
                result.add(contact)
            }
        }
        return result
    }


    private fun initListener() {
        //搜索文本改变
        SearchUtil().addTextChange(
            this,
            findViewById(R.id.et_search),
            findViewById(R.id.action_clean),
            object : SearchUtil.SearchBack {
                override fun onSearchBack(editData: String) {
                    // Always filters the full list rather than the rows currently shown, so each
                    // new text starts from every contact.
                    val list = filterContactsByRegexQuery(showContactList, editData)
                    mAdapter?.setNewData(list)
                }
            })
        //导入
        findViewById<Button>(R.id.btn_contact_import).setOnClickListener {
            if (showContactList.isNotEmpty()) {
                // Counts checked rows across the full list, including ones the current search
                // hides.
                val list = showContactList.filter { it.isChecked == true }
                if (list.isNotEmpty()) {
                    batchImport(list)
                } else {
                    ToastUtils.showToast("请选择需要导入的联系人")
                }
            } else {
                ToastUtils.showToast("暂无联系人可选择")
            }
        }
    }

    private fun batchImport(list: List<ShowContactBean>) {
        val contactDataList = list.map {
            hashMapOf(
                "name" to it.name,
                "phone" to it.phoneNumber,
            )
        }


        // personType 1 puts the rows under customerInfoList and 2 under supplierSaveAOList.
        val params = hashMapOf<String, Any>()
        when (personType) {
            1 -> params["customerInfoList"] = contactDataList
            2 -> params["supplierSaveAOList"] = contactDataList
        }
        val type = if (personType == 2) {
            MyRetrofit.create.batchAddSupplier(params)
        } else {
            MyRetrofit.create.batchAddClient(params)
        }
        showLoadingDialog()
        // The subscription is tied to scopeProvider, and both outcomes hide the loading dialog; on
        // error the screen stays open with its checks intact.
        rxManager.subscribe(type.compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("导入成功")
                when (personType) {
                    2 -> EventBus.getDefault().post(RefreshSupplierDataEvent())
                    1 -> EventBus.getDefault().post(RefreshCustomerDataEvent())
                }
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            }))
    }

    fun filterContactsByRegexQuery(
        contacts: List<ShowContactBean>, query: String?
    ): List<ShowContactBean> {
        // 输入不是合法正则时按普通文本匹配
        val regex = query?.let {
            runCatching { it.toRegex(RegexOption.IGNORE_CASE) }
                .getOrElse { _ -> Regex.escape(it).toRegex(RegexOption.IGNORE_CASE) }
        }
        return contacts.filter { contact ->
            val phoneNumber = contact.phoneNumber?.replace("\\s+".toRegex(), "")
            val name = contact.name
            // A null name counts as a match, so that contact passes every query; a null query
            // gives a null regex and every contact passes.
            val nameMatches = name?.let { regex?.containsMatchIn(it) } ?: true
            val phoneNumberMatches = phoneNumber?.let { regex?.containsMatchIn(it) } ?: true
            nameMatches || phoneNumberMatches
        }
    }


    private var mAdapter: ContactsListAdapter? = null
    private fun initAdapter() {
        mAdapter = ContactsListAdapter()
        mAdapter?.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
        findViewById<RecyclerView>(R.id.rv_contacts_list).layoutManager =
            LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_contacts_list).adapter = mAdapter
        //设置事件
        mAdapter?.setOnItemClickListener { adapter1, view, position ->
            val item = adapter1.data[position] as ShowContactBean
            // A null flag counts as unchecked, so the first tap sets it to true.
            item.isChecked = item.isChecked != true
            adapter1.notifyItemChanged(position)
            // The label count comes from showContactList, not from the adapter's current filtered
            // data.
            clickCheckBox(item)
        }
    }


    private fun clickCheckBox(item: ShowContactBean?) {
        // A null item leaves the button label unchanged.
        item ?: return
        val list = showContactList.filter { it.isChecked == true }
        findViewById<Button>(R.id.btn_contact_import).text = "导入 (${list.size})"
    }

    /**
     * 读取通讯录，只保留有1到5个号码的联系人，号码只保留数字
     */
    private fun loadContacts(): List<ContactBean> {
        val list = ArrayList<ContactBean>()
        val contentResolver = contentResolver
        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            null, null, null
        )
        while (cursor != null && cursor.moveToNext()) {
            val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            // One phone query per contact, restricted by its id passed as a selection argument.
            val phoneCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(contactId),
                null
            )
            val phoneNumbers = mutableListOf<String>()
            while (phoneCursor != null && phoneCursor.moveToNext()) {
                val number =
                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                // Strips every non-digit, so "+1 (555) 010-2000" becomes "15550102000"; a number
                // with no digits becomes an empty string but is still added and counted.
                number?.replace("\\D".toRegex(), "")?.let { phoneNumbers.add(it) }
            }
            phoneCursor!!.close()
            // Repeats of a number within one contact count toward the five, and exact repeats are
            // dropped later by removeDuplicateContacts.
            if (phoneNumbers.isNotEmpty() && phoneNumbers.size <= 5) {
                list.add(ContactBean(name, phoneNumbers))
            }
        }
        cursor!!.close()
        return list
    }

    /**
     * Runs on the main thread when a FinishContactsListEvent is posted while this activity is
     * registered, closing it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishContactsList(event: FinishContactsListEvent) {
        finish()
    }
}
