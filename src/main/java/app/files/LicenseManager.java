/*
 * Manages the application's license: a lazily created singleton starts a background thread that
 * restores the persisted failure count, then either loads the encrypted license file from the data
 * directory or requests a new license from the license service. Once a license parses, a daemon
 * timer rechecks it online every fifteen minutes. Each decrypted server reply may raise a warning,
 * force an update or schedule a quit; otherwise it refreshes days left and the expiry status, and
 * listeners are notified when that status text changes. Failed service calls go through
 * retryConnection, which counts failures in both the database and a side file and eventually warns
 * and schedules a quit, while an inner controller backs the dialog that submits a license key.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.LicenseInfo;
import com.pelrivo.dp.AppWindow;

import app.action.Mapper;
import app.toolkit.AppLogger;
import app.toolkit.CryptoHelper;
import app.toolkit.DateConverter;
import app.toolkit.FileUtils2;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import org.json.JSONObject;

public class LicenseManager
{
	/**
	 * Shared instance, created on the first getInstance call, which also starts the one background
	 * license check.
	 */
	private static LicenseManager instance;
	
	/**
	 * License currently in memory; null until a saved or fetched license parses, and checkOnline
	 * returns at once while it is null.
	 */
	private LicenseInfo licenseInfo;
	
	/**
	 * Drives the periodic online check; loadSavedLicense cancels any earlier timer before creating
	 * a new one, so repeated loads never stack two schedules.
	 */
	private Timer expiryTimer;
	
	/**
	 * Limit passed by fetchLicense to retryConnection when a fetch fails.
	 */
	static int maxRetries = 300;
	/**
	 * 5*60000 = 300000 ms, the five-minute wait before each scheduled fetch retry.
	 */
	static long retryDelayMillis = 5*60000;
	
	/**
	 * 15*60000 = 900000 ms, used as the fixed-rate period with no initial delay.
	 */
	static long checkPeriodMillis = 15*60000; // check every fifteen minutes
	
	/**
	 * Default limit when retryConnection gets a count of zero or less; initializeFailureCount also
	 * caps the restored count at 299, one below it.
	 */
	static int maxAttempts = 300;
	
	public static LicenseManager getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseManager();
			instance.startCheckThread();
		}
		return instance;
	}
	
	/**
	 * Runs checkLicense on its own thread so file reads and network calls never block the caller
	 * of getInstance.
	 */
	private void startCheckThread()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				checkLicense();
			}
		}).start();
	}

	
	public LicenseInfo getLicenseInfo()
	{
		return licenseInfo;
	}
	
	/**
	 * Expiry state written only by updateExpiryStatus and read through the accessors below;
	 * expireStatus stays null until an update with a positive valid-till time.
	 */
	private int daysLeft;
	
	private String expireStatus;
	
	private boolean expiring;
	
	private boolean expired;
	
	public int getDaysLeft()
	{
		return daysLeft;
	}

	
	public void setDaysLeft(int daysLeft)
	{
		this.daysLeft = daysLeft;
	}

	
	public String getExpireStatus()
	{
		return expireStatus;
	}

	
	public void setExpireStatus(String expireStatus)
	{
		this.expireStatus = expireStatus;
	}

	
	public boolean isExpiring()
	{
		return expiring;
	}

	
	public void setExpiring(boolean expiring)
	{
		this.expiring = expiring;
	}

	
	public boolean isExpired()
	{
		return expired;
	}

	
	public void setExpired(boolean expired)
	{
		this.expired = expired;
	}

	/**
	 * Callbacks run when the expiry status text changes; the list itself is the lock for add,
	 * remove and notification, so callbacks run while it is held and always receive null.
	 */
	private ArrayList<Mapper<String,Void>> statusListeners = new ArrayList<>();
	
	public void addStatusListener(Mapper<String,Void> expireStatusChangedCallback)
	{
		synchronized(statusListeners)
		{
			statusListeners.add(expireStatusChangedCallback);
		}
	}
	
	public void removeStatusListener(Mapper<String,Void> expireStatusChangedCallback)
	{
		synchronized(statusListeners)
		{
			statusListeners.remove(expireStatusChangedCallback);
		}
	}
	
	/**
	 * Restores the failure count first so any retry triggered by the fetch or load below starts
	 * from the persisted value instead of zero.
	 */
	private void checkLicense()
	{
		initializeFailureCount();
		
		File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
		// Creates the data directory if needed; the license file, the failure-count file and the
		// files written by saveLicenseFile all live there.
		settingsDir.mkdirs();
		
		try
		{
			File file = new File(settingsDir, DP.getString(84));
			if (!file.exists())
			{
				// Get license details from server...
				
				fetchLicense();
			}
			else
			{
				loadSavedLicense();
			}				
			
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}	
	}

	
	/**
	 * Reads the license file, decrypts it with decryptLayered and parses it; a missing file, blank
	 * content, blank decryption, failed parse or any exception falls back to fetchLicense, which
	 * on success calls this method again.
	 */
	private void loadSavedLicense()
	{
		File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
		settingsDir.mkdirs();

		try
		{
			File file = new File(settingsDir, DP.getString(84));
			if (file.exists())
			{
				File tempFile = file;
				// Read the content
				String tempFileStr = FileUtils2.readFile(tempFile.getAbsolutePath());				
				if (!AppWindow.isBlank(tempFileStr))
				{
					tempFileStr = CryptoHelper.decryptLayered(tempFileStr);
					
					if (!AppWindow.isBlank(tempFileStr))
					{
						licenseInfo = parseLicense(tempFileStr);
						
						if (licenseInfo != null)
						{
							// Sets the status from the local date right away, before any server
							// reply arrives.
							updateExpiryStatus(LocalDate.now(), licenseInfo.getValidTillTime());
							if (expiryTimer != null)
							{
								expiryTimer.cancel();
							}
							// A daemon timer, so it never keeps the JVM alive on exit.
							expiryTimer = new Timer(true);
							// With a zero initial delay the first online check runs immediately on
							// the timer thread.
							expiryTimer.scheduleAtFixedRate(new TimerTask()
							{
								public void run()
								{
									// An uncaught exception would kill a java.util.Timer thread
									// and cancel every later run, so errors are logged here to
									// keep the schedule alive.
									try
									{
										checkOnline();
									}
									catch(Exception e)
									{
										AppLogger.logException(e);
									}
								}
							}, 0L, checkPeriodMillis);
						}
						else
						{
							fetchLicense();
						}
					}
					else
					{
						fetchLicense();
					}
				}
				else
				{
					fetchLicense();
				}
			}
			else
			{
				fetchLicense();
			}
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
			fetchLicense();
		}
	}
	
	/**
	 * Does nothing when validTillTime is zero or negative, and needs licenseInfo to be non-null
	 * because the demo flag picks the thresholds and labels. Example: with the valid-till date 10
	 * epoch days after the given date, daysLeft is 10, below the 45-day paid threshold, so label
	 * 29 is formatted with 10 and expiring is set; a demo with 50 days left is past its 15-day
	 * threshold and gets label 30, while a paid license with 50 days gets label 18.
	 */
	public void updateExpiryStatus(LocalDate nowLocalDate, long validTillTime)
	{
		if (validTillTime > 0)
		{
			LocalDate validTillTimeLocalDate = DateConverter.toLocalDate(new Date(validTillTime));
			
			// Subtracting epoch days counts calendar days, so the time of day inside validTillTime
			// does not shift the result.
			int daysLeft = (int) (validTillTimeLocalDate.toEpochDay() - nowLocalDate.toEpochDay());
			int maxLeftShowDays = 45;
			if (licenseInfo.isDemo())
				maxLeftShowDays = 15;
			// Kept so listeners are told only when the text really changes.
			String oldExpiringStatus = getExpireStatus();
			// Both flags are cleared on every update, so a renewed license drops a previous
			// expired state.
			setExpiring(false);
			setExpired(false);
			if (daysLeft > 0)
			{
				setDaysLeft(daysLeft);
				if (daysLeft < maxLeftShowDays)
				{
					String format = licenseInfo.isDemo() ? DP.getLabel(28) : DP.getLabel(29);
					
					String status = String.format(format, (int)daysLeft);
					setExpireStatus(status);
					setExpiring(true);
				}
				else
				{
					String status;
					if (licenseInfo.isDemo())
						status = String.format(DP.getLabel(30), (int)daysLeft);
					else status = DP.getLabel(18);
						
					setExpireStatus(status);

					setExpiring(false);
				}
			}
			else
			{
				String status;
				setDaysLeft(0);
				
				if (licenseInfo.isDemo())
					status = DP.getLabel(32);
				else status = DP.getLabel(33);
					
				setExpireStatus(status);

				setExpired(true);
			}	
			
			// A null old status, meaning the first update, always notifies.
			if (oldExpiringStatus == null || !getExpireStatus().equals(oldExpiringStatus))
			{
				synchronized(statusListeners)
				{
					for (Mapper<String,Void> expireStatusChangedCallback: statusListeners)
					{
						expireStatusChangedCallback.apply(null);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the JSON lacks the key read below as the demo flag, or when any required
	 * field is missing or has the wrong type, in which case the exception is logged.
	 */
	private LicenseInfo parseLicense(String jsonStr)
	{
		try
		{
			JSONObject rootObject = new JSONObject(jsonStr);
			if (!rootObject.has(DP.getString(193)))
				return null;

			LicenseInfo licenseActivationInfo = new LicenseInfo();
				
			String licenseId = rootObject.getString(DP.getString(194));
			
			String activationCode = rootObject.getString(DP.getString(195));
			
			int appType = rootObject.getInt(DP.getString(196));
			
			Object appName = rootObject.get(DP.getString(197));
			
			int activationRevision = rootObject.getInt(DP.getString(198));
			
			int validVersionCode = rootObject.getInt(DP.getString(199));
			
			long validTillTime = rootObject.getLong(DP.getString(200));
			
			// The key checked by has() above is this demo flag, so its presence is what marks the
			// text as a license.
			licenseActivationInfo.setDemo(rootObject.getBoolean(DP.getString(193)));
			
			licenseActivationInfo.setLicenseId(licenseId);
			
			licenseActivationInfo.setActivationCode(activationCode);
			
			licenseActivationInfo.setAppType(appType);
			
			licenseActivationInfo.setActivationRevision(activationRevision);
			
			licenseActivationInfo.setValidVersionCode(validVersionCode);
			
			licenseActivationInfo.setValidTillTime(validTillTime);
			
			return licenseActivationInfo;
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
		
		return null;
	}

	/**
	 * Reset to 0 after each successful service reply and raised only in retryConnection when its
	 * probe URL answers 200; saveFailureCount persists it.
	 */
	int failureCount = 0;
	
	private String deviceId;

	
	/**
	 * Generated once per instance and reused for every request in this run; it is not stored here,
	 * so each start sends a new value.
	 */
	private String getDeviceId()
	{
		if (deviceId == null)
		{
			deviceId = AppWindow.generateUuid();
		}
		
		return deviceId;
	}
	
	/**
	 * Sends license id, activation code, machine key and info, device id, app id, version and
	 * timestamp as one encrypted query, then passes a decrypted 200 reply to applyServerResponse.
	 * Non-200 codes, unknown host, refused connection, timeouts and other IO errors go to
	 * retryConnection with the default limit, while malformed-URL, protocol and other exceptions
	 * are only logged.
	 */
	public void checkOnline()
	{
		if (licenseInfo == null)
			return;
		
		String url = getServiceUrl();
		
		String query = "";
		String licenseId = null;
		String activationCode = null;
		// Random three-digit call id; applyServerResponse treats a reply that does not echo it
		// back as invalid.
		String callid = "" + AppWindow.randomThreeDigit();
		{
			licenseId = licenseInfo.getLicenseId();
			activationCode = licenseInfo.getActivationCode();
		}
		query += DP.getString(201) + licenseId;
		query += DP.getString(202) + activationCode;
		query += DP.getString(203) + CryptoHelper.getMachineKey();
		query += DP.getString(204) + CryptoHelper.getLicenseInfo();
		query += DP.getString(205);

		// additional fields
		query += DP.getString(206) + getDeviceId();
		query += DP.getString(207) + DP.getInstance().getAppConfig().getAppId();
		// The same literal 2 that applyServerResponse compares the server's available version
		// against.
		query += DP.getString(208) + 2;
		query += DP.getString(209) + DP.VERSION_NAME;
		query += DP.getString(210) + System.currentTimeMillis();
		query += DP.getString(211) + callid;
		query += DP.getString(212);
		try
		{
			// The whole parameter string, names included, is encrypted and placed after "?" in the
			// URL; the POST sends no body.
			query = CryptoHelper.encryptLayered(query);
		
			url += "?" + query;			
			
		    URL urlObj = new URL(url);
		    
		    prepareConnection();
		    
		    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setConnectTimeout(AppWindow.connectTimeout);
		    connection.setReadTimeout(AppWindow.readTimeout);
		    
		    // getResponseCode is what actually sends the request and waits for the status line.
		    int responseCode = connection.getResponseCode();
		    
		    if (responseCode == HttpURLConnection.HTTP_OK) 
		    {
		    	String string = AppWindow.readResponse(connection);
		    	
		    	// Pull values from encrypted response
		    	
		    	String destring = CryptoHelper.decryptLayered(string);
		    	
		    	// perform actual actions from this response

		    	if (!AppWindow.isBlank(destring))
		    	{
		    		// Both the raw encrypted reply and its decrypted text are passed on, so the
		    		// raw form can be saved as the license file if the valid-till time changed.
		    		applyServerResponse(string, destring, callid, null, true);
		    	}
		    	
		    	// Any 200 counts as success and clears the failure count, even when the decrypted
		    	// body is blank.
		    	failureCount = 0;
		    	saveFailureCount();
		    } 
		    else if (responseCode == 404)
			{
		    	retryConnection(0, null);
			}
		    else
		    {
		    	retryConnection(0, null);
		    }		    
		    
		}
		catch(UnknownHostException e)
		{
			AppLogger.logException(e);
			retryConnection(0, null);
		}
		catch(ConnectException e)
		{
			AppLogger.logException(e);
			retryConnection(0, null);
		}
		catch(MalformedURLException e)
		{
			AppLogger.logException(e);
		}
		catch(ProtocolException e)
		{
			AppLogger.logException(e);
		}
		catch(SocketTimeoutException e)
		{
			AppLogger.logException(e);
			retryConnection(0, null);
		}
		catch(IOException e)
		{
			AppLogger.logException(e);
			retryConnection(0, null);
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
	}
	
	/**
	 * Any missing required key throws, is logged and changes nothing. Invalid flags or a call-id
	 * mismatch warn and schedule a quit; a forced update warns after a delay and quits. Only when
	 * neither happens is the license optionally saved and the expiry status refreshed from the
	 * server's response time.
	 */
	private void applyServerResponse(String encstring, String destring, String callid, Window window,
			boolean saveDataIfChanged)
	{
		try
		{
		    JSONObject rootObject = new JSONObject(destring);

			
			boolean isDemo = rootObject.getBoolean(DP.getString(193));
			
			String licenseId = rootObject.getString(DP.getString(194));
			
			String activationCode = rootObject.getString(DP.getString(195));
			
			int appType = rootObject.getInt(DP.getString(196));
			
			Object appName = rootObject.get(DP.getString(197));
			
			int activationRevision = rootObject.getInt(DP.getString(198));
			
			int validVersionCode = rootObject.getInt(DP.getString(199));
			
			long validTillTime = rootObject.getLong(DP.getString(200));
			
			String appId = rootObject.getString(DP.getString(213));
			
			long timeResponsed = rootObject.getLong(DP.getString(214));
			
			int appVersionAvailable = rootObject.getInt(DP.getString(215));
			
			String appUpdateMessage = rootObject.getString(DP.getString(216));
			
			String appUpdateURL = rootObject.getString(DP.getString(217));
			
			boolean forceUpdate = false;
			
			long forceUpdateTillTime = -1;
			
			if (rootObject.has(DP.getString(218)))
				forceUpdate = rootObject.getBoolean(DP.getString(218));
			
			if (rootObject.has(DP.getString(219)))
				forceUpdateTillTime = rootObject.getLong(DP.getString(219));
			
			boolean allWell = true;
			
			boolean isLicenseValid = rootObject.getBoolean(DP.getString(220));
			
			boolean isLicenseEnable = rootObject.getBoolean(DP.getString(221));
			
			boolean isActivationCodeEnable = rootObject.getBoolean(DP.getString(222));
			
			boolean isActivated = rootObject.getBoolean(DP.getString(223));
			
			boolean isActivatedOnThis = rootObject.getBoolean(DP.getString(224));
			
			String callidServ = rootObject.getString(DP.getString(225));

			// A null callid, as passed by the activation dialog, skips the echo check; any one
			// false flag is enough to fail.
			if (!isLicenseValid || !isLicenseEnable || !isActivationCodeEnable || !isActivated || !isActivatedOnThis || 
					(callid != null && !callid.equals(callidServ)))
			{
				allWell = false;
				
				// Alerts must be shown on the JavaFX application thread, and this method runs on
				// timer or worker threads.
				Platform.runLater(new Runnable()
				{
					public void run()
					{
						AppWindow.showAlert(AlertType.WARNING, DP.getLabel(34), DP.getLabel(35), DP.getLabel(36)+appUpdateMessage, window);
						AppWindow.showAlert(AlertType.WARNING, DP.getLabel(34), DP.getLabel(35), DP.getLabel(36)+appUpdateMessage, (Window)null);
						
						AppWindowManager.getInstance().scheduleQuit();
					}
				});
			}
			else if (appVersionAvailable > 2)
			{
				if (forceUpdate)
				{
					allWell = false;
					
					// A one-shot daemon timer that cancels itself inside its own task so its
					// thread ends after the single run three minutes (180000 ms) later.
					Timer timerTemp = new Timer(true);
					timerTemp.schedule(new TimerTask()
					{
						public void run()
						{
							Platform.runLater(new Runnable()
							{
								public void run()
								{
									try
									{
										timerTemp.cancel();
									}
									catch(Exception e)
									{}
									
									AppWindow.showAlert(AlertType.WARNING, DP.getLabel(37), DP.getLabel(37), DP.getLabel(38)+appUpdateMessage,window);
									
									// Only http or https URLs are handed to the browser; any other
									// value is skipped, but the quit is still scheduled.
									if (isWebUrl(appUpdateURL))
										openUrl(appUpdateURL);

									AppWindowManager.getInstance().scheduleQuit();
								}
							});
						}
					}, 3*60000);
				}
			}
			
			if (allWell)
			{
				// write in the license file ...

				if (saveDataIfChanged)
				{
					// Saving only when the valid-till time differs avoids rewriting the file on
					// every fifteen-minute check.
					if (licenseInfo.getValidTillTime() != validTillTime)
					{
						saveLicenseFile(encstring);
						// Re-parsing the decrypted text keeps the in-memory license equal to what
						// was just saved.
						licenseInfo = parseLicense(destring);
					}
				}
				
				// Uses the server's response time instead of the local clock, so changing the
				// system date does not change the days left.
				updateExpiryStatus(DateConverter.toLocalDate(new Date(timeResponsed)), licenseInfo.getValidTillTime());
			}
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
	}

	
	/**
	 * Requests a license using only machine and device details, without a license id. A 200 reply
	 * whose decrypted text parses as JSON is saved in its raw encrypted form and loaded; anything
	 * else logs, and retryConnection runs this fetch again after five minutes only if its probe
	 * URL answers 200.
	 */
	public void fetchLicense()
	{
		String finalString = null;
		
		String url = getServiceUrl();
		
		String query = "";
		query += DP.getString(556) + CryptoHelper.getMachineKey();
		query += DP.getString(204) + CryptoHelper.getLicenseInfo();
		query += DP.getString(226) + System.currentTimeMillis();
		query += DP.getString(227);
						
		// additional fields
		query += DP.getString(206) + getDeviceId();
		query += DP.getString(207) + DP.getInstance().getAppConfig().getAppId();
		query += DP.getString(208) + 2;
		query += DP.getString(209) + DP.VERSION_NAME;
		query += DP.getString(210) + System.currentTimeMillis();

		try
		{
			query = CryptoHelper.encryptLayered(query);
			
			url += "?" + query;
			
		    URL urlObj = new URL(url);

		    prepareConnection();
		    
		    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setConnectTimeout(AppWindow.connectTimeout);
		    connection.setReadTimeout(AppWindow.readTimeout);
		    
		    int responseCode = connection.getResponseCode();
		    
		    if (responseCode == HttpURLConnection.HTTP_OK) 
		    {
		    	String string = AppWindow.readResponse(connection);
		    	
		    	// Pull values from encrypted response
		    	
		    	String jsonString = CryptoHelper.decryptLayered(string);
		    	
		    	// perform actual actions from this response

		    	if (!AppWindow.isBlank(jsonString))
				{
					try
					{
						// The parsed object is not read; parsing only confirms the decrypted text
						// is JSON before the raw reply is accepted.
						JSONObject rootObject = new JSONObject(jsonString);

						finalString = string;
				    	failureCount = 0;
				    	saveFailureCount();
					}
					catch(Exception e)
					{
						AppLogger.logException(e);
					}
				}
		    } 
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
		
		if (!AppWindow.isBlank(finalString))
		{
			// The encrypted reply is saved, not the decrypted JSON, because loadSavedLicense
			// decrypts whatever it reads.
			saveLicenseFile(finalString);
			loadSavedLicense();
		}
		else
		{
			AppLogger.logSevere(DP.getString(228));
			retryConnection(maxRetries, new Callback<Void,Void>()
			{
				public Void scheduleFetch(Void param)
				{
					// Each retry gets its own daemon timer, which runs fetchLicense once.
					Timer timerTemp = new Timer(true);
					timerTemp.schedule(new TimerTask()
					{
						public void run()
						{
							fetchLicense();
						}
					}, retryDelayMillis);
					
					return null;
				}

				public Void call(Void arg0)
				{
					return scheduleFetch(arg0);
				}
			});
		}
	}

	// Hook run before each connection is opened; currently does nothing.
	private void prepareConnection()
	{
	}

	
	/**
	 * A count of zero or less means maxAttempts. With a limit of 300 and failureCount 301, the
	 * warning is shown and a quit scheduled, and the probe below still runs. A failure is counted,
	 * and the callback run, only when the probe URL answers 200; if the probe also fails, nothing
	 * is counted and no callback runs.
	 */
	public void retryConnection(int maxCount, Callback<Void,Void> callbackIfNotAbleToConnect)
	{
		if (maxCount <= 0)
			maxCount = maxAttempts;
		
		AppLogger.logSevere(DP.getString(237));
		try
		{
			if (failureCount > maxCount)
			{
				Platform.runLater(new Runnable()
				{
					public void run()
					{
						AppWindow.showAlert(AlertType.WARNING, DP.getLabel(41), DP.getLabel(39), DP.getLabel(40), (Window)null);
						
						AppWindowManager.getInstance().scheduleQuit();
					}
				});
				
			}
			
		
			// A plain GET, since no request method is set, to a URL separate from the license
			// service.
			URL urlObj = new URL(DP.getString(229));
		    
		    prepareConnection();
			
		    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		    connection.setConnectTimeout(AppWindow.connectTimeout);
		    connection.setReadTimeout(AppWindow.readTimeout);
		    
		    int responseCode = connection.getResponseCode();
		    
		    if (responseCode == HttpURLConnection.HTTP_OK) 
		    {
				failureCount++;
				
				if (callbackIfNotAbleToConnect != null)
				{
					callbackIfNotAbleToConnect.call(null);
				}
				
				saveFailureCount();
		    }
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
	}
	
	/**
	 * Takes the larger of the database and file counts, where a missing or unreadable file gives
	 * -1 so the database wins, and writes it back to both stores. Example: database 5 and file 12
	 * saves 12 to both; the cap to 299 applies afterward and only in memory.
	 */
	private void initializeFailureCount()
	{
		int count1 = DatabaseManager2.getInstance().getFailedUpdateCount();
		int count2 = readFailureCount();
		
		failureCount = Math.max(count1, count2);
		saveFailureCount();
		
		failureCount = failureCount >= maxAttempts ? maxAttempts - 1 : failureCount;
	}
	
	/**
	 * Two copies let initializeFailureCount recover the higher count when one store is lower or
	 * missing.
	 */
	void saveFailureCount()
	{
		DatabaseManager2.getInstance().setFailedUpdateCount(failureCount);
		
		writeFailureCount();
	}
	
	private void writeFailureCount()
	{
		try
		{
			File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
			settingsDir.mkdirs();
			
			// The file holds the count as decimal text and is overwritten on every save.
			PrintWriter printWriter = new PrintWriter(new File(settingsDir, DP.getString(88)));
			printWriter.write(failureCount+"");
			printWriter.flush();
			printWriter.close();
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
	}
	
	/**
	 * -1 for a missing, blank or non-integer file is below any real count, so Math.max prefers the
	 * database value.
	 */
	private int readFailureCount()
	{
		try
		{
			File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
			settingsDir.mkdirs();
			File file = new File(settingsDir, DP.getString(88));
			if (!file.exists())
				return -1;

			String fileContent = FileUtils2.readFile(file.getAbsolutePath());
			if (AppWindow.isBlank(fileContent))
				return -1;
			
			int count = Integer.parseInt(fileContent);
			return count;
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
			return -1;
		}
	}
	
	public void openUrl(String url)
	{
		try
		{
			// Throwable is caught because Desktop browsing can be unsupported on the platform and
			// throw at run time.
			Desktop.getDesktop().browse(new URI(url));
		}
		catch(Throwable e)
		{
			AppLogger.logException(e);
		}
	}
	
	private static boolean isWebUrl(String url)
	{
		try
		{
			String scheme = new URI(url).getScheme();
			// The scheme check ignores case; a relative URL has no scheme and a syntax error lands
			// in the catch, and both give false.
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public void openWebsite()
	{		
		try
		{
			Desktop.getDesktop().browse(new URI(DP.getString(239)));
		}
		catch(Throwable e)
		{
			AppLogger.logException(e);
		}
	}	
	
	public static String getBaseEndpoint()
	{
		String baseUrl = DP.getString(87);
		
		return baseUrl;
	}	
	
	public static String getApiEndpoint()
	{
		String url = getBaseEndpoint() + "/" + DP.getString(85);
		
		return url;
	}
	
	public static String getServiceUrl()
	{
		// Base URL, a fixed path segment and the app id; every request appends "?" and the
		// encrypted query to this.
		String url = getBaseEndpoint() + "/" + DP.getString(85) + "/"  + DP.getInstance().getAppConfig().getAppId();
		
		return url;
	}
		
	/**
	 * With no license or a demo license this calls fetchLicense directly on the calling thread,
	 * including its network call; a paid license opens the dialog prefilled with its id.
	 */
	public void openActivationDialog(final Stage stage)
	{		
	    if (licenseInfo != null)
	    {
	    	if (licenseInfo.isDemo())
	    	{
	    		fetchLicense();
	    	}
	    	else
	    	{
			    try
			    {
		            LicenseActivationController licenseActivationController = new LicenseActivationController(licenseInfo.getLicenseId());
					AppWindow.loadWindowWithOwner(DP.getString(230), DP.getLabel(17), licenseActivationController, false, stage, null);
			    }
			    catch(Exception e)
			    {
			    	AppLogger.logException(e);
			    }
	    	}
	    }
	    else
	    	fetchLicense();
	}

	/**
	 * Opens the same dialog with no id, so the field starts empty and the button shows the
	 * new-license label.
	 */
	public void openNewLicenseDialog(final Stage stage)
	{		
	    try
	    {
            LicenseActivationController licenseActivationController = new LicenseActivationController(null);
			AppWindow.loadWindowWithOwner(DP.getString(230), DP.getLabel(50), licenseActivationController, false, stage, null);
	    }
	    catch(Exception e)
	    {
	    	AppLogger.logException(e);
	    }
	}
			
	/**
	 * A non-static inner class so the dialog can call the outer manager's getDeviceId,
	 * applyServerResponse and saveLicenseFile; the FXML loader fills the annotated fields before
	 * initialize runs.
	 */
	public class LicenseActivationController
	{
		@FXML
		private Label lKLabel;

		@FXML
		private TextField lKTextField;
		
		@FXML
		private Button aButton;
		
		private String licenseId;
		
		public LicenseActivationController(String licenseId)
		{
			this.licenseId = licenseId;
		}
		
		@FXML
		private void initialize() 
		{			
			// A prefilled id switches the button to label 17, the same label used as the dialog
			// title in openActivationDialog.
			if (!AppWindow.isBlank(licenseId))
			{
				lKTextField.setText(licenseId);
				
				aButton.setText(DP.getLabel(17));
			}
			else
			{
				aButton.setText(DP.getLabel(16));
			}
			
			lKLabel.setText(DP.getLabel(53));
		}
		
		/**
		 * Shows a progress stage and sends the key with machine details on a worker thread. A
		 * decrypted JSON reply goes to applyServerResponse with no call id and saving off, so only
		 * this method writes the file; a non-200 reply shows the server's error, and anything else
		 * shows a generic error.
		 */
		private void activateLicense(final String licenseKey, final String comments)
		{
			final Stage progressStage = AppWindow.createProgressStage((Stage)lKTextField.getScene().getWindow(), DP.getLabel(51));
			new Thread(new Runnable()
			{
				public void run()
				{
					boolean errorShown = false;
					
					String finalString = "";
					
					String url = getServiceUrl();
					
					String query = "";
					query += DP.getString(201) + licenseKey;
					query += DP.getString(232) + CryptoHelper.getMachineKey();
					query += DP.getString(233) + CryptoHelper.getLicenseInfo();
					query += DP.getString(234) + comments;
					query += DP.getString(235);
					
					// additional fields
					query += DP.getString(206) + getDeviceId();
					query += DP.getString(207) + DP.getInstance().getAppConfig().getAppId();
					query += DP.getString(208) + 2;
					query += DP.getString(209) + DP.VERSION_NAME;
					query += DP.getString(210) + System.currentTimeMillis();
					
					try
					{
						query = CryptoHelper.encryptLayered(query);
						
						url += "?" + query;			
						
					    URL urlObj = new URL(url);
					    
					    prepareConnection();

					    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
					    connection.setRequestMethod("POST");
					    connection.setConnectTimeout(AppWindow.connectTimeout);
					    connection.setReadTimeout(AppWindow.readTimeout);
					    
					    int responseCode = connection.getResponseCode();
					    
					    if (responseCode == HttpURLConnection.HTTP_OK) 
					    {
					    	String string = AppWindow.readResponse(connection);

					    	// Pull values from encrypted response
					    	
					    	String jsonString = CryptoHelper.decryptLayered(string);

					    	// perform actual actions from this response

					    	if (!AppWindow.isBlank(jsonString))
							{
								try
								{
									JSONObject rootObject = new JSONObject(jsonString);
									
									applyServerResponse(string, jsonString, null, lKTextField.getScene().getWindow(), false);
							    	
								    finalString = string;
								}
								catch(Exception e)
								{
									AppLogger.logException(e);
								}
							}
					    } 
					    else
					    {
					    	String[] errorInfo = AppWindow.readErrorJson(connection);

					    	// The error is used only when it has exactly three parts: code,
					    	// message and detail.
					    	if (errorInfo != null && errorInfo.length == 3)
					    	{
					    		String ecode = errorInfo[0];
					    		String emsg = errorInfo[1];
					    		String econtent = errorInfo[2];
					    		
					    		// A matching error code replaces the server's message with a fixed
					    		// prompt for a valid key.
					    		if (ecode != null && ecode.equals(DP.getString(113)))
					    			emsg = DP.passThrough("We are sorry, please enter a valid license key for the App");

							    AppWindow.showAlert(AlertType.ERROR, DP.getLabel(44), emsg, econtent, lKTextField.getScene().getWindow());
							    
							    errorShown = true;
					    	}
					    }
					}
					catch(Exception e)
					{
						AppLogger.logException(e);
					}
					
					// finalString starts empty and is set only after a 200 reply that decrypts to
					// JSON, so every other outcome lands in the error branch.
					if (!AppWindow.isBlank(finalString))
					{
						saveLicenseFile(finalString);

						// Activation ends with a restart: the dialog closes and a quit is
						// scheduled so the new license applies on the next start.
						Platform.runLater(new Runnable()
						{
							public void run()
							{
								Stage stage = (Stage)lKTextField.getScene().getWindow();
								AppWindow.showAlert(AlertType.INFORMATION, DP.getLabel(47), DP.passThrough("Your license for the App is now activated. Thank You!"), DP.passThrough("Please, Click OK to restart App for the changes to take effect."), stage);
							
								stage.close();
								
								AppWindowManager.getInstance().scheduleQuit();
							}
						});
						
						// Runs on the worker thread right after the restart is scheduled, so the
						// in-memory license and the expiry timer are updated before the quit.
						loadSavedLicense();
					}
					else if (!errorShown)
					{
					    AppWindow.showAlert(AlertType.ERROR, DP.getLabel(44), DP.getLabel(45), DP.getLabel(46), lKTextField.getScene().getWindow());					
					}
					
					// Reached after both the success and the failure paths, since every exception
					// above is caught.
					AppWindow.closeProgressStage(progressStage);
				}
			}).start();
		}
		
		// Protected methods
		
		protected boolean validateInput() throws Exception
		{		
			// Only a blank key is rejected here; any format check is left to the server's reply.
			final String text = lKTextField.getText();
			
			if (AppWindow.isBlank(text))
			{
			    AppWindow.showAlert(AlertType.ERROR, DP.getLabel(50), DP.getLabel(42), DP.getLabel(43), lKTextField.getScene().getWindow());
				return false;
			}
			
			return true;
		}
		
		// FXML events
		
		@FXML
		protected void handleLAButtonAction(ActionEvent event) throws Exception
		{
			try
			{
				if (validateInput())
				{
					String licenseKey = lKTextField.getText();
					// The key is trimmed before sending, and this button always sends empty
					// comments.
					activateLicense(licenseKey.trim(), "");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@FXML
		protected void cancelButtonAction(ActionEvent event) throws Exception
		{
		    // The window is found from the clicked node, so this needs no stored stage reference.
		    Node  source = (Node)  event.getSource(); 
		    Stage stage  = (Stage) source.getScene().getWindow();
		    stage.close();
		}
	}

	
	protected void saveLicenseFile(String finalString)
	{
		// Writes the encrypted license and three more files whose names and contents come from the
		// DP string table, overwriting any earlier copies; an exception partway is logged and
		// leaves the files already written in place.
		File settingsDir = new File(DP.getInstance().getAppConfig().getDataDir());
		settingsDir.mkdirs();

		// write in the license file ...
		
		try
		{
			File file = new File(settingsDir, DP.getString(84));
			PrintWriter printWriter = new PrintWriter(file);
			printWriter.write(finalString);
			printWriter.flush();
			printWriter.close();

			printWriter = new PrintWriter(new File(settingsDir, DP.getString(231)));
			printWriter.write(DP.getString(236));
			printWriter.flush();
			printWriter.close();
		
			printWriter = new PrintWriter(new File(settingsDir, DP.getString(29)));
			printWriter.write(DP.getString(247));
			printWriter.flush();
			printWriter.close();
			
			printWriter = new PrintWriter(new File(settingsDir, DP.getString(241)));
			printWriter.write(DP.getString(244));
			printWriter.flush();
			printWriter.close();
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
	}

}
