/*
 * Holds one option of a filter list: its display text, the id of its group and its own id, its
 * checked and default state, and settings for a right-side icon and for numeric input. Each
 * constructor fills a different subset of fields and leaves the rest at their initializers, so the
 * constructor chosen decides the starting state. reStart puts the selection back by copying
 * isDefault into isChecked. Two listener interfaces let callers attach a right-icon click callback
 * and a choose callback; this class only stores them and never calls them.
 */
package com.talderia.core.filter;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 基础筛选数据
 */
public class BaseFilterDataBean implements MultiItemEntity {

    /**
     * Id of the group this option belongs to; every constructor takes it, so it is the one field
     * always supplied at creation.
     */
    private String parentId;
    /**
     * No constructor sets this, so it stays null until setParentName is called.
     */
    private String parentName;
    /**
     * Left null by the constructors that take only text and parent id, or text, parent id and an
     * icon.
     */
    private String childId;
    private String contentText;//名称
    /**
     * Constructors that take isDefault copy it here, except the seven-argument one, which takes
     * isChecked as a separate value. That one can start checked without being the default, or the
     * reverse.
     */
    private boolean isChecked = false;//是否选中,默认false
    /**
     * Target state for reStart. It is false unless a constructor with isDefault or setDefault
     * supplies it, so reStart on such an option unchecks it.
     */
    private boolean isDefault = false;//是否默认选中
    /**
     * Stays 0 unless one of the two constructors taking rightIconId, or the setter, gives a value.
     */
    private int rightIconId = 0;//右侧图标
    private boolean isMoreSelect = false;//是否是多选,默认false
    @Deprecated
    private int positionInParent = -1;//所位于的父级目录的位置
    /**
     * Together with inputDecimalLength this is only stored here and nothing in the class enforces
     * it; with the defaults the field comments describe 6 integer and 2 decimal digits, such as
     * 123456.78.
     */
    private int inputIntLength = 6;//输入的数据字段限制长度 整数位
    private int inputDecimalLength = 2;//输入的数据字段限制长度 小数位
    /**
     * Only the five-argument positional constructor and setInputType change this from 2.
     */
    private int inputType = 2; //键盘显示类型
    /**
     * Assigned only by the constructor with a listener parameter or by the setter; otherwise null.
     */
    private ClickListener rightIconClickListener;

    public BaseFilterDataBean(@Deprecated int positionInParent, String contentText, String parentId, String childId) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.positionInParent = positionInParent;
    }

    public BaseFilterDataBean(@Deprecated int positionInParent, String contentText, String parentId, String childId, int inputType) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.isChecked = false;
        this.inputType = inputType;
        this.positionInParent = positionInParent;
    }

    /**
     * Starts checked exactly when it is the default, so a later reStart returns to this same
     * state.
     */
    public BaseFilterDataBean(@Deprecated int positionInParent, String contentText, String parentId, String childId, boolean isDefault) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.isDefault = isDefault;
        this.isChecked = isDefault;
        this.positionInParent = positionInParent;
    }

    public BaseFilterDataBean(@Deprecated int positionInParent, String contentText, String parentId, String childId, boolean isDefault, boolean isMoreSelect) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.isDefault = isDefault;
        this.isChecked = isDefault;
        this.positionInParent = positionInParent;
        this.isMoreSelect = isMoreSelect;
    }

    /**
     * Unlike the other constructors, isChecked is taken on its own here rather than copied from
     * isDefault.
     */
    public BaseFilterDataBean(@Deprecated int positionInParent, String contentText, String parentId, String childId, boolean isDefault, boolean isMoreSelect, boolean isChecked) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.isDefault = isDefault;
        this.isChecked = isChecked;
        this.positionInParent = positionInParent;
        this.isMoreSelect = isMoreSelect;
    }

    /**
     * Only text and group are set; childId stays null and every flag keeps its initializer, so the
     * option starts unchecked and is not the default.
     */
    public BaseFilterDataBean(String contentText, String parentId) {
        this.contentText = contentText;
        this.parentId = parentId;
    }

    public BaseFilterDataBean(String contentText, String parentId, String childId) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
    }

    public BaseFilterDataBean(String contentText, String parentId, int rightIconId) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.rightIconId = rightIconId;
    }

    public BaseFilterDataBean(String contentText, String parentId, String childId, boolean isDefault) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.isDefault = isDefault;
        this.isChecked = isDefault;
    }

    public BaseFilterDataBean(String contentText, String parentId, String childId, boolean isDefault, boolean isMoreSelect) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.childId = childId;
        this.isDefault = isDefault;
        this.isChecked = isDefault;
        this.isMoreSelect = isMoreSelect;
    }

    public BaseFilterDataBean(String contentText, String parentId, int rightIconId, ClickListener rightIconClickListener) {
        this.contentText = contentText;
        this.parentId = parentId;
        this.rightIconId = rightIconId;
        this.rightIconClickListener = rightIconClickListener;
    }

    @Override
    public int getItemType() {
        // Always 0, which matches none of the type constants in BaseFilterMultipleItem; list rows
        // there carry their own type.
        return 0;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public int getPositionInParent() {
        return positionInParent;
    }

    public void setPositionInParent(int positionInParent) {
        this.positionInParent = positionInParent;
    }

    public int getInputIntLength() {
        return inputIntLength;
    }

    public void setInputIntLength(int inputIntLength) {
        this.inputIntLength = inputIntLength;
    }

    public int getInputDecimalLength() {
        return inputDecimalLength;
    }

    public void setInputDecimalLength(int inputDecimalLength) {
        this.inputDecimalLength = inputDecimalLength;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getRightIconId() {
        return rightIconId;
    }

    public void setRightIconId(int rightIconId) {
        this.rightIconId = rightIconId;
    }

    public ClickListener getRightIconClickListener() {
        return rightIconClickListener;
    }

    public void setRightIconClickListener(ClickListener rightIconClickListener) {
        this.rightIconClickListener = rightIconClickListener;
    }

    /**
     * Resets the selection to the default recorded at construction or by setDefault; for an option
     * built without isDefault this clears the check.
     */
    public void reStart() {
        this.isChecked = this.isDefault;
    }

    public boolean isMoreSelect() {
        return isMoreSelect;
    }

    public void setMoreSelect(boolean moreSelect) {
        isMoreSelect = moreSelect;
    }

    /**
     * Callback for the right-hand icon, with no arguments; the bean only holds it.
     */
    public interface ClickListener {
        void onClickListener();
    }

    /**
     * Marked functional so it can be given as a lambda; it receives a position and the chosen
     * option.
     */
    @FunctionalInterface
    public interface OnChooseListener {
        void onChoose(int position, BaseFilterDataBean baseFilterDataBean);
    }

    /**
     * No constructor sets it, so it is null until setOnChooseListener is called.
     */
    private OnChooseListener onChooseListener;

    public OnChooseListener getOnChooseListener() {
        return onChooseListener;
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }
}
