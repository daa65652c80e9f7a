package com.talderia.core.view.item_decoration;

/** How the dividers of a list look: one set of parameters for every gap between items. */
public class DividerItemDecorationData {

    private Param commonParam = new Param();

    public Param getCommonParam() {
        return commonParam;
    }

    public void setCommonParam(Param commonParam) {
        this.commonParam = commonParam;
    }

    /** Sizes in px. */
    public static class Param {
        public int dividerThickness;
        public int dividerColor;
        public int dividerTopMargin;
        public int dividerBottomMargin;
    }
}
