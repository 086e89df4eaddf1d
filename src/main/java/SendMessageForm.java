/*
 * A network task that asks the user for an email address and a phone make and model, then passes
 * them with the stored Number property to makeHttpRequest under the name "message". Each text it
 * shows comes from the properties store by key, with a built-in default. performTask prompts twice
 * and throws UserCancelledException if either prompt returns null. It then updates the progress
 * status and builds a form body before the request. initialize and updateHandsetProperties do
 * nothing.
 */
import java.io.IOException;

import javax.microedition.lcdui.TextField;

/**
 * Prompts for an email address and the phone make and model and sends them
 * to the server.
 */
public final class SendMessageForm extends NetworkTask {
	
	public SendMessageForm(BupMIDlet midlet) {
		super(midlet);
	}

	/**
	 * @see NetworkTask#getUnknownText
	 */
	public final String getUnknownText() {
		return BupMIDlet.properties.getStringOrDefault("SendMessageTitleText", "Send Message");
	}

	/**
	 * @see NetworkTask#getProcessingText
	 */
	public final String getProcessingText() {
		return BupMIDlet.properties.getStringOrDefault("SendMessageProgress", "Sending " +
				"message...");
	}

	/**
	 * @see NetworkTask#updateHandsetProperties
	 */
	public final void updateHandsetProperties(String pin) throws ErrorCodeException {
	}

	/**
	 * @see NetworkTask#getResultText
	 */
	public final String getResultText(int code) {
		// Code 0 selects the success text and a negative code gives an empty string; any positive
		// code is appended to the failure text, so 3 gives "...due to code 3.".
		if (code == 0) {
			return BupMIDlet.properties.getStringOrDefault("SendMessageSuccessText",
					"Thank you. We will send a text message when we support your phone.");
		}
		else if (code < 0) {
			return "";
		}
		return BupMIDlet.properties.getStringOrDefault("SendMessageFailureText", "Could not send message " +
				"due to code") + " " + code + ".";
	}

	public final void initialize(String requiredPin) throws UserCancelledException,
			ErrorCodeException, IOException {
	}

	public final int performTask() throws Exception {
		String message = null;

		/*
		 * Prompt user for email address
		 */
		String email = TextPrompt.prompt(BupMIDlet.properties.getStringOrDefault("EmailPromptText", "Email Address:"), 
				"",
				60,
				TextField.EMAILADDR | TextField.NON_PREDICTIVE,
				BupMIDlet.progressScreen,
				"", "");

		// A null result from the prompt is treated as cancellation, so nothing is sent.
		if (email == null) {
			throw new UserCancelledException("user cancelled entering email for send message");
		}

		message = BupMIDlet.properties.getStringOrDefault("MidletSendMessageText", "Phone make and model");
		String response = TextPrompt.prompt(message,
				null, 100, 0, BupMIDlet.progressScreen,
				"", "");

		if (response == null) {
			throw new UserCancelledException(-2, "Cancelled entering message for send message "
					+ "to server");
		}

		BupMIDlet.setProgressStatus(BupMIDlet.properties.getStringOrDefault("SendMessageContactingServerProgress",
				"Contacting server..."));

		// The fields are appended in this order, the entered ones URL encoded, to form the request
		// body.
		StringBuffer sb = new StringBuffer();
		// Number comes straight from the properties store and, unlike the two typed fields, is not
		// URL encoded.
		sb.append("number=").append(BupMIDlet.properties.getString("Number"));
		sb.append("&email=").append(UrlEncoder.encode(email));
		sb.append("&keywords=").append(UrlEncoder.encode(response));
		makeHttpRequest("message",
				null, false, 0, 0, sb.toString().getBytes(),
				null, 0, 0, -1, -1, -1, true, null, false);
		// 0 is the code for which getResultText shows the success text.
		return 0;
	}
}
