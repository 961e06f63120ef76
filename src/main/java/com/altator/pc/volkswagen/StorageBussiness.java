/*
 * Holds a state string and a bill code set at construction, plus a bill-list JSON object that
 * setData replaces.
 */
package com.altator.pc.volkswagen;

import org.json.JSONObject;

public class StorageBussiness {
    private JSONObject BillList;

    private String CurrentState;
    private String CurrentBillCode;

    public StorageBussiness(String mState,String mBillCode){
        CurrentState = mState;
        CurrentBillCode = mBillCode;
    }

    public void setData(JSONObject billList){
        BillList = billList;
    }
}
