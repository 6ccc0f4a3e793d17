package com.velsalin.rolo.prefs;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helper that decides whether two SIMs are active and maps messages, calls and outgoing
 * intents to slot 0 or 1. It uses SubscriptionManager from API 22 and reflection on
 * device-specific method names below that.
 */
public class DualSimUtil {

	/**
	 * Tried in this order below API 22; the first name that answers for both slots decides the
	 * result.
	 */
	private static final String[] simStateMethods = {"getSimState","getSimStateGemini", "getIccState" };
	/**
	 * Every key receives the same slot number, so whichever of these keys a dialer reads, it sees
	 * the chosen slot.
	 */
	private static final String[] slotExtraKeys = {"com.android.phone.DialingMode", "com.android.phone.extra.slot","com.asustek.phone.Dialer", "extra_asus_dial_use_dualsim", "linkID", "network_access_mode_id", "phone", "phone_type", "sim_subscription", "sim_id", "simId", "simnum", "simNum", "simSlot", "slot", "SLOT_ID", "slotId", "sub_id", "subId", "subscriber_id", "simid", "SubscriberId", "subscription", "Subscription", "type_call", "sim_slot", "slot_id", "slotIdx", "simSlotIndex", "subscription_id", "sim_index", "simslot"};
	/**
	 * Tried in this order; the first method returning non-null for both slots supplies the carrier
	 * names.
	 */
	private static final String[] operatorNameMethods = {"getNetworkOperatorNameGemini", "getNetworkOperatorName", "getSimOperatorNameGemini", "getSimOperatorName",};
	private static DualSimUtil instance;


	static {
		// Created eagerly in the static initializer, so getInstance never returns null and needs
		// no locking.
		instance = new DualSimUtil();
	}

	/**
	 *
	 * @return instance of this class
	 */
	public static DualSimUtil getInstance() {
		return instance;
	}

