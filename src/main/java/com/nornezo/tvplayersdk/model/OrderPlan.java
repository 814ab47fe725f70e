/*
 * Holds a user's subscription plans; createFrom builds them from the subscribes array of a JSON
 * object, one PlanItem per element, and both classes are Serializable.
 */
package com.nornezo.tvplayersdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IllegalFormatException;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPlan implements Serializable{
	private static final long serialVersionUID = 1499656283040712391L;
	public String userId;
	public ArrayList<PlanItem> mPlanList;
	public static class PlanItem implements Serializable{
		public String planBizId;
		public String planName;
		public int price;
		public String effectTime;
		public String expireTime;
		public String status;
	}
	public void createFrom(JSONObject suJsonObject) throws IllegalFormatException{
		JSONArray plansJsonArray = suJsonObject.optJSONArray("subscribes");
		try {
			// The list is replaced only when the array is present; otherwise mPlanList keeps its
			// earlier value, which is null on a new object.
			if(plansJsonArray!=null){
				mPlanList = new ArrayList<PlanItem>();
				for(int i=0; i<plansJsonArray.length(); i++){
					JSONObject itemJson = plansJsonArray.getJSONObject(i);
					PlanItem tempItem = new PlanItem();
					// The opt readers give an empty string, or 0 for price, when a key is missing;
					// an element that is not an object stops the loop, and the items before it
					// stay in the list.
					tempItem.planBizId = itemJson.optString("planBizId");
					tempItem.planName = itemJson.optString("planName");
					tempItem.price = itemJson.optInt("price");
					tempItem.effectTime = itemJson.optString("effectTime");
					tempItem.expireTime = itemJson.optString("expireTime");
					tempItem.status = itemJson.optString("status");
					mPlanList.add(tempItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
