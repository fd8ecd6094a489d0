/*
 * Fetches widget data for one user from a server, keeps the latest response, and reports every
 * outcome to listeners as events through the inherited dispatcher. init stores the credentials,
 * points DataWarehouse at the same server, logs an init event and requests widget data;
 * _onOneRewardData parses the reply, marks the instance ready, records the server–client clock
 * offset and may chain into retrieveTotalRewardsData and status-change polling.
 * checkForStatusChange works only after a first successful reply, then re-requests widget data
 * with growing delays until a status change arrives or retries run out. The getters derive status,
 * promotion and time values from the stored response, with defaults while none is held.
 */
package com.melvaren.one.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvaren.ErrorCodes;
import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;
import com.melvaren.events.EventDispatcher;
import com.melvaren.one.reward.events.OneRewardEvent;
import com.melvaren.one.reward.events.OneRewardPopupEvent;
import com.melvaren.one.reward.events.TotalRewardsEvent;
import com.melvaren.one.reward.models.IAppRewardsModel;
import com.melvaren.one.reward.models.IExchangeRateModel;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.IStatusModel;
import com.melvaren.one.reward.models.OneRewardResponseModel;
import com.melvaren.one.reward.models.TotalRewardsResponseModel;
import com.melvaren.one.reward.popup.OneRewardPopup;
import com.melvaren.one.reward.popup.PopupConfig;
import com.melvaren.one.reward.popup.StringCallback;
import com.melvaren.utils.AsyncHTTPJSONRequest;
import com.melvaren.utils.DataWarehouse;

import java.util.UUID;

import org.json.JSONObject;

public class OneReward extends EventDispatcher {
	private static final int VERSION_CODE = 1026030;
	private static final String VERSION = "1.26.30";
	private static final String LANGUAGE = "java";
	private static final String TAG = "OneReward";
	private static final int SDK_ID = 20401;
	
	/**
	 * Set by init; read by retrieveOneRewardData, logDW and the popup config.
	 */
	private String _oneRewardUrl, _appKey;
	
	/**
	 * True while a status-change poll runs; it blocks a second poll and tells _onOneRewardData to
	 * schedule retries.
	 */
	private boolean _checkingForStatusChange = false;
	
	/**
	 * Set true on the first reply containing "config"; nothing in this class sets it back to
	 * false, not even init.
	 */
	private boolean _isReady = false;
	
	/**
	 * Passed to PopupConfig when the popup opens.
	 */
	public float margins = 3f;
	
	/**
	 * When true, a successful widget reply triggers retrieveTotalRewardsData if no total rewards
	 * data is held.
	 */
	public boolean autoRetrieveTotalRewardsOnInit = false;
	
	private String _userId, _sessionId, _platform, _currency, _lang;
	private IOneRewardResponseModel _oneRewardResponseData;
	private TotalRewardsResponseModel _totalRewardsResponseData;
	
	/**
	 * Attempts made by the current poll; reset to 0 by checkForStatusChange and incremented before
	 * each delayed retry.
	 */
	private int _currentRetry;
	
	/**
	 * Client seconds minus server timestamp; for example client 1000 and server 990 give 10, which
	 * getCurrentTimestampOnServer subtracts back out.
	 */
	private long serverClientTimeDiff;
	
	/**
	 * The popup sends the update marker to force a fresh widget fetch; any other string is
	 * forwarded to listeners unchanged.
	 */
	private final StringCallback onDataFromPopup = new StringCallback() {
		public void pass(String data) {
			if ("OneRewardPopupEvent.updateWidgetData".equals(data)) {
				retrieveOneRewardData();
			}else {
				dispatchEvent(new OneRewardPopupEvent("OneRewardPopupEvent.dataReceived", data));
			}
		}
	};
	
