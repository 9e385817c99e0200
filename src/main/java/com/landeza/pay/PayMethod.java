/*
 * Contract for a payment channel: pay starts a payment from a parameter map, and the host forwards
 * activity results and destruction.
 */
package com.landeza.pay;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public interface PayMethod {

	public abstract void pay(HashMap<String, Object> map, Activity activity);

	public abstract void onPayFinished();
	
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	public abstract void onDestroy();

}
