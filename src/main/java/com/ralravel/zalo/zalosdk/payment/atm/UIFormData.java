package com.ralravel.zalo.zalosdk.payment.atm;

import java.util.ArrayList;

public class UIFormData {
    public boolean removeViews;
    public String submitJSFunc;
    public ArrayList<UIElementData> listElements = new ArrayList<UIElementData>();
}