	private EventCallback _onOneRewardData = new EventCallback() {
		@Override
		public void pass(Event e) {
			// Any failed request maps to IO_ERROR; the underlying code is only logged.
			if (e.getType().equals("error")) {
				Log.d(TAG, "_onOneRewardData " + e.getErrorCode());
				dispatchEvent(new OneRewardEvent("OneRewardEvent.error", null, ErrorCodes.IO_ERROR));
			}else {
				Log.d(TAG, "_onOneRewardData " + e.getData());
				
				String rawStringData = (String) e.getData();
				
				try {
					JSONObject obj = new JSONObject(rawStringData);
					
					// A reply without "config" is not parsed into a model and is reported as
					// IO_ERROR.
					if (obj.has("config")) {
						//Received data!
						_isReady = true;
						_oneRewardResponseData = new OneRewardResponseModel(obj, rawStringData);
						
						logDW("libraryDataLoaded", null);
						
						//ONE REWARD DATA
						//Calculate timestamp diff
						serverClientTimeDiff = (System.currentTimeMillis() / 1000) - _oneRewardResponseData.getTimestamp();
						dispatchEvent(new OneRewardEvent("OneRewardEvent.received", _oneRewardResponseData));
						
						// init clears _totalRewardsResponseData, so auto retrieval happens at most
						// once per init unless that data stays null.
						if (autoRetrieveTotalRewardsOnInit && _totalRewardsResponseData == null) {
							//Check parameters before to retrieve Total Rewards Data
							if (_oneRewardResponseData == null || _oneRewardResponseData.getStatus() == null || !_oneRewardResponseData.getStatus().isTrEnabled() || _oneRewardResponseData.getStatus().getTrAccountId().equals("")) {
								IStatusModel status = _oneRewardResponseData.getStatus();
								Log.d(TAG, _oneRewardResponseData + " : " + status + (status == null ? "" : " : " + status.isTrEnabled() + " : " + status.getTrAccountId()));
								Log.d(TAG, "PARAMETERS NOT ENOUGH TO CHECK TOTAL REWARDS DATA!");
							}else {
								retrieveTotalRewardsData();
							}
						}else {
							Log.d(TAG, "autoRetrieveTotalRewardsOnInit is false or _totalRewardsResponseData is not null");
						}
						
						// A status change event ends any poll and is dispatched even when no poll
						// was running.
						if (_oneRewardResponseData.getStatusChangeEvent() != null) {
							//CHANGE STATUS EVENT
							_checkingForStatusChange = false;
							dispatchEvent(new OneRewardEvent("OneRewardEvent.statusChange", _oneRewardResponseData));
						}else if (_checkingForStatusChange) {
							//NO STATUS CHANGE EVENT, RETRY
							if (_currentRetry < _oneRewardResponseData.getConfig().getStatusChangeRetryCount()) {
								_currentRetry ++;
								
								try {
									// The retry runs on the main thread through its looper.
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											retrieveOneRewardData();
										}
									}, _currentRetry * _currentRetry * _oneRewardResponseData.getConfig().getRetryBackoff() * 1000);//Wait seconds = _currentRetry^2 * retryBackoff
								} catch (Exception error) {
									Log.d(TAG, "checkForStatusChange ERROR: " + error.toString());
									
									dispatchEvent(new OneRewardEvent("OneRewardEvent.error", null, ErrorCodes.UNKNOWN_ERROR));
								}
							}else {
								//NO MORE RETRIES, STOP STATUS CHECKING
								_checkingForStatusChange = false;
							}
						}
					}else {
						dispatchEvent(new OneRewardEvent("OneRewardEvent.error", null, ErrorCodes.IO_ERROR));
					}
				} catch (Exception error) {
					Log.d(TAG, "Unable to decode JSON: " + error.toString());
					
					dispatchEvent(new OneRewardEvent("OneRewardEvent.error", null, ErrorCodes.JSON_MALFORMED));
				}
			}
		}
	};
	
	private EventCallback _onTotalRewardsData = new EventCallback() {
		@Override
		public void pass(Event e) {
			if (e.getType().equals("error")) {
				Log.d(TAG, "_onTotalRewardsData " + e.getErrorCode());
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, ErrorCodes.IO_ERROR));
			}else {
				Log.d(TAG, "_onTotalRewardsData " + e.getData());
				
				String rawStringData = (String) e.getData();
				
				try {
					JSONObject obj = new JSONObject(rawStringData);
					
					// Stored before the resultCode check, so even a TR_DATA_ERROR reply is kept
					// and returned by getTotalRewardsResponseData.
					_totalRewardsResponseData = new TotalRewardsResponseModel(obj);
					_totalRewardsResponseData.rawData = rawStringData;
					
					if (_totalRewardsResponseData.getResultCode() == 0) {
						dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.received", _totalRewardsResponseData));
					}else {
						dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, ErrorCodes.TR_DATA_ERROR));
					}
				} catch (Exception error) {
					Log.d(TAG, "Unable to decode JSON: " + error.toString());
					
					dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, ErrorCodes.JSON_MALFORMED));
				}
			}
		}
	};
	
	/**
	 * Initialize OneReward Library
	 */
	public OneReward() {
		Log.d(TAG, "OneReward sdkVersion: " + VERSION);
	}
	
	/**
	 * Open the popup
	 */
	public void openPopup(Activity parentActivity, String deeplink) {
		// If no widget data is held yet the config lookup throws; the popup then does not open and
		// no event is sent.
		try {
			PopupConfig popupConfig = new PopupConfig(margins, _oneRewardResponseData.getConfig().getCdnWebsiteUrl(), _oneRewardUrl, _appKey, _userId, _sessionId, _currency, _platform, deeplink, VERSION_CODE, getStatusId(), SDK_ID, _lang);
			
			OneRewardPopup.open(parentActivity, popupConfig, onDataFromPopup);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Close the popup
	 */
	public void closePopup() {
		OneRewardPopup.close();
	}
	
	/**
	 * Generate the base JSON params
	 * @return
	 */
	private JSONObject generateBaseRequestParams() {
		// With org.json, a null value leaves the key out, so fields not set by init are simply
		// missing from the request.
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("userId", _userId);
			obj.put("sessionId", _sessionId);
			obj.put("currency", _currency);
			obj.put("platform", _platform);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * Log data to DataWarehouse
	 * @param	name
	 * @param	extraParams
	 */
	public void logDW(String name, JSONObject extraParams) {
		// Uses the current fields, which are null before init.
		DataWarehouse.log(name, _appKey, _userId, _sessionId, extraParams);
	}
	
	/**
	 * Instruct the OneReward library to check if the widget data has been changed on the server and dispatch a 'OneRewardEvent.statusChange' event if it's the case.
	 */
	public void checkForStatusChange() {
		// Ignored, with no event, before the first successful reply or while a poll is already
		// running.
		if (_isReady && !_checkingForStatusChange) {
			_currentRetry = 0;
			
			_checkingForStatusChange = true;
			
			retrieveOneRewardData();
		}
	}
	
	/**
	 * Init OneReward library
	 * @param	oneRewardUrl	base URL of the OneReward server
	 * @param	appKey	the app key
	 * @param	userId	the user ID
	 * @param	sessionId	the session ID
	 * @param	currency	the currency
	 * @param	platform	the platform
	 * @param	lang	the language
	 */
	public void init(String oneRewardUrl, String appKey, String userId, String sessionId, String currency, String platform, String lang) {
		//Reset stored data
		_oneRewardResponseData = null;
		// Only the data is cleared; _isReady keeps its value.
		_totalRewardsResponseData = null;
		
		//Store configuration data
		_oneRewardUrl = oneRewardUrl;
		_userId = userId;
		_sessionId = sessionId;
		_currency = currency;
		_platform = platform;
		_appKey = appKey;
		_lang = lang;
		
		//Pre-config Data Warehouse
		DataWarehouse.appKey = appKey;
		DataWarehouse.appUserId = userId;
		DataWarehouse.sessionId = sessionId;
		
		// A null oneRewardUrl throws here; a base with or without a trailing '/' ends up as base
		// plus "/instrument".
		String dwUrl = oneRewardUrl.trim();
		if (!dwUrl.endsWith("/")) dwUrl += "/";
		
		DataWarehouse.URL = dwUrl + "instrument";
		Log.d(TAG, "DataWarehouse.URL: " + DataWarehouse.URL);
		
		//Log first event;
		try {
			JSONObject extraParams = new JSONObject();
			
			JSONObject library = new JSONObject();
			library.put("version", VERSION);
			library.put("language", LANGUAGE);
			
			extraParams.put("library", library);
			
			logDW("libraryInit", extraParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Check for initialization
		retrieveOneRewardData();
	}

	/**
	 * Get ONE REWARD Data
	 */
	public void retrieveOneRewardData() {
		Log.d(TAG, "retrieveStatus");
		
		// Only userId and sessionId are checked; appKey and the URL may still be null.
		if (_userId != null && _sessionId != null) {
			JSONObject params = generateBaseRequestParams();
			
			// The path is appended directly, with its own leading '/', without the trailing-slash
			// handling used for DataWarehouse.
			new AsyncHTTPJSONRequest(_oneRewardUrl + "/widgetData?appKey=" + _appKey, _onOneRewardData, params).execute();
		}else {
			Log.d(TAG, "APP credentials not set!");
			
			dispatchEvent(new OneRewardEvent("OneRewardEvent.error", null, ErrorCodes.APP_CREDENTIALS_NOT_SET));
		}
	}
	
	/**
	 * Get TR Data
	 */
	public void retrieveTotalRewardsData() {
		try {
			// The checks run in order and the first that fails decides the error code.
			if (_oneRewardResponseData == null || _oneRewardResponseData.getStatus() == null || _oneRewardResponseData.getConfig() == null) {
				Log.d(TAG, "ONE REWARD DATA NOT FOUND!");
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, ErrorCodes.ONE_REWARD_DATA_MISSING));
			}else if (!_oneRewardResponseData.getStatus().isTrEnabled()) {
				Log.d(TAG, "TR DISABLES!");
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, ErrorCodes.TR_DISABLED));
			}else if (_oneRewardResponseData.getStatus().getTrAccountId().equals("")) {
				Log.d(TAG, "TR ACCOUNT MISSING!");
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, ErrorCodes.TR_ACCOUNT_ID_NOT_FOUND));
			}else {
				JSONObject params = new JSONObject();
				
				JSONObject header = new JSONObject();
				
				header.put("requestor", "TRS");
				// Each request gets a fresh random transaction ID.
				header.put("transactionId", UUID.randomUUID().toString());
				header.put("version", _oneRewardResponseData.getConfig().getTrVersion());
				header.put("transactionName", "getUserInfo");
				header.put("apiKey", _oneRewardResponseData.getConfig().getTrApiKey());
				
				JSONObject body = new JSONObject();
				
				body.put("accountId", _oneRewardResponseData.getStatus().getTrAccountId());
				
				params.put("header", header);
				params.put("body", body);
				
				new AsyncHTTPJSONRequest(_oneRewardResponseData.getConfig().getTrUrl() + "/getUserInfo", _onTotalRewardsData, params).execute();
			}
		} catch (Exception e) {
			// A JSON or lookup failure here is only printed; listeners get no event.
			e.printStackTrace();
		}
	}
	
	/**
	 * Return if there is any boost active
	 * @return
	 */
	public boolean getStatusBoostActive() {
		// Without a response this is false; with one, the promotions model is used without a null
		// check.
		return getOneRewardResponseData() == null ? false : getOneRewardResponseData().getPromotionsModel().isStatusBoostActive();
	}
	
	/**
	 * Return sum of all the factors of status boosts
	 * @return
	 */
	public int getStatusBoostFactorSum() {
		return getOneRewardResponseData() == null ? 0 : getOneRewardResponseData().getPromotionsModel().getStatusBoostPromotionsFactor();
	}
	
	/**
	 * Return the sum of all the status points promotions
	 * @return
	 */
	public float getStatusPointsPromotionMultiplierSum() {
		// 1 is the default when no data is held, so multiplying by it changes nothing.
		return getOneRewardResponseData() == null ? 1 : getOneRewardResponseData().getPromotionsModel().getMultiplyStatusPointsPromotionsMultiplier();
	}
	
	/**
	 * Return the sum of all the reward credits promotions
	 * @return
	 */
	public float getRewardCreditsPromotionMultiplierSum() {
		return getOneRewardResponseData() == null ? 1 : getOneRewardResponseData().getPromotionsModel().getMultiplyRewardCreditsPromotionsMultiplier();
	}
	
	/**
	 * Get the status ID plus the sum of all the boosts factor
	 * @return
	 */
	public int getStatusId() {
		int statusId = 0;
		
		try {
			// Any failure, such as no data or no status, leaves the result at 0.
			statusId = _oneRewardResponseData.getStatus().getStatusId() + getStatusBoostFactorSum();
		} catch (Exception e) {
			
		}
		
		return statusId;
	}
	
	/**
	 * Get the original status ID without any boost applied
	 * @return
	 */
	public int getOriginalStatusId() {
		int statusId = 0;
		
		try {
			statusId = _oneRewardResponseData.getStatus().getStatusId();
		} catch (Exception e) {
			
		}
		
		return statusId;
	}
	
	/**
	 * Get the Response Data
	 * @return
	 */
	public IOneRewardResponseModel getOneRewardResponseData() {
		return _oneRewardResponseData;
	}
	
	/**
	 * Get the Total Rewards Response Data
	 * @return
	 */
	public TotalRewardsResponseModel getTotalRewardsResponseData() {
		return _totalRewardsResponseData;
	}
	
	public String getUserId() {
		return _userId;
	}
	
	public String getSessionId() {
		return _sessionId;
	}
	
	public String getCurrency() {
		return _currency;
	}
	
	public String getPlatform() {
		return _platform;
	}
	
	public String getLang() {
		return _lang;
	}
	
	public String getOneRewardUrl() {
		return _oneRewardUrl;
	}
	
	public IExchangeRateModel getExchangeRate() {
		return getOneRewardResponseData() == null ? null : getOneRewardResponseData().getExchangeRate();
	}
	
	public IAppRewardsModel getAppRewards() {
		return getOneRewardResponseData() == null ? null : getOneRewardResponseData().getAppRewards();
	}
	
	public String getAppKey() {
		return _appKey;
	}
	
	public boolean getIsReady() {
		return _isReady;
	}
	
	/**
	 * Get the difference between the server and the client device time.
	 * @return
	 */
	public long getServerClientTimeDiff() {
		return serverClientTimeDiff;
	}
	
	/**
	 * Get current timestamp on the server calculated with the time diff with the client 
	 * @return
	 */
	public long getCurrentTimestampOnServer() {
		// With a client time of 1000 s and a diff of 10, the server time is 990 s.
		return (System.currentTimeMillis() / 1000) - serverClientTimeDiff;
	}
	
	/**
	 * Calculate and get the current expiration time on the server. This value changes on each call.
	 * @return
	 */
	public long getExpiration() {
		// -1 is returned when no response is held or the lookup throws.
		long l = -1;
		try {
			// Recomputed on each call; expiration 2000 with server time 1500 gives 500 seconds
			// left.
			l = _oneRewardResponseData.getExpiration() - getCurrentTimestampOnServer();
		} catch (Exception e) {
		}
		return l;
	}
	
	public String getVersion() {
		return VERSION;
	}
}
