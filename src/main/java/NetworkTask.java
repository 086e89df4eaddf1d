import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

public abstract class NetworkTask implements Runnable {
	public static byte[] transferBuffer = new byte[4096];

	private static final String defaultServerURLs = "https://www.contactsync.example/sync/,https://secure.contactsync.example/sync/,http://www.contactsync.example/sync/";
	private static final String defaultServerURL = "https://www.contactsync.example/sync/";

	public static int maxMessages = 10;
	public BupMIDlet midlet = null;
	public Vector failures = null;
	public Vector messages = null;
	public String networkingProgress = "contactsync.example";
	public String pingProgress = "Contacting ContactSync...";
	public int requestSize;
	public int chunkSize;
	public boolean handsetFlush = false;
	public static boolean handsetConfigured = false;
	public static boolean handsetPropertiesSet = false;
	public static boolean protocolConfigured = false;
	public static boolean bypassConfigure = false;
	public String handsetMake = "";
	public String handsetModel = "";
	private String serverBaseUrl = null;
	private String httpServerUrl = null;
	public int networkErrorWaitTime = -1;
	public int networkErrorAttempts = -1;
	public String functionName = "";
	public boolean pinVerified = false;
	private static String sessionCookie = null;
	public boolean detailsSent = false;
	public String urlSuffix = "";
	public String userAgent = "";

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		int i;
		while ((i = is.read()) != -1) {
			os.write(i);
		}
	}

	// localizable properties -start-

	public String getUnknownText() {
		return BupMIDlet.properties.getStringOrDefault("UnknownText", "<unknown>");
	}

	public String getProcessingText() {
		return BupMIDlet.properties.getStringOrDefault("ProcessingText", "Processing...");
	}

	// localizable properties -end-

	public NetworkTask(BupMIDlet midlet) {
		this.midlet = midlet;

		// initialize anything that could be localized
		networkingProgress = BupMIDlet.properties.getStringOrDefault("NetworkingProgress", networkingProgress);
		pingProgress = BupMIDlet.properties.getStringOrDefault("PingProgress", pingProgress);
		maxMessages = 10;
		if (BupMIDlet.isDebug) {
			maxMessages = 50;
		}
	}

	public final boolean addFailure(final String failure) {
		if (failures == null) {
			failures = new Vector();
		}
		if (failures.size() >= maxMessages) {
			return false;
		}
		failures.addElement(failure);
		if (failures.size() == maxMessages) {
			failures.addElement(BupMIDlet.properties.getStringOrDefault("AndMoreText", "...and more..."));
		}
		return true;
	}

	public final boolean addMessage(final String msg, final boolean debug) {
		if (messages == null) {
			messages = new Vector();
		}
		if (messages.size() < maxMessages) {
			if (!debug || BupMIDlet.isDebug) {
				messages.addElement(msg);
				if (messages.size() == maxMessages) {
					messages.addElement(BupMIDlet.properties.getStringOrDefault("AndMoreText", "...and more..."));
				}
				return true;
			}
		}
		return false;
	}

	private String buildNumberParams(String requiredPin) {
		StringBuffer sb = new StringBuffer();

		// add number
		sb.append("number=").append(UrlEncoder.encode(BupMIDlet.properties.getStringOrDefault("Number","")));

		// add pin if appropriate
		if (requiredPin == null) {
			requiredPin = BupMIDlet.getPin();
		}
		if (requiredPin != null) {
			if (requiredPin.length() > 0) {
				sb.append("&pin=").append(UrlEncoder.encode(requiredPin));
			}
		}
		return sb.toString();
	}

	public String buildSourceParams() {
		StringBuffer sb = new StringBuffer();

		// add source
		sb.append("source=").append(UrlEncoder.encode(BupMIDlet.properties.getString("Source")));

		// add version
		sb.append("&version=").append(UrlEncoder.encode(BupMIDlet.properties.getStringOrDefault("MIDlet-Version", "0")));

		// add capacity, the current request size
		sb.append("&capacity=").append(requestSize + ""); //$NON-NLS-1$

		// in debug mode also send the flush setting and the platform
		if (BupMIDlet.isDebug) {
			sb.append("&flush=").append(UrlEncoder.encode(BupMIDlet.properties.getStringOrDefault("HandsetFlush", "")));
			sb.append("&microedition_platform=").append(UrlEncoder.encode(System.getProperty("microedition.platform")));
		}
		return sb.toString();
	}

	private String buildServerUrl(String url, boolean forceHttps) {
		if (forceHttps) {
			if (serverBaseUrl == null || serverBaseUrl.length() == 0) {
				serverBaseUrl = BupMIDlet.properties.getStringOrDefault("ServerURL", defaultServerURL);
			}
			return serverBaseUrl + url;
		} else {
			if (httpServerUrl == null || httpServerUrl.length() == 0) {
				String fullBaseUrl = buildServerUrl("", true); // get base URL
				if (fullBaseUrl == null || fullBaseUrl.length() == 0) {
					fullBaseUrl = BupMIDlet.properties.getStringOrDefault("ServerURL", defaultServerURL);
				}
				// convert full URL to HTTP
				if (fullBaseUrl.indexOf("https") == 0) {
					httpServerUrl = "http" + fullBaseUrl.substring(5);
				} else {
					httpServerUrl = fullBaseUrl;
				}
			}
			return httpServerUrl + url;
		}
	}

	public static void configureEmail(NetworkTask task, String propertyName, String urlPart, String pin) throws IOException, ErrorCodeException, UserCancelledException {
		String initialValue = BupMIDlet.properties.getStringOrDefault(propertyName, "");
		if (initialValue.length() == 0) {
			sendEmailProperties(task, initialValue, propertyName, urlPart, pin);
			initialValue = BupMIDlet.properties.getString(propertyName);
		}

		// prompt for email address
		String email = TextPrompt.prompt(BupMIDlet.properties.getStringOrDefault("EmailPromptText", "Email Address:"), initialValue, 60, TextField.EMAILADDR | TextField.NON_PREDICTIVE, BupMIDlet.progressScreen, "", "");
		if (email == null) {
			throw new UserCancelledException("user cancelled entering email");
		} else if (!email.equals(initialValue)) {
			BupMIDlet.properties.store(propertyName, email);
			sendEmailProperties(task, email, propertyName, urlPart, pin);
		}
	}

	public static void sendEmailProperties(NetworkTask task, final String email, String propertyName, String urlPart, String pin) throws IOException, ErrorCodeException, UserCancelledException {
		ExposedByteStream response = null;
		StringBuffer sb = new StringBuffer();
		sb.append(urlPart).append("=").append(UrlEncoder.encode(email));
		BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("GettingEmailProgress", "Exchanging email address..."));
		try {
			response = task.makeHttpRequest("properties", urlPart, true, -1, 0, sb.toString().getBytes(), null, 0, 0, -1, -1, -1, false, pin, false);
			if (response == null) {
				throw new RuntimeException("Cannot have null response for email properties");
			} else if (response.size() > 0) {
				BupMIDlet.properties.store(propertyName, new String(response.getBuffer(), 0, response.size()));
			}
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public final String getEmailResultMessage(int resultCode, String emailCount) {
		if (resultCode == 0) {
			return new StringBuffer().append(BupMIDlet.properties.getStringOrDefault("EmailSent", "Email of current backup sent to")).append(" ").append(BupMIDlet.properties.getStringOrDefault("Email", "<unknown>")).append(". ").
					append(BupMIDlet.properties.getStringOrDefault("EmailSentNum", "The latest Backup contained")).append(" ").append(emailCount).append(" ").append(BupMIDlet.properties.getStringOrDefault("EmailSentNum2", "contacts.")).toString();
		} else if (resultCode < 0) {
			return "";
		} else {
			return new StringBuffer().append(BupMIDlet.properties.getStringOrDefault("EmailErrorCode", "Could not send email due to code")).append(" ").append(resultCode).append(".").toString();
		}
	}

	public final String sendEmail(String emailCount) throws Exception {
		final String email = BupMIDlet.properties.getStringOrDefault("Email", "");

		// set progress header
		BupMIDlet.setProgressHeader(new StringBuffer().append(BupMIDlet.properties.getStringOrDefault("EmailToProgress", "Email to")).append(" ").append(email).toString());
		BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("EmailContactingServerProgress", "Contacting server..."));

		StringBuffer sb = new StringBuffer();
		sb.append("email=").append(UrlEncoder.encode(email));
		return requestText("email", "num", true, -1, -1, sb.toString().getBytes(), null, 0, 0, -1, -1, -1, false, null, false);
	}

	// returns the pin, prompting for it if it has not been entered yet
	public final String confirmPin() {
		if (!BupMIDlet.isPinEntered()) {
			String pin = TextPrompt.prompt(BupMIDlet.properties.getStringOrDefault("ConfirmWithPin", "Confirm with PIN then press \"Select\""), "", 4, BupMIDlet.showPin ? TextField.NUMERIC : TextField.NUMERIC | TextField.PASSWORD, BupMIDlet.progressScreen, "", "");
			if (pin == null) {
				throw new UserCancelledException(-2, "Cancelled entering pin entry");
			}
			return pin;
		} else {
			if (BupMIDlet.getPin() == null) {
				throw new RuntimeException("Midlet pin is null, that should not be");
			}
			return BupMIDlet.getPin();
		}
	}

	public void initialize(String requiredPin) throws UserCancelledException, ErrorCodeException, IOException {
		midlet.setProgress(); // make sure that progress screen is set

		// clear all failures
		failures = new Vector();
		messages = new Vector();

		// initialize anything that could be dynamically set
		urlSuffix = BupMIDlet.properties.getStringOrDefault("URLSuffix", "");
		userAgent = BupMIDlet.properties.getStringOrDefault("DefaultUserAgent", "");
		if (userAgent != null && userAgent.length() > 0) {
			userAgent = UrlEncoder.encode(userAgent);
		}

		bypassConfigure = BupMIDlet.properties.getBoolean("BypassConfigure");
		networkErrorWaitTime = BupMIDlet.properties.getInt("NetworkErrorWaitTime", -1);
		networkErrorAttempts = BupMIDlet.properties.getInt("NetworkErrorAttempts", 0);
		pinVerified = false; // always say not pin verified to start with

		// note that configuring the protocol can show input - it must show input before UI proceeds
		if (!bypassConfigure) {
			configureProtocol();
		}
		// confirm pin (if necessary) before handset properties
		if ((requiredPin != null) && (!BupMIDlet.isPinVerified(requiredPin) || !BupMIDlet.isPinEntered())) {
			try {
				verifyPin(requiredPin);
			} catch (UserCancelledException uce) {
				throw uce;
			} catch (ErrorCodeException ece) {
				throw ece;
			} catch (Exception e) {
				throw new RuntimeException(new StringBuffer().append("Could not verify pin because: ").append(e.getMessage()).toString());
			}
			BupMIDlet.setPinEntered(requiredPin);
			BupMIDlet.setPinVerified(); // switch this to true
			// store confirmed PIN if a PIN property is present
			if (BupMIDlet.properties.getString("PIN") != null) {
				BupMIDlet.properties.store("PIN", requiredPin);
			}
		}

		// initialize state from device settings if not already set
		if (!bypassConfigure) {
			configureHandset(requiredPin);
			configureFlush();
		}
		handsetFlush = BupMIDlet.properties.getBoolean("HandsetFlush");

		if (!bypassConfigure) {
			configureMakeAndModel(requiredPin);
		}
		handsetMake = BupMIDlet.properties.getStringOrDefault("HandsetMake", "");
		handsetModel = BupMIDlet.properties.getStringOrDefault("HandsetModel", "");
		computeChunkSize(); // compute chunk size

		detailsSent = false; // reset to be off
	}

	public void reset() {
		// clear any references, deallocate memory
		failures = null;

		messages = null;

		// make sure midlet doesn't keep references
		BupMIDlet.removeProgressAction();
		BupMIDlet.progressScreen.setImage(null);

		// clean up
		System.gc();
	}

	public final void computeChunkSize() {
		requestSize = BupMIDlet.properties.getInt("RequestSize", -1);
		if (requestSize == -1) {
			// -1 means just chose reasonable default
			if (handsetFlush) {
				requestSize = BupMIDlet.DEFAULT_FLUSH_REQUEST_SIZE;
			} else {
				requestSize = BupMIDlet.DEFAULT_NO_FLUSH_REQUEST_SIZE;
			}
		} else if (requestSize == 0) {
			// 0 means use default maximum request size
			requestSize = BupMIDlet.MAX_REQUEST_SIZE;
		} // else, leave configured size as is

		System.gc();
		if (requestSize > Runtime.getRuntime().freeMemory() / 2) {
			requestSize = (int) Runtime.getRuntime().freeMemory() / 2;
		}
		// use 3/4 of the request size as chunk size
		chunkSize = requestSize * 3 / 4;
	}

	public final void verifyPin(String pin) throws ErrorCodeException, UnsupportedEncodingException, IOException {
		// verify PIN first. Send blank text content for pin verification
		BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("VerifyingPinProgress", "Verifying PIN..."));
		makeHttpRequest("verify_pin", null, true, 1, 0, null, null, 0, 0, -1, -1, 0, true, pin, false);
	}

	public final void configureHandset(String pin) throws ErrorCodeException { // first time this object called, it will configure the handset from server
		if (handsetConfigured) {
			// if already configured, the return
			return;
		}
		try {
			BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringHandsetProgress", "Configuring handset..."));
			ExposedByteStream response = makeHttpRequest("properties", "retrieve", true, -1, 0, null, null, 0, 0, -1, -1, -1, false, pin, false);
			if (response != null && response.size() != 0) {
				BupMIDlet.properties.load(response.getBuffer(), 0, response.size());
			} else {
				// 0 bytes returned, nothing to apply
				addMessage("handsetProperties: no handset properties returned from server", true);
			}
			if (response != null) {
				response.close();
			}
		} catch (ErrorCodeException ece) {
			throw ece;
		} catch (Exception e) {
			addMessage(new StringBuffer().append("handsetProperties: could not get handset properties because: ").append(e.getMessage()).toString(), true);
		}
		// only attempted once, whether it worked or not
		handsetConfigured = true;
	}

	public void updateHandsetProperties(String pin) throws ErrorCodeException { // first time this object called, it sends the handset properties to the server
		if (handsetPropertiesSet) {
			// if already configured in this lifetime, the return
			return;
		}
		try {
			if (BupMIDlet.properties.getBoolean("HandsetPropertiesSet")) {
				addMessage("updateHandsetProperties: properties already set for this handset", true);
				// if local property to not do this, we are done
				handsetPropertiesSet = true;
				return;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("properties=").append(UrlEncoder.encode(new String(BupMIDlet.properties.serialize())));
			ExposedByteStream response = makeHttpRequest("properties", "handset", true, -1, 0, sb.toString().getBytes("UTF-8"), null, 0, 0, -1, -1, -1, false, pin, false); // make sure to send as UTF-8
			if (response != null && response.size() != 0) {
				BupMIDlet.properties.load(response.getBuffer(), 0, response.size());
			} else {
				// 0 bytes returned, nothing to apply
				addMessage("updateHandsetProperties: no handset properties returned from server", true);
			}
			if (response != null) {
				response.close();
			}
		} catch (ErrorCodeException ece) {
			throw ece;
		} catch (Exception e) {
			addMessage(new StringBuffer().append("updateHandsetProperties: could not set handset properties because: ").append(e.getMessage()).toString(), true);
		}
		// only attempted once, whether it worked or not
		handsetPropertiesSet = true;
	}

	public final void configureProtocol() throws UserCancelledException {
		if (protocolConfigured) {
			return;
		}
		serverBaseUrl = null;
		httpServerUrl = null;
		boolean bypassProtocol = BupMIDlet.properties.getBoolean("BypassConfigureProtocol");
		boolean httpOk = BupMIDlet.properties.getBoolean("AcceptHttp"); // accept HTTP (boolean prop)
		String[] serverUrls = StringUtils.splitOnDelimiter(BupMIDlet.properties.getStringOrDefault("ServerURLs", defaultServerURLs), ",");
		String preferredUrl = serverUrls[0];
		if (bypassProtocol) {
			// use the configured ServerURL and do nothing more
			if (BupMIDlet.properties.getStringOrDefault("ServerURL", "").length() == 0) {
				// default value
				BupMIDlet.properties.store("ServerURL", preferredUrl);
			}
			protocolConfigured = true;
			return;
		}

		// try each server url until one answers the echo request
		BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringSecurityText", "Configuring security..."));
		for (int i = 0; i < serverUrls.length; i++) {
			try {
				makeHttpRequest(new StringBuffer().append(serverUrls[i]).append("echo").toString(), null, false, 0, 0, "test=https".getBytes(), null, 0, 0, -1, 1, 0, false, null, false);
				// set ServerURL on success
				BupMIDlet.properties.store("ServerURL", serverUrls[i]);
				if (BupMIDlet.isDebug) {
					// keep suceeded message
				} else {
					// remove any test urls that failed
					failures.removeAllElements();
				}
				break;
			}
			// certificate problems: record the failure and try the next url
			catch (CertificateException e) {
				if (BupMIDlet.isDebug) {
					// keep failed message
				} else {
					// remove any test urls that failed
					failures.removeAllElements();
				}
				addFailure(new StringBuffer().append("configureProtocol: ").append("Server does not support url ").append(serverUrls[i]).append(": ").append(e.getMessage()).toString());
			} catch (UserCancelledException uce) {
				throw new UserCancelledException(new StringBuffer().append("configureProtocol: ").append(uce.getMessage()).toString());
			} catch (Exception e) {
				// if any other exception, just move forward choosing a URL
				addFailure(new StringBuffer().append("configureProtocol: ").append("Request failed, cannot determine if server can handle ").append(serverUrls[i]).append(" ").append("trying again. Error: ").append(e.getMessage()).append(" of classname ").append(e.getClass().getName()).toString());
			}
		}
		protocolConfigured = true;
		String url = BupMIDlet.properties.getStringOrDefault("ServerURL", "");
		if (url.length() < 8) {
			throw new UserCancelledException("configureProtocol: cannot set server URL");
		}
		if (url.indexOf("https") != 0 && !httpOk) {
			if (!ConfirmDialog.confirm("", BupMIDlet.properties.getStringOrDefault("ConfirmHttpText", "Your phone does not support secure transmission of your contacts (SSL/HTTPS). Use less secure HTTP instead?"), BupMIDlet.progressScreen, "",
					"")) {
				BupMIDlet.properties.store("ServerURL", preferredUrl); // restore preferred internal protocol
				throw new UserCancelledException("configureProtocol: user does not accept http");
			} else {
				BupMIDlet.properties.store("AcceptHttp", "true"); // user accepted http
			}
		}
		addMessage(new StringBuffer().append("Protocol set to ").append(BupMIDlet.properties.getStringOrDefault("ServerURL", "<unknown>")).toString(), true);
	}

	public final void configureFlush() {

		// if can figure out if handset supports flush and configure
		String hflush = BupMIDlet.properties.getStringOrDefault("HandsetFlush", "");
		if (hflush.length() > 0) {
			// if value already set, we are done
			return;
		}

		try {
			BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringNetworkText", "Configuring network..."));
			ExposedByteStream result = makeHttpRequest("flush", null, true, 0, 0, "one".getBytes(), "two".getBytes(), 0, "two".length(), -1, -1, -2, false, null, false);
			String val = new String(result.getBuffer(), 0, result.size());
			if ("true".equals(val)) {
				BupMIDlet.properties.store("HandsetFlush", "true");
				addMessage("Flush set to true", true);
			} else if ("false".equals(val)) {
				BupMIDlet.properties.store("HandsetFlush", "false");
				addMessage("Flush set to false", true);
			} else {
				throw new IllegalArgumentException(new StringBuffer().append("Flush response of ").append(val).append(" illegal").toString());
			}
		} catch (Exception e) {
			// record the failure and leave the flush setting unset
			addFailure(new StringBuffer().append("configureFlush: ").append("Application cannot determine if it needs to flush: ").append(e.getMessage()).toString());
		}
	}

	public final void configureMakeAndModel(String pin) throws ErrorCodeException {
		String hMake = BupMIDlet.properties.getStringOrDefault("HandsetMake", "");
		if (hMake.length() > 0) {
			// use existing values
			return;
		}

		try {
			BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("ConfiguringMakeText", "Configuring make and model..."));
			ExposedByteStream result = makeHttpRequest("make", null, true, -1, 0, null, null, 0, 0, -1, -1, -1, false, pin, false);
			String val = new String(result.getBuffer(), 0, result.size());
			String[] vals = StringUtils.splitOnDelimiter(val, new StringBuffer().append("").append(StringUtils.recordSeparator).toString());
			if (vals.length != 2) {
				throw new IllegalArgumentException(new StringBuffer().append("configureMakeAndModel: response of ").append(val).append(" illegal - must contain 2 fields").toString());
			}
			String make = vals[0].trim();
			String model = vals[1].trim();

			BupMIDlet.properties.store("HandsetMake", make);
			BupMIDlet.properties.store("HandsetModel", model);
			addMessage(new StringBuffer().append("Make set to ").append(make).append(" and model set to ").append(model).toString(), true);
		} catch (ErrorCodeException ece) {
			throw ece;
		} catch (Exception e) {
			// record the failure and leave make and model unset
			addFailure(new StringBuffer().append("configureMakeAndModel: ").append("Application cannot determine make or model: ").append(e.getMessage()).toString());
		}
	}

	private InputStream openResponseStream(HttpConnection connection) throws ErrorCodeException, IOException {
		int status = connection.getResponseCode(); // an IOException here is left to the retry logic

		// manage progress UI and handle errors

		switch (status) {
		case 200:
			// if debug turned on, clear the progress text
			if (BupMIDlet.isDebug) {
				BupMIDlet.setProgressProgress("");
			}
			return connection.openInputStream();
		default:
			break;
		}

		// if error in debug, display on
		if (BupMIDlet.isDebug) {
			BupMIDlet.setProgressProgress(new StringBuffer().append(BupMIDlet.properties.getStringOrDefault("NetworkErrorText", "Network Error:")).append(" ").append(status).toString());
		}

		if (status == 502 && requestSize > 400) {
			// halve the request size, but not below 400
			requestSize = requestSize / 2;
			if (requestSize < 400) {
				requestSize = 400;
			}
			chunkSize = requestSize * 3 / 4;
		}
		if (status == 502) {
			addMessage("Oops, we are adjusting to the network, PLEASE TRY AGAIN", false);
			throw new ErrorCodeException(status, new StringBuffer().append("Proxy Error: ").append(status).toString());
		}
		// treat all 500 errors as transient errors
		else if (status >= 500) {
			throw new IOException(new StringBuffer().append("getHttpStatus: ").append(status).append(" Network Error").toString());
		}
		// all other errors are non-retry, but we should throw a message if we can determine the text
		else {
			try {
				InputStream is = connection.openInputStream();
				ExposedByteStream serverErrBuf = new ExposedByteStream();
				copyStream(is, serverErrBuf);
				is.close();
				String serverErr = new String(serverErrBuf.getBuffer(), 0, serverErrBuf.size());
				String error = new StringBuffer().append("getHttpStatus: ").append("Http Status ").append(status).append(": ").append(serverErr).toString();
				throw new ErrorCodeException(status, error);
			} catch (ErrorCodeException ece) {
				throw ece;
			} catch (Exception e) {
				// status alone was an error, the stream just does not have helpful information
				String error = new StringBuffer().append("getHttpStatus: ").append("error reading non-200 response of ").append(status).append(": ").append(e.getMessage()).toString();
				throw new ErrorCodeException(status, error);
			}
		}
	}

	public final String requestText(String fullPath, String commandPart, boolean useBupProtocol, int optPinRequired, int optSendDetails, byte[] paramsBytes, byte[] dataBytes, int startIndex, int length, int errorSleepSeconds,
			int errorAttempts, int optSendAsFlush, boolean expectEmpty, String optionalPin, boolean alreadyBase64) throws IOException, ErrorCodeException, UserCancelledException {
		ExposedByteStream response = null;
		try {
			response = makeHttpRequest(fullPath, commandPart, useBupProtocol, optPinRequired, optSendDetails, paramsBytes, dataBytes, startIndex, length, errorSleepSeconds, errorAttempts, optSendAsFlush, expectEmpty, optionalPin, alreadyBase64);
			if (response == null) {
				throw new IOException("getHttpRequest: no output stream");
			}
			if (response.size() == 0) {
				return "";
			}
			return new String(response.getBuffer(), 0, response.size());
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public final ExposedByteStream requestBuffered(String fullPath, String commandPart, boolean useBupProtocol, int optPinRequired, int optSendDetails, byte[] paramsBytes, ExposedByteStream dataBytes, int errorSleepSeconds, int errorAttempts,
			int optSendAsFlush, boolean expectEmpty, String optionalPin, boolean alreadyBase64) throws IOException, ErrorCodeException, UserCancelledException {
		ExposedByteStream response = makeHttpRequest(fullPath, commandPart, useBupProtocol, optPinRequired, optSendDetails, paramsBytes, ((dataBytes != null) ? dataBytes.getBuffer() : null), 0, ((dataBytes != null) ? dataBytes.size() : 0), errorSleepSeconds, errorAttempts,
				optSendAsFlush, expectEmpty, optionalPin, alreadyBase64);
		if (dataBytes != null) {
			try {
				dataBytes.close();
			} catch (IOException ce) {
				// ignore
			}
		}
		return response;
	}

	// notes: cmd params are as follows:
	// fullPath - path appended to the server URL, or a full URL if it starts with http
	// paramsBytes - byte array with request level params (if any), or null
	// dataBytes - byte array with a request body (if any), or null
	// alreadyBase64 - send the data Base64 encoded
	public final ExposedByteStream makeHttpRequest(String fullPath, String commandPart, boolean useBupProtocol, int optPinRequired, int optSendDetails, byte[] paramsBytes, byte[] dataBytes, int startIndex, int length, int errorSleepSeconds,
			int errorAttempts, int optSendAsFlush, boolean expectEmpty, String optionalPin, boolean alreadyBase64) throws IOException, ErrorCodeException, UserCancelledException {

		// fix up the parameters, using member vars for values silently defaulted
		if (errorSleepSeconds < 0) {
			errorSleepSeconds = networkErrorWaitTime;
			if (errorSleepSeconds <= 0) {
				errorSleepSeconds = 10;
			}
		}
		if (errorAttempts < 0) {
			errorAttempts = networkErrorAttempts;
		}
		if (optSendAsFlush == -1) {
			optSendAsFlush = handsetFlush ? 1 : 0;
		}
		if (fullPath.indexOf("http") != 0)
			fullPath = buildServerUrl(fullPath, useBupProtocol);
		String urlPath = fullPath + urlSuffix;

		// retry on network errors
		String statusCache = "";
		try {
			statusCache = BupMIDlet.setProgressProgress(networkingProgress);
			for (int retries = 0; errorAttempts <= 0 || retries < errorAttempts; retries++) {
				try {
					HttpConnection conn = null;
					DataOutputStream os = null;
					InputStream is = null;

					try {
						conn = (HttpConnection) Connector.open(urlPath);
						conn.setRequestMethod(HttpConnection.POST); // always post
						// check for existing cookie and sent if available
						if (sessionCookie != null && sessionCookie.length() > 0) {
							conn.setRequestProperty("cookie", sessionCookie);
						}
						os = conn.openDataOutputStream();

						// pin is sent by this method in following cases
						// 1. Verify pin was specifically requested
						// 2. No session cookie yet, or a different pin was passed in
						boolean pinHasChanged = false;
						if (optionalPin != null) {
							// pinHasChanged if we were passed in an option pin to use
							pinHasChanged = !optionalPin.equals(BupMIDlet.getPin());
						}
						boolean needsPin = (optPinRequired == 1 || (optPinRequired == -1 && (sessionCookie == null || sessionCookie.length() == 0 || pinHasChanged)));
						boolean addedstuff = false;
						if (needsPin) {
							byte[] bytes = buildNumberParams(optionalPin).getBytes();
							os.write(bytes);
							addedstuff = bytes.length > 0;
						}

						boolean sendDetails = (optSendDetails == 1 || (optSendDetails == -1 && !detailsSent));
						if (sendDetails) {
							// send details to server
							byte[] bytes = buildSourceParams().getBytes();
							if (addedstuff) {
								os.write('&');
							}
							os.write(bytes);
							addedstuff = addedstuff || bytes.length > 0;
						}

						if (userAgent != null && userAgent.length() > 0) {
							if (addedstuff) {
								os.write('&');
							}
							os.write("agent=".getBytes());
							os.write(userAgent.getBytes());
							addedstuff = userAgent.length() > 0;
						}
						// write out request command
						if (commandPart != null && commandPart.length() > 0) {
							if (addedstuff) {
								os.write('&');
							}
							os.write("command=".getBytes());
							os.write(commandPart.getBytes());
							addedstuff = commandPart.length() > 0;
						}

						// write out any non-data parameters
						if (paramsBytes != null) {
							if (addedstuff) {
								os.write('&');
							}
							os.write(paramsBytes);
							addedstuff = addedstuff || paramsBytes.length > 0;
						}
						if (optSendAsFlush == -2) {
							os.flush();
						}

						// write out data parameter
						if (dataBytes != null) {
							if (addedstuff) {
								os.write('&');
							}
							os.write("data=".getBytes());

							// if we are in flushable mode, let's write out the data incrementally
							if (optSendAsFlush == 1 && !alreadyBase64) {
								InputStream is2 = new ByteArrayInputStream(dataBytes, startIndex, length);
								int read = 0;
								int counter = 0;
								while ((read = is2.read(transferBuffer)) != -1) {
									os.write(transferBuffer, 0, read);
									os.flush();
									if ((counter % 4) == 0) {
										if (BupMIDlet.isCancelled()) {
											throwCancel(BupMIDlet.properties.getStringOrDefault("UserCancelledText", "User cancelled during network request"));
										}
									}
									counter++;
								}
							}
							// write out as Base64
							else if (alreadyBase64) {
								int[] actualEncodedLen = new int[1];
								byte[] b64 = Base64.encode(dataBytes, startIndex, length, actualEncodedLen);
								os.write(b64, 0, actualEncodedLen[0]);
							}
							// otherwise write all the bytes at once
							else {
								os.write(dataBytes, startIndex, length);
							}
						}
						try {
							os.close();
							os = null;
						} catch (IOException ioe) {
							os = null; // in case the close fails, we must clear this, or else finally will try to close again.
							throw ioe;
						}

						// if user wants us to stop, abort before waiting for response
						if (BupMIDlet.isCancelled()) {
							throwCancel(BupMIDlet.properties.getStringOrDefault("UserCancelledAfterText", "User cancelled after network request"));
						}

						// open the InputStream from the connection
						try {
							is = openResponseStream(conn);
						} catch (IOException ioe) {
							throw ioe;
						}

						// a successful request that included the pin verifies it
						if (!pinVerified && optPinRequired != 0) {
							pinVerified = true;
							BupMIDlet.setPinVerified();
						}

						// mark details as sent
						if (!detailsSent && (optSendDetails == 1 || optSendDetails == -1)) {
							detailsSent = true;
						}

						// grab session cookie if available
						String cookie = conn.getHeaderField("Set-cookie");
						if (cookie != null && cookie.length() > 0) {
							int pos = cookie.indexOf("_mobile_id=");
							if (pos >= 0) {
								int end = cookie.indexOf(';', pos);
								if (end >= 0) {
									sessionCookie = cookie.substring(pos, end);
								}
							}
						}
						if (is == null) {
							return null; // no response stream
						}
						ExposedByteStream bytes = new ExposedByteStream();
						try {
							int read = 0;
							int counter = 0;
							while ((read = is.read(transferBuffer)) != -1) {
								bytes.write(transferBuffer, 0, read);
								if ((counter % 4) == 0) {
									if (BupMIDlet.isCancelled()) {
										throwCancel(BupMIDlet.properties.getStringOrDefault("UserCancelledDuringResponseText", "User cancelled during network response"));
									}
								}
								counter++;
							}

							if (bytes.size() == 0) {
								if (expectEmpty) {
									bytes = null;
									return null;
								}
							} else if (expectEmpty) { // empty response flagged, but we find data, throw exception
								throw new RuntimeException("makeHttpRequest: Expected empty response, instead saw available data");
							}

							return bytes;
						} catch (IOException ioe) {
							// close the response buffer before rethrowing
							try {
								bytes.close();
							} catch (Exception ce) {
								// ignore
							}
							// throw so can be handled correctly
							throw ioe;
						}
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (Exception ce) {
								// ignore
							}
						}
						if (is != null) {
							try {
								is.close();
							} catch (Exception ce) {
								// ignore
							}
						}
						if (conn != null) {
							try {
								conn.close();
							} catch (Exception ce) {
								// ignore
							}
						}
					}
				} // Catch and rethrow, only retry IOExceptions
				catch (CertificateException ce) {
					throw ce; // never retry these
				} catch (ErrorCodeException ece) {
					throw ece; // never retry application level errors
				}

				catch (IOException ioe) {
					// if this was the last allowed attempt, give up
					if (errorAttempts > 0 && (retries + 1) >= errorAttempts) {
						throw ioe;
					}

					// show the error, wait and then retry
					String origStatus = BupMIDlet.setProgressStatus(ioe.getMessage()); // show message exception
					String origProgress = BupMIDlet.setProgressProgress(BupMIDlet.properties.getStringOrDefault("NetworkErrorProgress", "Network error")); // show network error as progress
					// count down before retrying
					for (int i = errorSleepSeconds; i > 0; i--) {
						if (BupMIDlet.isCancelled()) {
							throwCancel(BupMIDlet.properties.getStringOrDefault("UserCancelledDuringErrorText", "User cancelled during network error"));
						}
						BupMIDlet.setProgressStatus(new StringBuffer().append(BupMIDlet.properties.getStringOrDefault("TryingAgainInProgress", "Trying again in")).append(" ").append(i).append(" ").append(BupMIDlet.properties.getStringOrDefault("SecondsProgress", "seconds...")).toString());
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							// ignore
						}
					}
					BupMIDlet.setProgressProgress(origProgress);
					BupMIDlet.setProgressStatus(origStatus);

					// if the user cancelled during the wait, stop
					if (BupMIDlet.isCancelled()) {
						throwCancel(BupMIDlet.properties.getStringOrDefault("UserCancelledDuringErrorText", "User cancelled during network error"));
					}
				}
			}
		} finally {
			BupMIDlet.setProgressProgress(statusCache);
		}

		throw new RuntimeException("makeHttpRequest: Failed to complete network request");
	}

	public void throwCancel(String status) throws UserCancelledException {
		throw new UserCancelledException(status);
	}

	// override getResultText() to change how we say you succeeded or failed

	public String getResultText(int resultCode) {
		return new StringBuffer().append(getUnknownText()).append((resultCode != 0 ? " failed" : " succeeded")).append(".").toString();
	}

	public void showResult(int resultCode) {
		if (resultCode == -2) {
			midlet.setMenu();
			return;
		}
		String resultText = getResultText(resultCode);
		if (resultCode < 0) { // cancelled
			resultText = new StringBuffer().append(resultText).append("--CANCELLED--\n").toString();

		}

		// use this text if in debug mode
		if (BupMIDlet.isDebug) {
			System.gc();
			resultText = new StringBuffer().append(resultText).append(" Free memory: ").append(Runtime.getRuntime().freeMemory()).toString();
		}

		// append messages if they exist, failures only in debug mode
		if (messages != null && messages.size() > 0) {
			String messageAdditions = StringUtils.joinVector(messages, "\n", false);
			messageAdditions = StringUtils.stripLineEnding(messageAdditions);
			resultText = new StringBuffer().append(resultText).append("\n").append(messages.size()).append(" Messages: ").append(messageAdditions).toString();
		}

		if (BupMIDlet.isDebug) {
			if (failures != null && failures.size() > 0) {
				String failureAdditions = StringUtils.joinVector(failures, "\n", false);
				failureAdditions = StringUtils.stripLineEnding(failureAdditions);
				resultText = new StringBuffer().append("\n").append(failures.size()).append(" failures: ").append(failureAdditions).append("\n").append(resultText).toString();
			}
		}

		AlertType alertType = AlertType.INFO;
		if (BupMIDlet.properties.getBoolean("Autoquit")) {
			if (resultCode == 0) {
				BupMIDlet.showMessageAndExit(resultText, alertType);
				return;
			}
		}

		BupMIDlet.showMessageFollowedByMenu(resultText, alertType);
	}

	// for cancelled runs: shows the full result in debug mode, otherwise a short cancelled message
	public void showOutcome(int exitResult) {
		if (BupMIDlet.isDebug) {
			showResult(exitResult);
		} else {
			if (exitResult == -2) {
				midlet.setMenu();
				return;
			}
			// default message for exit cancelled
			String msg = new StringBuffer().append(getUnknownText()).append(" cancelled.").toString();
			AlertType alertType = AlertType.INFO;
			BupMIDlet.showMessageFollowedByMenu(msg, alertType);
			return;
		}
	}

	public final void showError(Exception e, String message) {
		BupMIDlet.setProgressProgress("Error");
		try {
			String desc = ""; //$NON-NLS-1$
			if (e != null) {
				desc = e.getMessage();
				if (desc == null || desc.length() == 0) {
					desc = "<no message>"; //$NON-NLS-1$
				}
			}

			boolean isDebug = BupMIDlet.isDebug || (desc.startsWith("debug:")) || (message != null && message.startsWith("debug:"));
			if (desc.startsWith("debug:")) {
				desc = desc.substring(6);

			}

			boolean copyMessage = (message != null);
			String body = (message != null ? message : ""); //$NON-NLS-1$
			if (body.startsWith("debug:")) {
				body = body.substring(6);
			}
			body = body + desc;

			// prepend messages and failures if they exist
			if (messages != null && messages.size() > 0) {
				String messageAdditions = StringUtils.joinVector(messages, "\n", false);
				messageAdditions = StringUtils.stripLineEnding(messageAdditions);
				body = new StringBuffer().append("").append(messages.size()).append(" Messages: ").append(messageAdditions).append("\n").append(body).toString();
			}

			if (failures != null && failures.size() > 0) {
				String failureAdditions = StringUtils.joinVector(failures, "\n", false);
				failureAdditions = StringUtils.stripLineEnding(failureAdditions);
				body = new StringBuffer().append(failures.size()).append(" failures: ").append(failureAdditions).append("\n").append(body).toString();
			}

			if (isDebug) {
				BupMIDlet.showMessageFollowedByMenu(new StringBuffer().append("Error details: ").append(body).toString(), AlertType.ERROR);
				return;
			} else {
				BupMIDlet.showMessageFollowedByMenu(new StringBuffer().append("Could not complete \"").append(getUnknownText()).append("\" due to error.").append((copyMessage ? (new StringBuffer().append("\n\n").append(body).toString()) : "")).toString(), AlertType.ERROR);
				return;
			}
		} catch (Exception e2) {
			BupMIDlet.showMessageFollowedByMenu(new StringBuffer().append("Could not complete due to unknown error: ").append(e2.getMessage()).toString(), AlertType.ERROR);
			return;
		}
	}

	public void run() {
		try {
			// set progress
			BupMIDlet.setProgressHeader(getProcessingText());
			BupMIDlet.setProgressProgress(null);
			BupMIDlet.setProgressStatus(null);
			Exception e = null;
			try {
				initialize(null);
				if (!bypassConfigure) {
					updateHandsetProperties(null);
				}
				int resultCode = performTask();
				if (BupMIDlet.isCancelled()) { // report cancellation instead of the result
					showOutcome(-1);
				} else {
					if (BupMIDlet.autorun < 0) {
						// showing UI now -reset
						midlet.setAutorun(0);
					}
					showResult(resultCode);
				}
			} catch (UserCancelledException uce) {
				showOutcome(uce.code);
			} catch (ErrorCodeException ece) {
				if (ece.code == 401) {
					midlet.setInvalidPin();
				} else if (ece.code == 402) {
					showError(ece, BupMIDlet.properties.getStringOrDefault("ExpiredMessage", new StringBuffer().append("Your free trial has expired. Please visit our website at www.contactsync.example/account/payment to pay a one-time fee for ").append(BupMIDlet.getAppName()).append(". Note: visit the website from your PC and sign in using your phone number and PIN").toString()));
				} else if (ece.code == 403) {
					showError(ece, BupMIDlet.properties.getStringOrDefault("KillSwitchMessage", "Kill Switch is set on server. Visit www.contactsync.example to change this setting. Sign In using your phone number and PIN then navigate to Account/Preferences"));
				} else if (ece.code == 406) {
					showError(ece, BupMIDlet.properties.getStringOrDefault("NotVerifiedMessage", "You must verifiy your phone number. We already sent you a SMS with a code, respond to that SMS."));
				} else if(ece.code == 400) {
					e = ece;
				} else { // show any other error
					e = ece;
				}
			} catch (InternalStateException ise) {
				throw ise;
			} catch (SecurityException se) {
				throw se;
			} catch (UnsupportedEncodingException uee) {
				e = new Exception(new StringBuffer().append("Unsupported Encoding Exception: ").append(uee.getMessage()).toString());
			} catch (CertificateException ce) {
				e = new Exception(new StringBuffer().append("Certificate Exception: ").append(ce.getMessage()).toString());
			} catch (Exception other) {
				e = other;
			}
			// show the error exception if one is set
			if (e != null) {
				showError(e, null);
			}
		} catch (UserCancelledException uce) {
			addFailure(new StringBuffer().append("User cancelled during init ").append(uce.getMessage()).toString());
			showOutcome(uce.code);
			return;
		} catch (InternalStateException ise) {
			addFailure(new StringBuffer().append("Function ").append(functionName).append(" unsupported: ").append(ise.getMessage()).toString());
			if (!BupMIDlet.properties.getBoolean("AlwaysSupported")) {
				midlet.setUnsupported(functionName);
			}
			showError(ise, BupMIDlet.properties.getStringOrDefault("UnsupportedMessage", new StringBuffer().append("Unfortunately, ").append(BupMIDlet.getAppName()).append(" cannot run on your phone at this time. Please email us the model of your phone. If you include your phone number we will alert you when it's ready.\n\n\nSend email to support@contactsync.example").toString()));
			return;
		} catch (SecurityException se) {
			// security exception thrown when the app is blocked on the phone
			addFailure(new StringBuffer().append("Security Exception: ").append(se.getMessage()).toString());
			showError(se, BupMIDlet.properties.getStringOrDefault("SecurityErrorMessage", new StringBuffer().append("Unfortunately, ").append(BupMIDlet.getAppName()).append(" is blocked and cannot run on your phone due to a Security issue. If your phone is Sprint or T-Mobile complain to your carrier. If your phone is AT&T you MUST download the SIGNED version. To do this, text 'getsync' to 55501 - you will receive 2 replies. Click on the link for www.contactsync.example in the second reply.\n\n\nSend email to support@contactsync.example and visit www.contactsync.example for more information.").toString()));
			return;
		} catch (Exception other) {
			addFailure(new StringBuffer().append("Exception in run: ").append(other.getMessage()).toString());
			showError(other, null);
			return;
		} finally {
			// always reset
			try {
				reset();
			} catch (Exception exc) {
				// do nothing
			}

			// clear UI
			BupMIDlet.setProgressProgress("");
			BupMIDlet.setProgressStatus("");
		}
	}

	public abstract int performTask() throws Exception;
}