	/**
	 * Used below API 22, through reflection
	 * @param slot : sim slot 0 or 1
	 * @return subscription id corresponding to slot
	 */
	private long getSubIdForSlot(int slot) {
		Class clz;
		// Stays -1 when the method is missing, throws or returns null.
		long id = -1l;
		try {
			clz = Class.forName("android.telephony.SubscriptionManager");
			// A static hidden method, so the instance argument is null; only the first entry of
			// the returned long array is used.
			Object object = invokeMethod(clz, null, "getSubId", new Class[]{int.class}, slot);
			if (object != null)
				id = ((long[]) object)[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Checks whether both sim slots are available on the device
	 * @return true if both sim slots are available and ready to use
	 */
	public boolean isDualSimReady(Context context) {
		boolean dualSim = false;

		// Without the phone state permission the answer is always false, even on a dual SIM
		// device.
		if (!PermissionHelper.hasPhoneStatePermission()) {
			// No phone state permission so can't query Dual Sim status
			return dualSim;
		}

		if (isSubscriptionApiAvailable()) {
			// SubscriptionManager API is used from API version 22
			SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
			
			if (subscriptionInfo != null) {
				// Exactly two active subscriptions are required; one, or more than two, gives
				// false.
				int size = subscriptionInfo.size();
				// Sanity check to see we only have two SIMs
				if (size == 2 && subscriptionInfo.get(0) != null && subscriptionInfo.get(1) != null) {
					dualSim = true;
				}
			}
		} else {
			// Using Reflection for older API versions
			
			String methodName1;
			for (String methodName : simStateMethods) {
				methodName1 = methodName;
				// Both slots are queried through the same method name, so the two results come
				// from one API.
				SimStateResult sim1State = getSimState(context, methodName1, 0);
				SimStateResult sim2State = getSimState(context, methodName1, 1);

				// A name that answers for both slots ends the loop even when a SIM is not ready;
				// later names are then never tried.
				if (sim1State.available && sim2State.available) {
					if (sim1State.ready && sim2State.ready)
						dualSim = true;

					break;
				}
			}
		}
		
		return dualSim;
	}
	
	/**
	 * Checks to see if the current device is running Android version 5.0 or above
	 * @return true if the current device is running Android version 5.0 or above.
	 */
	public boolean isLollipopOrLater() {
		if (Build.VERSION.SDK_INT >= 21) return true;
		return false;
	}

	/**
	 * Gets names of cellular carriers 
	 * @return array containing name of carriers or null
	 */
	public String[] getCarrierNames(Context context) {
		// Stays null when no source reports both slots.
		String carrierName[] = null;
		
		if (isSubscriptionApiAvailable()) {
			SubscriptionManager subManager = SubscriptionManager.from(context);
			List<SubscriptionInfo> subscriptionInfo2 = subManager.getActiveSubscriptionInfoList();
			
			if (subscriptionInfo2 != null) {
				int size = subscriptionInfo2.size();
				// Only a list of exactly two is used; otherwise the reflection names below are
				// tried, even on API 22 and later.
				if (size == 2) {
					carrierName = new String[2];
					carrierName[0] = (String) subscriptionInfo2.get(0).getCarrierName();
		            carrierName[1] = (String) subscriptionInfo2.get(1).getCarrierName();
					return carrierName;
				}
			}
		}

		for (String methodName : operatorNameMethods) {
			CarrierNameResult carrier1Result = getCarrierName2(context, methodName, 0);
			CarrierNameResult carrier2Result = getCarrierName2(context, methodName, 1);
			
			if (carrier1Result.available && carrier2Result.available) {
				carrierName = new String[2];
				carrierName[0] = carrier1Result.carrierName;
				carrierName[1] = carrier2Result.carrierName;
				return carrierName;
			}
		}
		return carrierName;
	}

	public boolean isSubscriptionApiAvailable() {
		// LOLLIPOP_MR1 is API 22, while isLollipopOrLater accepts API 21, so on API 21 the
		// reflection paths are taken.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	/** Gets sim slot details */
	public SimSlotDetails getSimSlotDetails(){
		// Null unless the device runs API 21 or later and isDualSimReady sees two SIMs; callers
		// must handle null.
		if(!(getInstance().isLollipopOrLater() && getInstance().isDualSimReady(ApplicationNekt.getAppContext()))){
			return null;
		}
		SimSlotDetails details = new SimSlotDetails();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){

			SubscriptionManager subManager = SubscriptionManager.from(ApplicationNekt.getAppContext());
			List<SubscriptionInfo> subInfo = subManager.getActiveSubscriptionInfoList();

			// The subscription list is fetched again here, and a null or empty list gives null.
			if (subInfo == null || subInfo.size() == 0)
				return null;

			details.setSubId1(subInfo.get(0).getSubscriptionId());
			details.setIccId1(subInfo.get(0).getIccId());
			details.setSubId2(subInfo.get(1).getSubscriptionId());
			details.setIccId2(subInfo.get(1).getIccId());

			// Each IMSI stays null when the reflective lookup fails.
			details.setImsi1(getSubscriberIdForSub(details.getSubId1()));
			details.setImsi2(getSubscriberIdForSub(details.getSubId2()));
		} else {

			// Using Reflection for older API versions
			details.setSubId1(getSubIdForSlot(0));
			// Below API 22 only subscription ids are filled; ICC ids and IMSIs stay null.
			details.setSubId2(getSubIdForSlot(1));
		}
		Utilities.log(5, "getSimSlotDetails 1sIccId: " + details.getIccId1() + " 2sIccId: "+details.getIccId2() + " 1sIMSI: " + details.getImsi1() + " 2sIMSI: "+details.getImsi2() +
				" 1sSubId: " + details.getSubId1() + " 1sSubId: "+ details.getSubId2());
		return details;
	}

	/**
	 * Accessors for details of SIM slot
	 */
	public static class SimSlotDetails {

		/**
		 * Fields ending in 1 describe slot 0 and fields ending in 2 describe slot 1; unset ids
		 * stay 0 and unset strings stay null.
		 */
		private long subId1;
		private long subId2;
		private String iccId1;
		private String iccId2;
		private String imsi1;
		private String imsi2;

		public void setSubId1(long subId1){
			this.subId1 = subId1;
		}
		public void setIccId1(String iccId1){
			this.iccId1 = iccId1;
		}

		public void setSubId2(long subId2){
			this.subId2 = subId2;
		}
		public void setIccId2(String iccId2){
			this.iccId2 = iccId2;
		}

		public void setImsi1(String imsi1){
			this.imsi1 = imsi1;
		}
		public void setImsi2(String imsi2){
			this.imsi2 = imsi2;
		}


		public long getSubId1(){
			return subId1;
		}
		public long getSubId2(){
			return subId2;
		}
		public String getIccId1(){
			return iccId1;
		}
		public String getIccId2(){
			return iccId2;
		}
		public String getImsi1(){
			return imsi1;
		}
		public String getImsi2(){
			return imsi2;
		}
	}
	
	/* HELPER METHODS */
	
	/**
	 * Gets Sim slot state information using Reflection
	 * @param context Application context
	 * @param methodName Name of method to use for reflection
	 * @param simSlot Sim slot number
	 * @return SimStateResult object containing information about sim state
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private SimStateResult getSimState(Context context, String methodName, int simSlot) {
		// Starts as not available and not ready, so any failure reads as an absent slot.
		SimStateResult stateResult = new SimStateResult();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
	        // The method is looked up on the runtime class of the TelephonyManager, so methods
	        // that only a device-specific subclass adds are found.
	        Class tmClass = Class.forName(tm.getClass().getName());
	        Method m = tmClass.getMethod(methodName, int.class);
	        Object state = m.invoke(tm, simSlot);
	        
	        if (state != null) {
		        stateResult.available = true;
		        // The state is parsed from its text form; a non-numeric value throws and is caught
		        // below.
		        int simState = Integer.parseInt(state.toString());
		        
		        if (simState == TelephonyManager.SIM_STATE_READY) {
		        	stateResult.ready = true;
		        }	
	        }
	        
	    } catch (Exception e) {
	    	// Reset here because available is already true when parsing fails after the call
	    	// returned.
	    	stateResult.available = false;
	    	e.printStackTrace();
	    }
		
		return stateResult;
	}
	
	/**
	 * Gets Sim slot carrier information using Reflection
	 * @param context Application context
	 * @param methodName Name of method to use for reflection
	 * @param simSlot Sim slot number
	 * @return CarrierNameResult object containing information about carrier name
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private CarrierNameResult getCarrierName2(Context context, String methodName, int simSlot) {
		CarrierNameResult carrierNameResult = new CarrierNameResult();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
	        // Same lookup as getSimState; any non-null return counts as available, even an empty
	        // name.
	        Class tmClass = Class.forName(tm.getClass().getName());
	        Method m = tmClass.getMethod(methodName, int.class);
	        Object state = m.invoke(tm, simSlot);
	        
	        if (state != null) {
	        	carrierNameResult.available = true;
	        	carrierNameResult.carrierName = state.toString();
	        }	
	        
	    } catch (Exception e) {
	    	carrierNameResult.available = false;
	    	e.printStackTrace();
	    }
		
		return carrierNameResult;
	}
	
	/**
	 * Makes reflection calls
	 * @param clz : class containing the method
	 * @param instance : instance of the object, required for calling methods of an object
	 * @param methodName : name of the method to be called
	 * @param parameterTypes : type of the parameters passed
	 * @param args : parameters
	 * @return returns Object on successful execution else null
	 */
	private Object invokeMethod(Class<?> clz, Object instance,String methodName,Class<?>[] parameterTypes, Object... args) {
		// Any reflection failure, including an exception thrown inside the called method, is
		// logged and becomes null.
		Object object = null;
		try {
			Method method;

			method = clz.getMethod(methodName,parameterTypes);
			method.setAccessible(true);
			object = method.invoke(instance, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	// Builds the SIM column values for the message record of the given slot; null if none of the columns exist
	private ContentValues buildSimColumnValues(Cursor cursor, int slot){

		ContentValues valuesSim = new ContentValues();
		boolean simColumnName = false;
		String subId = null;

		SimSlotDetails simSlotDetails = getSimSlotDetails();
		

		// retrieve subId
		if(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID) > 0){
			// The ICC id is preferred for the subscription column; the subscription id, as text,
			// is used only when the ICC id is null.
			subId = slot == 0? simSlotDetails.getIccId1() : simSlotDetails.getIccId2();
			if(subId == null){
				subId = slot == 0? ""+simSlotDetails.getSubId1():""+simSlotDetails.getSubId2();
			}
			if(subId != null){
				valuesSim.put(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID, subId);
				simColumnName = true;
			}
		}

		// retrieve imsi
		if(cursor.getColumnIndex("sim_imsi") > 0){
			subId = slot == 0? simSlotDetails.getImsi1():simSlotDetails.getImsi2();
			if(subId != null){
				valuesSim.put("sim_imsi", subId);
				simColumnName = true;
			}
		}

		if(cursor.getColumnIndex("sim_slot") > 0){
			// The slot number itself, 0 or 1, is written here.
			valuesSim.put("sim_slot", slot);
			simColumnName = true;
		}

		if(cursor.getColumnIndex("sim_id") > 0){
			// sim_id receives the subscription id as text, not the slot number.
			subId = slot == 0? ""+simSlotDetails.getSubId1():""+simSlotDetails.getSubId2();
			valuesSim.put("sim_id", subId);
			simColumnName = true;
		}

		// Null tells the caller the provider has none of these columns, so no update is attempted.
		if(simColumnName){
			return valuesSim;
		}
		return null;
	}

	/**
	 *
	 * @param subscriptionId subscription id of the SIM
	 * @return subscriber id (IMSI) of the subscription, or null
	 */
	private String getSubscriberIdForSub(long subscriptionId){
		// Null unless the device runs API 22 or later and the per-subscription getSubscriberId
		// call succeeds.
		String subscriberId = null;
		try{
			if(Build.VERSION.SDK_INT >= 22){

				TelephonyManager tm = (TelephonyManager) ApplicationNekt.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
				Method m = TelephonyManager.class.getMethod("getSubscriberId", int.class);
				// The long id is narrowed to int to match the int parameter of the looked-up
				// method.
				subscriberId = (String) m.invoke(tm, (int)subscriptionId);
			}
		} catch (Exception exc){
			exc.printStackTrace();
		}
		return subscriberId;
	}

	private boolean isNonXiaomiDevice(){
		String manufacturer = Build.MANUFACTURER;
		// A null or empty manufacturer also returns true.
		if(Utilities.isEmpty2(manufacturer) || !manufacturer.equalsIgnoreCase("Xiaomi")){
			return true;
		}
		return false;
	}

	/**
	 * Update the slot information of the log outgoing record that was sent over dualsim
	 * @param context : current context
	 * @param intent : intent
	 * @return null on successful updation else error message on failure
	 */
	@SuppressLint("DefaultLocale")
	public String updateSentMsgSim(Context context, Intent intent){
		Uri tempUri;
		String msgId;
		Uri updateUri;

		// Only intents marked isDualSimSending are processed; all others return a message and
		// change nothing.
		if(!intent.getBooleanExtra("isDualSimSending", false)){
			return "skip update - single SIM sending";
		}

		Cursor cursor = null;
		try{

			// Missing msg_type, or a slot outside 0 and 1, end in a returned error message rather
			// than an exception reaching the caller.
			int msgType = intent.getIntExtra("msg_type", -1);
			if(msgType == -1){
				throw new Exception("Invalid message type");
			}

			int sentSlot = intent.getIntExtra("sent_slot_no", -1);
			if(sentSlot < 0 || sentSlot>1){
				throw new Exception("Invalid slot no");
			}

			// 222 selects the SMS provider and the message_uri extra; any other type selects MMS
			// and content_uri.
			if(msgType == 222){
				tempUri = Uri.parse("content://sms");
				updateUri = Uri.parse(intent.getStringExtra("message_uri"));
			} else{
				tempUri = Uri.parse("content://mms");
				updateUri = Uri.parse(intent.getStringExtra("content_uri"));
			}

			// Only the last path segment is kept; it is used as the _id in the base provider URI.
			msgId = updateUri.getLastPathSegment();

			// query the current record uri
			cursor = context.getContentResolver().query(tempUri, null, "_id=?", new String[]{msgId}, null);
			if(cursor == null || !cursor.moveToFirst()){
				throw  new Exception("Failed querying "+updateUri.toString());
			}

			//retrieve values already available against subId and imsi
			ContentValues valuesSim;
			valuesSim = buildSimColumnValues(cursor, sentSlot);
			if(valuesSim == null){
				throw new Exception("SIM columns not found. cursor=" + DatabaseUtils.dumpCurrentRowToString(cursor));
			}

			Utilities.log(5, "---> updateSentMsgSim: "+tempUri.toString() + " id=" + msgId + " values=" + valuesSim.toString());

			// Exactly one row must change; zero or several rows give an error message.
			if(context.getContentResolver().update(tempUri, valuesSim, "_id=?", new String[]{msgId}) != 1){
				throw new Exception("Update failed. cv=" + valuesSim.toString() );
			}
		} catch (Exception exc){
			// Every failure becomes a returned string; null means the update succeeded.
			String msg = "updateSentMsgSim: Exception: " + exc.getMessage();
			return msg;
		} finally {
			if(cursor!= null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Sends message on dual sim
	 * @param context : current context
	 * @param slot : sim slot 0/1
	 * @param parts : array of messages, list of string if single then list size will be of 1
	 * @param destination : destination number
	 * @param arrayListMessagePI : contains pending intent
	 */
	public void sendDualSimSms(Context context, int slot, ArrayList<String> parts , String destination, ArrayList<PendingIntent> arrayListMessagePI){
		// arrayListMessagePI must hold at least one entry. The first entry is the sent intent, and
		// the second is the delivery intent only when receipts are on and exactly two are given.
		// Each list passed on holds one entry, whatever the number of parts.
		ArrayList<PendingIntent> sentSlots = new ArrayList<>();
		ArrayList<PendingIntent> deliveredSlots = null;
		sentSlots.add(arrayListMessagePI.get(0));
		if(SmsController.getInstance().getDeliveryReceiptPref() && arrayListMessagePI.size() == 2){
			deliveredSlots = new ArrayList<>();
			deliveredSlots.add(arrayListMessagePI.get(1));
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			SubscriptionManager smManager = SubscriptionManager.from(context);
			// With no active subscription in that slot, the default SmsManager sends instead.
			SubscriptionInfo subInfo = smManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
			SmsManager manager;
			if(subInfo != null){
				manager = SmsManager.getSmsManagerForSubscriptionId(subInfo.getSubscriptionId());
			}
			else{
				manager = SmsManager.getDefault();
			}
			manager.sendMultipartTextMessage(destination, null, parts, sentSlots, deliveredSlots);
		} else{
			// Below API 22 a failure is only logged, and the caller gets no signal.
			if(!sendSmsViaReflection(context, slot, destination, parts , arrayListMessagePI)){
				Log.e("Dual SIM Util", "Unable to send sms via reflection");
			}
		}
	}

	private boolean sendSmsViaReflection(Context context, int simId, String address, ArrayList<String> sms, ArrayList<PendingIntent> sendIntent){
		try{
			ArrayList<PendingIntent> pendingIntents = new ArrayList<>();
			pendingIntents.add(sendIntent.get(0));
			ArrayList<PendingIntent> arrayListMessageR = null;
			// Here a delivery intent is passed whenever two are given, without checking the
			// delivery receipt preference.
			if(sendIntent.size() == 2){
				arrayListMessageR = new ArrayList<>();
				arrayListMessageR.add(sendIntent.get(1));
			}

			String ISMS;
			// Slot 1 uses the isms1 service, and any other value uses isms0.
			if(simId == 1){
				ISMS = "isms1";
			} else {
				ISMS = "isms0";
			}

			@SuppressWarnings("rawtypes")
			Class SMManager = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = SMManager.getDeclaredMethod("getService", String.class);
			getServiceMethod.setAccessible(true);
			Object ismsRaw = getServiceMethod.invoke(null, ISMS);

			@SuppressWarnings({ "rawtypes", "unchecked" })
			Method m = Class.forName("com.android.internal.telephony.ISms$Stub").getDeclaredMethod("asInterface", IBinder.class);
			m.setAccessible(true);
			Object isms = m.invoke(null, ismsRaw);

			@SuppressWarnings({ "rawtypes", "unchecked" })
			Method reflect = isms.getClass().getMethod("sendMultipartText", String.class
					, String.class, String.class, List.class, List.class, List.class);

			// The arguments follow the six-parameter signature looked up above: package name,
			// address, a null service centre, parts, sent intents, delivery intents.
			reflect.invoke(isms, context.getPackageName(), address, null, sms, pendingIntents, arrayListMessageR);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * put sim slot information on the intent
	 * @param context : current context
	 * @param it : Intent
	 * @param sSlotId : sim slot no. can be 0 or 1
	 */
	public void putSimSlotExtras(Context context, Intent it, int sSlotId){
		try{

			it.putExtra("com.android.phone.force.slot", true);
			for (String relevantAndroidVersion : slotExtraKeys) {
				// The same slot number goes under every key.
				it.putExtra(relevantAndroidVersion, sSlotId);
			}

			// Slot 1 adds a second-slot key and netmode nettype2, and any other value gets
			// nettype1.
			if (sSlotId == 1) {
				it.putExtra("android.phone.extra.slot2", sSlotId);
				it.putExtra("netmode", "nettype2");
			} else {
				it.putExtra("netmode", "nettype1");
			}

			// PHONE_ACCOUNT_HANDLE is added only when isNonXiaomiDevice returns true.
			if(isNonXiaomiDevice()){
				List<Parcelable> accountHandles = getCallCapablePhoneAccounts(createInstanceOf(context, "android.telecom.TelecomManager"));
				if (accountHandles != null && sSlotId >= 0) {
					int accountHandleSize = accountHandles.size();
					// The account at position sSlotId is taken as that slot's account; a position
					// past the end adds nothing.
					if (sSlotId < accountHandleSize) {
						it.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", accountHandles.get(sSlotId));
					}
				}
			}
		} catch (Exception exc){
			exc.printStackTrace();
		}
	}

	/**
	 * This method will create an instance of the class whose name is specified
	 * @param context : Current context
	 * @param className : fully qualified class name
	 * @return an instance of class whose name was passed
	 */
	private Object createInstanceOf(Context context, String className) {
		// Null when the class is missing, has no Context constructor, or construction throws.
		Object instance = null;
		Class<?> clz = null;

		try {
			clz = Class.forName(className);
		} catch (Exception e) {
			e.printStackTrace();
			return instance;
		}

		Constructor<?> constructor = null;
		try {
			constructor = clz.getDeclaredConstructor(Context.class);
			if (constructor == null) {
				return instance;
			}
			instance = constructor.newInstance(context);
		} catch (Exception e) {
			return instance;
		}
		return instance;
	}

	/**
	 * This method will retrieve the list of phone accounts from the telecom manager
	 * @param telecomManager:  instance of telecom manager
	 * @return List of phone accounts
	 */
	private List<Parcelable> getCallCapablePhoneAccounts(Object telecomManager) {
		List<Parcelable> phoneAccounts = null;
		try {
			// Null parameter types select the no-argument method. A null telecomManager throws on
			// getClass, is caught, and gives null.
			phoneAccounts = (List<Parcelable>) invokeMethod(telecomManager.getClass(), telecomManager, "getCallCapablePhoneAccounts", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneAccounts;
	}

	/**
	 * Checks run in this order, and the first match wins: PHONE_ACCOUNT_ID against the ICC ids,
	 * then against the subscription ids, then sim_id, then simid holding 0 or 1. Otherwise the
	 * status is 9.
	 */
	public void updateCallLogSimSlot(Cursor cursor, SimSlotDetails simSlotDetails, ProfileItem item) {
		// Null details leave the status untouched, while an unmatched cursor gets 9.
		if(simSlotDetails==null) return;
		try{
			int subscrIdIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
			if(subscrIdIndex > -1){
				String subscrId = cursor.getString(subscrIdIndex);
				if(!Utilities.isEmpty2(subscrId)){

					if(!Utilities.isEmpty2(simSlotDetails.getIccId1()) && subscrId.equals(simSlotDetails.getIccId1())){
						item.setStatus(0);
						return;
					}
					if(!Utilities.isEmpty2(simSlotDetails.getIccId2()) && subscrId.equals(simSlotDetails.getIccId2())){
						item.setStatus(1);
						return;
					}

					try{
						// A non-numeric account id throws here, is logged, and falls through to
						// the column checks.
						int subId = Integer.parseInt(subscrId);
						if(subId == simSlotDetails.getSubId1()){
							item.setStatus(0);
							return;
						} else if(subId == simSlotDetails.getSubId2()){
							item.setStatus(1);
							return;
						}
					} catch(Exception exc){
						Utilities.log(5, "Exception in updateCallLogWithSIMSlot while parsing: "+exc.getMessage());
					}
				}
			}


			subscrIdIndex = cursor.getColumnIndex("sim_id");
			if(subscrIdIndex > -1){
				int slotNo = cursor.getInt(subscrIdIndex);
				// Other values fall through to the next column.
				if(slotNo == 0 || slotNo == 1){
					item.setStatus(slotNo);
					return;
				}
			}

			subscrIdIndex = cursor.getColumnIndex("simid");
			if(subscrIdIndex>-1){
				int slotNo = cursor.getInt(subscrIdIndex);

				if(slotNo == 0 || slotNo == 1){
					item.setStatus(slotNo);
					return;
				}
			}
		}catch(Exception exc){
			// Any cursor error ends with status 9.
			Utilities.log(5, "Exception in updateCallLogWithSIMSlot: "+exc.getMessage());
		}

		// no slot found
		item.setStatus(9);
		return;
	}

	public void updateMsgLogSimSlot(Cursor cursor, SimSlotDetails simSlotDetails, MessageRecord record) {
		try{
			// Below API 22, or with null details, returns without setting parentId at all.
			if(simSlotDetails==null || !DualSimUtil.getInstance().isSubscriptionApiAvailable()) return;

			// SMS: sub_id column
			int subscrIdIndex = cursor.getColumnIndex(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID);
			if(subscrIdIndex > -1){
				String subscrId = cursor.getString(subscrIdIndex);
				if(!Utilities.isEmpty2(subscrId)){

					if(!Utilities.isEmpty2(simSlotDetails.getIccId1()) && subscrId.equals(simSlotDetails.getIccId1())){
						record.setParentId((0));
						return;
					}
					if(!Utilities.isEmpty2(simSlotDetails.getIccId2()) && subscrId.equals(simSlotDetails.getIccId2())){
						record.setParentId((1));
						return;
					}

					try{
						int subId = Integer.parseInt(subscrId);
						if(subId == simSlotDetails.getSubId1()){
							record.setParentId((0));
							return;
						} else if(subId == simSlotDetails.getSubId2()){
							record.setParentId((1));
							return;
						}
					} catch(Exception exc){
						Utilities.log(5, "Exception in updateMsgLogWithSIMSlot while parsing: "+exc.getMessage());
					}
				}
			}

			// MMS: sim_imsi column
			subscrIdIndex = cursor.getColumnIndex("sim_imsi");
			if(subscrIdIndex > -1){
				String imsi = cursor.getString(subscrIdIndex);
				if(!Utilities.isEmpty2(imsi)){
					if(!Utilities.isEmpty2(simSlotDetails.getImsi1()) && imsi.equals(simSlotDetails.getImsi1())){
						record.setParentId(0);
						return;
					}
					if(!Utilities.isEmpty2(simSlotDetails.getImsi2()) && imsi.equals(simSlotDetails.getImsi2())){
						record.setParentId(1);
						return;
					}
				}
			}

			// MMS: sim_slot column (0 or 1)
			subscrIdIndex = cursor.getColumnIndex("sim_slot");
			if(subscrIdIndex > -1){
				String slot = cursor.getString(subscrIdIndex);
				// A null slot falls through to the sim_id check.
				if(slot==null){
				}
				else{
					// A non-numeric value throws, skips the remaining checks and ends with 9.
					int slotNo = Integer.parseInt(slot);
					if(slotNo == 0 || slotNo == 1){
						record.setParentId(slotNo);
						return;
					}
				}
			}

			// MMS: sim_id column compared with the subscription ids
			subscrIdIndex = cursor.getColumnIndex("sim_id");
			if(subscrIdIndex > -1){
				String slot = cursor.getString(subscrIdIndex);
				if(slot==null){
				}
				else{
					// Compared with subscription ids, not slot numbers; a non-numeric value ends
					// with 9.
					int subId = Integer.parseInt(slot);
					if(subId == simSlotDetails.getSubId1()){
						record.setParentId((0));
						return;
					} else if(subId == simSlotDetails.getSubId2()){
						record.setParentId((1));
						return;
					}
				}
			}
		}catch(Exception exc){
			Utilities.log(5, "Exception in updateMsgLogWithSIMSlot: "+exc.getMessage());
		}

		// no slot found
		record.setParentId(9);
	}

	/*
	 * Container class for Sim State result
	 */
	private static class SimStateResult {
		private boolean available;
		private boolean ready;
		
		public SimStateResult() {
			available = false;
			ready = false;
		}
	}
	
	/*
	 * Container class for CarrierName result
	 */
	private static class CarrierNameResult {
		private boolean available;
		private String carrierName;
		
		public CarrierNameResult() {
			available = false;
			carrierName = null;
		}
	}

}
