/*
 * Runs card transactions against a web service and also reads a campaign feed. The execute methods
 * and inquireStatus take the shared lock. runFlow then fills the card context and walks up to five
 * steps, each given a mode by a five-element array: a lock_id request, the main request, an
 * ic_info resend, a redirect through surl, and a follow-up next_id request. Steps return 2 to go
 * on, 1 (only the ic_info and redirect steps) to restart the loop, or a final result code. Every
 * request goes through post, which may first run an authentication exchange and stores the parsed
 * reply in the static response that later steps read.
 */
package app.felica;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import androidx.lifecycle.AppHelpers;
import androidx.lifecycle.CenterClient;
import app.autocharge.InterruptedFlowException;
import waon.app.App;
import waon.app.R;

/**
 * Holds all transaction state in static fields, so every method reads and writes one shared
 * session; only the RequestContext and PayloadHolder are created per flow.
 */
public abstract class WaonTransaction extends ResourceStore {
	/**
	 * Token that checkResponse takes from a reply's reserve3 field; post sends it as reserve2 on
	 * the next request other than 32110, and a KZMZD5 reply clears it.
	 */
	public static String reserve3Value;
	/**
	 * Controls the authentication pre-request in post. A value of 2 means a reserve3 token is held
	 * and no pre-request is needed; 1 sends id 98110; any other value sends 98120. post sets it to
	 * 3 once the token is spent.
	 */
	public static int authStage;
	/**
	 * Status of the last CenterClient call made by post or parseFeedItems; zero means the transfer
	 * succeeded.
	 */
	public static int lastResult = 0;
	/**
	 * Text for the next error dialog. prepareSession sets it to null, and askUserConfirm puts it
	 * in front of every prompt.
	 */
	public static String errorMessage = "";
	public static String serverUrl = null;
	/**
	 * Parsed reply of the most recent post, or null after a transport failure; the redirect,
	 * next_id and error checks all read it.
	 */
	public static Hashtable response = null;
	/**
	 * Updated by sendRequest and sendIcInfo posts; the lock_id and next_id posts leave it
	 * unchanged.
	 */
	public static Hashtable savedResponse = null;
	/**
	 * runFlow creates it only for an active screen and stops and clears it in its finally block.
	 */
	public static SplashAnimation trace = null;
	public static int sessionId = 0;
	/**
	 * Feed result: 0 for success or a failed download, 1 for a parse exception, 2 for an
	 * incomplete item or no kept items.
	 */
	public static int errorCode = 0;
	public static String itemVersion = "";
	/**
	 * Serialises the flows and inquireStatus; busy is true only while one of them holds it.
	 */
	public static final Object lock = new Object();
	public static boolean busy = false;
	/**
	 * Only execute and executeWithRetry clear this flag, so it stays set through executeNoRetry,
	 * executeCheck and inquireStatus.
	 */
	public static boolean resetRequested = false;

	public static boolean sendRequest(String id, Hashtable data, boolean includeIcData, RequestContext ctx) {
		// When the card is readable and service code 2 or 1 is active, request 21110 sends the
		// all-zero card number instead of the real one.
		if (0 == FelicaCard.checkCardAccess()) {
			if (InputValidator.isServiceCodeActive(2) || InputValidator.isServiceCodeActive(1)) {
				if ("21110".equals(id)) {
					ctx.waonNo = "0000000000000000";
				}
			}
		}

		// Parameter order is id, idm, card number, soft_ver, card_version, optional ic_info, every
		// caller entry, then ic_code and container_issue_info.
		ArrayList params = new ArrayList();
		AppHelpers.addParam("id", id, params);
		AppHelpers.addParam("idm", ctx.idm, params);
		params.add(new KeyValuePair("waon_no", ctx.waonNo));
		params.add(new KeyValuePair("soft_ver", "x02.27.06"));
		AppHelpers.addParam("card_version", ctx.cardVersion, params);

		if (includeIcData) {
			// If joining the blocks gives null, the method returns false before anything is posted
			// and leaves errorMessage as it was.
			byte[] allBlocks = InputValidator.concatAll(ctx.icInfo);
			if (allBlocks == null) {
				return false;
			}
			AppHelpers.addParam("ic_info", Base64Codec.encode(allBlocks), params);
		}

		// Every key and value in data must be a String, or the casts throw ClassCastException.
		for (Map.Entry entry : (Set<Map.Entry>) data.entrySet()) {
			AppHelpers.addParam((String) entry.getKey(), (String) entry.getValue(), params);
		}

		AppHelpers.addParam("ic_code", ctx.icCode, params);
		AppHelpers.addParam("container_issue_info", ctx.issueInfo, params);

		return post(serverUrl, params, id, ctx, true);
	}

	/*
	 * Prepare session: verify card access, set serverUrl.
	 */
	public static boolean prepareSession(ScreenState state, RequestContext ctx) {
		// Clearing the message and both replies first keeps later checks from seeing data left by
		// an earlier flow.
		errorMessage = null;
		response = null;
		savedResponse = null;
		// A result of 0 means a readable card, whose number is used unless checkCardLocked reports
		// 8001. A result of 8002 goes on with the all-zero number. Any other result stops with
		// MSG_KMMZ32.
		int accessResult = FelicaCard.checkCardAccess();
		if (0 == accessResult) {
			if (!(8001 == FelicaCard.checkCardLocked(false))) {
				ctx.waonNo = FelicaCard.cardNumber;
			} else {
				showMessage("MSG_KMMZ32");
				return false;
			}
		} else if (8002 == accessResult) {
			ctx.waonNo = "0000000000000000";
		} else {
			showMessage("MSG_KMMZ32");
			return false;
		}
		ctx.idm = FelicaCard.idmHex;
		ctx.cardVersion = FelicaCard.icCodeText;
		ctx.icCode = FelicaCard.icCodeHex;
		ctx.issueInfo = FelicaCard.issueInfoHex;
		serverUrl = App.instance.getString(R.string.acs_webserv_url);
		// A disabled screen state skips the account check; otherwise isAccountReady must be true
		// for the flow to go on.
		if (!state.enabled || InputValidator.isAccountReady()) {
			return true;
		}
		showMessage("MSG_KMMZ2P");
		return false;
	}

	public static int executeCardTransaction(String id, ScreenState state) {
		return execute(id, state);
	}

	/*
	 * Runs the flow with lock_id, request, redirect and next_id steps.
	 */
	public static int execute(String id, ScreenState state) {
		// Modes {1,6,0,6,4}: send lock_id first, run the main request in mode 6, send ic_info only
		// if a later step enables it, then use redirect mode 6 and next_id mode 4.
		synchronized (lock) {
			try {
				busy = true;
				int result = runFlow(id, state, new int[] { 1, 6, 0, 6, 4 }, true);
				if (resetRequested) {
					if (result == -3) {
						result = -1;
					}
					resetRequested = false;
				}
				return result;
			} finally {
				// Resetting busy in finally means an exception from runFlow cannot leave it set.
				busy = false;
			}
		}
	}

	public static int executeRequest(String id, ScreenState state) {
		return executeWithRetry(id, state);
	}

	/*
	 * Runs the request step only; ic_info is re-read when the screen holds a lock.
	 */
	public static int executeWithRetry(String id, ScreenState state) {
		synchronized (lock) {
			try {
				busy = true;
				// Modes {0,1,0,0,0} run only the main request, with no retry. ic_info is attached
				// only when the screen holds a lock and is locked.
				int result = runFlow(id, state, new int[] { 0, 1, 0, 0, 0 }, state.hasLock ? state.locked : false);
				if (resetRequested) {
					if (result == -3) {
						result = -1;
					}
					resetRequested = false;
				}
				return result;
			} finally {
				busy = false;
			}
		}
	}

	/*
	 * Sends the "32110" status request without ic_info.
	 */
	public static int inquireStatus(ScreenState state) {
		synchronized (lock) {
			try {
				busy = true;
				// Uses checkCardLocked instead of prepareSession, so errorMessage and the old
				// replies are not cleared and no account check runs.
				int accessResult = FelicaCard.checkCardLocked(false);
				if (0 == accessResult) {
					RequestContext ctx = new RequestContext();
					ctx.idm = null;
					ctx.waonNo = null;
					ctx.cardVersion = null;
					ctx.icCode = null;
					ctx.issueInfo = null;
					// icInfo stays null because this request never attaches ic_info.
					ctx.icInfo = null;
					ctx.waonNo = FelicaCard.cardNumber;
					ctx.idm = FelicaCard.idmHex;
					ctx.cardVersion = FelicaCard.icCodeText;
					ctx.icCode = FelicaCard.icCodeHex;
					ctx.issueInfo = FelicaCard.issueInfoHex;
					serverUrl = App.instance.getString(R.string.acs_webserv_url);
					// Request 32110 skips the authentication pre-request in post and uses a fixed
					// timeout of 5000; the method returns 0 on success and -3 on any failure.
					return sendRequest("32110", state.values, false, ctx) ? 0 : -3;
				}
				return -3;
			} finally {
				busy = false;
			}
		}
	}

	/*
	 * ============================================================
	 * MASTER FLOW METHOD
	 * ============================================================
	 */
	public static int runFlow(String id, ScreenState state, int[] step, boolean attachIcInfo) {
		trace = null;
		try {
			sessionId = state.count;
			if (state.active) {
				trace = new SplashAnimation();
				trace.loadAnimation(sessionId);
			}

			// One PayloadHolder per flow carries the request context, redirect result, closing
			// message and resultCode between the steps.
			PayloadHolder payload = new PayloadHolder();
			RequestContext ctx = payload.request;

			if (!prepareSession(state, ctx)) {
				// Redirect mode 3 reports a failed preparation as -2; every other mode reports it
				// as -1.
				return step[3] == 3 ? -2 : -1;
			}

			if (step[0] != 0) {
				int result = sendLockId(id, payload);
				if (result != 2) {
					return result;
				}
			}

			if (step[1] != 0) {
				int result = sendUntilDone(id, state, step, attachIcInfo, payload);
				if (result != 2) {
					return result;
				}
			}

			// A step returns 1 only after setting step[2] to 2, so each rerun of the loop starts
			// by resending ic_info.
			while (true) {
				if (step[2] != 0) {
					int r = sendIcInfo(state, step, payload);
					if (r != 2) {
						if (r == 1) {
							continue;
						}
						return r;
					}
				}

				if (step[3] != 0) {
					int r = handleRedirect(step, payload);
					if (r != 2) {
						if (r == 1) {
							continue;
						}
						return r;
					}
				}

				if (step[4] != 0) {
					int r = handleNextId(step, payload);
					if (r != 2) {
						return r;
					}
				}

				// A message left by sendIcInfo or handleNextId is shown after the card is
				// rechecked. resultCode is -1 after sendIcInfo unless handleNextId set it to 0.
				if (payload.message != null) {
					FelicaCard.checkCardLocked(false);
					new MessageDialog(1, payload.message).show();
				}

				return payload.resultCode;
			}
		} finally {
			if (trace != null) {
				trace.stopTimer();
				trace = null;
			}
		}
	}

	/*
	 * Runs the request, redirect and next_id steps without ic_info.
	 */
	public static int executeNoRetry(String id, ScreenState state) {
		synchronized (lock) {
			try {
				busy = true;
				// Modes {0,1,0,3,7}: no lock_id and no ic_info. A failed main request is not
				// retried, a failed redirect closes the app, and next_id failures ask before each
				// retry.
				return runFlow(id, state, new int[] { 0, 1, 0, 3, 7 }, false);
			} finally {
				busy = false;
			}
		}
	}

	/*
	 * Runs the "01160" flow with ic_info attached.
	 */
	public static int executeCheck(ScreenState state) {
		synchronized (lock) {
			try {
				busy = true;
				// Modes {0,8,0,8,7}: if the main request or the redirect fails, the user is asked
				// with MSG_KMMZ3B; a no closes the app, and the flow returns -5 either way.
				return runFlow("01160", state, new int[] { 0, 8, 0, 8, 7 }, true);
			} finally {
				busy = false;
			}
		}
	}

	public static ArrayList fetchCampaigns(int maxCount, String url) {
		return parseFeedItems(maxCount, url);
	}

	/*
	 * ============================================================
	 * RSS PARSER
	 * ============================================================
	 */
	public static ArrayList parseFeedItems(int maxCount, String url) {
		int downloadResult = 0;
		ActionInfo item = null;
		int inItem = 0;
		int hasTitle = 0;
		int hasPubDate = 0;
		int hasDate = 0;
		int hasDescription = 0;
		int hasLink = 0;
		errorCode = 0;
		ArrayList parsedItems = new ArrayList();

		CenterClient client = new CenterClient();
		downloadResult = lastResult = client.get(url);
		ByteArrayInputStream stream = null;
		// When the download fails, stream stays null, so an empty list is returned with errorCode
		// still 0 and lastResult holding the client status.
		if (downloadResult != 0) {
			stream = null;
		} else {
			stream = new ByteArrayInputStream((byte[]) client.data);
		}
		if (stream != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(stream, null);
				int eventType = parser.getEventType();
				String currentTag = "";
				boolean isClosed = true;
				// The event numbers are the XmlPullParser constants: 0 start document, 1 end
				// document, 2 start tag, 3 end tag, 4 text.
				while (eventType != 1) {
					switch (eventType) {
					case 0:
						break;
					case 2: {
						currentTag = parser.getName();
						if ("item".equals(currentTag)) {
							item = new ActionInfo();
							item.channel = "";
							item.title = "";
							item.date = "";
							item.description = "";
							item.link = "";
							inItem = 1;
						}
						if (inItem == 1 && "link".equals(currentTag)) {
							// hasLink is set by the link start tag itself, so an item with an
							// empty link element still counts as having a link.
							hasLink = 1;
						}
						// isClosed lets text count only between a start tag and the next end tag,
						// so text after a closing tag is ignored.
						isClosed = false;
						break;
					}
					case 3: {
						currentTag = parser.getName();
						if ("item".equals(currentTag)) {
							// An item is complete when it has a title, description and link plus
							// either date (version 1.0) or pubDate (version 2.0). The first
							// incomplete item ends parsing with errorCode 2, and the items already
							// added are kept.
							boolean validV1 = hasTitle == 1 && hasDate == 1 && hasDescription == 1 && hasLink == 1;
							boolean validV2 = hasTitle == 1 && hasPubDate == 1 && hasDescription == 1 && hasLink == 1;
							if (validV1 || validV2) {
								errorCode = 0;
								if (validV1) {
									itemVersion = "1.0";
								} else if (validV2) {
									itemVersion = "2.0";
								} else {
									itemVersion = "";
								}
								// Feed kinds 02 and 03 keep only items whose cp channel equals
								// their own channel value or common; other kinds keep every
								// complete item. Skipped items still reset the flags.
								if ("02".equals(InputValidator.kind) && !"waon".equals(item.channel) && !"common".equals(item.channel)) {
									inItem = 0;
									hasTitle = 0;
									hasDate = 0;
									hasDescription = 0;
									hasLink = 0;
									hasPubDate = 0;
								} else if ("03".equals(InputValidator.kind) && !"jmb".equals(item.channel) && !"common".equals(item.channel)) {
									inItem = 0;
									hasTitle = 0;
									hasDate = 0;
									hasDescription = 0;
									hasLink = 0;
									hasPubDate = 0;
								} else {
									parsedItems.add(item);
									// Parsing stops as soon as the list reaches maxCount. With
									// maxCount 3, the third kept item returns at once; a maxCount
									// of 0 or below never matches, so the whole feed is read.
									if (parsedItems.size() == maxCount) {
										return parsedItems;
									}
									inItem = 0;
									hasTitle = 0;
									hasDate = 0;
									hasDescription = 0;
									hasLink = 0;
									hasPubDate = 0;
								}
							} else {
								errorCode = 2;
								return parsedItems;
							}
						}
						isClosed = true;
						break;
					}
					case 4: {
						// Text goes to whichever tag opened last inside an item, so item.date
						// holds the later of date and pubDate.
						if (inItem == 1 && currentTag != null && !isClosed) {
							if ("cp".equals(currentTag)) {
								item.channel = parser.getText();
							} else if ("title".equals(currentTag)) {
								item.title = parser.getText();
								hasTitle = parser.getText() != null && parser.getText() != "" ? 1 : 0;
							} else if ("date".equals(currentTag)) {
								item.date = parser.getText();
								hasDate = parser.getText() != null && parser.getText() != "" ? 1 : 0;
							} else if ("pubDate".equals(currentTag)) {
								item.date = parser.getText();
								hasPubDate = parser.getText() != null && parser.getText() != "" ? 1 : 0;
							} else if ("description".equals(currentTag)) {
								item.description = parser.getText();
								hasDescription = parser.getText() != null && parser.getText() != "" ? 1 : 0;
							} else if ("link".equals(currentTag)) {
								item.link = parser.getText();
							}
						}
						break;
					}
					}
					eventType = parser.next();
				}
				// A feed whose items were all skipped also gets errorCode 2.
				if (parsedItems.isEmpty()) {
					errorCode = 2;
				}
			} catch (Exception e) {
				e.getMessage();
				errorCode = 1;
			}
		}
		return parsedItems;
	}

	public static String decodeText(byte[] data) {
		return decodeShiftJis(data);
	}

	/*
	 * ============================================================
	 * MS932 DECODER
	 * ============================================================
	 */
	public static String decodeShiftJis(byte[] data) {
		try {
			// MS932 is the Windows Japanese code page; if the runtime lacks it, the platform
			// default charset is used instead.
			return new String(data, "MS932");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	public static boolean isKzmz1rReturned() {
		// True only when a reply exists and its return_cd is exactly KZMZ1R.
		return !(response == null || response.get("return_cd") == null || !((String) response.get("return_cd")).equals("KZMZ1R"));
	}

	public static Hashtable parseQuery(String responseStr) {
		// Splits on & and keeps everything after the first =. For example, "a=1&b=x=y&c&d=" yields
		// a=1 and b=x=y; c and d= are dropped because split discards trailing empty parts. A
		// repeated key keeps its last value, and values are not URL-decoded.
		Hashtable result = new Hashtable();
		String[] pairs = responseStr.split("\\&");
		int pairCount = pairs.length;
		for (int i = 0; i < pairCount; i++) {
			String[] kv = pairs[i].split("=");
			if (kv.length > 1) {
				result.put(kv[0], pairs[i].substring(kv[0].length() + 1));
			}
		}
		return result;
	}

	/*
	 * ============================================================
	 * POST METHOD
	 * ============================================================
	 */
	public static boolean post(String url, ArrayList params, String id, RequestContext context, boolean saveResponse) {
		String clientAuth = LoginScreen.getParam("CLIENT_AUTH_STR");
		// reserve1 carries the client authentication string whenever that string is not empty.
		if (!"".equals(clientAuth)) {
			AppHelpers.addParam("reserve1", clientAuth, params);
		}
		// Every request except 32110 needs a reserve3 token. When none is held, a 98110 or 98120
		// request is posted first, and checkResponse on its reply stores reserve3 and sets
		// authStage to 2.
		if (!"32110".equals(id)) {
			boolean success = true;
			if (2 != authStage) {
				ArrayList authParams = new ArrayList();
				AppHelpers.addParam("id", 1 == authStage ? "98110" : "98120", authParams);
				AppHelpers.addParam("idm", context.idm, authParams);
				authParams.add(new KeyValuePair("waon_no", context.waonNo));
				authParams.add(new KeyValuePair("soft_ver", "x02.27.06"));
				AppHelpers.addParam("card_version", context.cardVersion, authParams);
				AppHelpers.addParam("ic_code", context.icCode, authParams);
				authParams.add(new KeyValuePair("container_issue_info", context.issueInfo));
				authParams.toString();
				CenterClient authClient = new CenterClient();
				int timeout = ResourceStore.getDefinitionInt(App.instance, "TIMEOUT_POST");
				int authResult = authClient.post(url, authParams, timeout);
				if (authResult != 0) {
					setErrorMessageByCode(authResult);
					success = false;
				} else {
					Hashtable authResponse = parseQuery(decodeShiftJis((byte[]) authClient.data));
					authResponse.toString();
					success = checkResponse(authResponse);
				}
			}
			// A failed pre-request ends the call before the main request, with errorMessage
			// already set.
			if (!success) {
				return false;
			}
			// The token is used up here. Stage 3 forces a new pre-request next time, unless the
			// main reply brings a fresh reserve3.
			AppHelpers.addParam("reserve2", reserve3Value, params);
			authStage = 3;
		}

		Objects.toString(params);
		CenterClient client = new CenterClient();
		if (!"32110".equals(id)) {
			int timeout = ResourceStore.getDefinitionInt(App.instance, "TIMEOUT_POST");
			lastResult = client.post(url, params, timeout);
		} else {
			lastResult = client.post(url, params, 5000);
		}
		// On a transport failure only codes -2, -6, -7, -8 and -9 change errorMessage; any other
		// code leaves the earlier text.
		if (lastResult != 0) {
			response = null;
			setErrorMessageByCode(lastResult);
			return false;
		}
		response = parseQuery(decodeShiftJis((byte[]) client.data));
		if (saveResponse) {
			// savedResponse is kept only for calls that pass saveResponse.
			savedResponse = response;
		}
		Objects.toString(response);
		// Returns true only for a well-formed reply whose return_cd is 000000.
		return checkResponse(response);
	}

	/*
	 * ============================================================
	 * DIALOG METHODS
	 * ============================================================
	 */

	/*
	 * Ask yes/no confirmation.
	 * Handles trace animation stop/start around the dialog.
	 */
	public static boolean askUserConfirm(String helperKey) {
		// The prompt is the current errorMessage followed by the label on a new line.
		String displayMessage = errorMessage + "\n" + getLabel(helperKey);
		MessageDialog dialog = new MessageDialog(2, displayMessage);
		dialog.show();
		// On yes, a running trace is stopped and handed to the screen in a ViewTask; if there is
		// no trace, a new one is started for sessionId.
		if (dialog.confirmed) {
			if (trace != null) {
				trace.stopTimer();
				SplashAnimation anim = trace;
				BaseScreen.post(new ViewTask(anim, 2));
			} else {
				trace = new SplashAnimation();
				trace.loadAnimation(sessionId);
			}
		}
		return dialog.confirmed;
	}

	/*
	 * Show current error message dialog.
	 */
	public static void showCurrentError() {
		MessageDialog dialog = new MessageDialog(11, errorMessage);
		dialog.show();
	}

	/*
	 * Show a message by helper key and return (no state change).
	 */
	public static void showMessage(String helperKey) {
		MessageDialog dialog = new MessageDialog(11, getLabel(helperKey));
		dialog.show();
	}

	public static void resolveErrorMessage(int code) {
		setErrorMessageByCode(code);
	}

	public static void loadResultMessage(int code) {
		setErrorMessageByCode(code);
	}

	/*
	 * ============================================================
	 * ERROR METHODS
	 * ============================================================
	 */
	public static void setErrorMessageByCode(int code) {
		switch (code) {
		case -7:
			errorMessage = getLabel("MSG_KMMZ2Q");
			break;
		case -2:
			errorMessage = getLabel("MSG_KMMZ2U");
			break;
		case -6:
			errorMessage = getLabel("MSG_KMMZ4F");
			break;
		case -8:
			errorMessage = getLabel("MSG_KMMZ3L");
			break;
		case -9:
			errorMessage = getLabel("MSG_KMMZ3N");
			break;
		}
	}

	/*
	 * ============================================================
	 * HELPER METHODS
	 * ============================================================
	 */

	/*
	 * Send lock_id request. Returns result code or 2 if handled.
	 */
	public static int sendLockId(String lockId, PayloadHolder payload) {
		RequestContext ctx = payload.request;
		// Fresh card blocks are read for every lock_id request; if they cannot be read, the flow
		// ends with -1.
		ctx.icInfo = FelicaCard.readAllBlocks();
		if (ctx.icInfo == null) {
			showMessage("MSG_KMMZ2X");
			return -1;
		}
		byte[] allBlocks = InputValidator.concatAll(ctx.icInfo);
		ArrayList params = new ArrayList();
		AppHelpers.addParam("id", "99140", params);
		AppHelpers.addParam("idm", ctx.idm, params);
		params.add(new KeyValuePair("waon_no", ctx.waonNo));
		params.add(new KeyValuePair("soft_ver", "x02.27.06"));
		params.add(new KeyValuePair("card_version", ctx.cardVersion));
		params.add(new KeyValuePair("ic_info", Base64Codec.encode(allBlocks)));
		params.add(new KeyValuePair("lock_id", lockId));
		AppHelpers.addParam("ic_code", ctx.icCode, params);
		AppHelpers.addParam("container_issue_info", ctx.issueInfo, params);
		if (post(serverUrl, params, "99140", ctx, false)) {
			// A failed redirect rechecks the card. The flow then ends with -1 and MSG_KMMZ4A when
			// service code 0 is active, or with -3 after the error dialog otherwise.
			if (!runRedirectRequest(payload.items)) {
				FelicaCard.checkCardLocked(false);
				if (InputValidator.isServiceCodeActive(0)) {
					showMessage("MSG_KMMZ4A");
					return -1;
				}
				showCurrentError();
				return -3;
			}
			return 2;
		}
		showCurrentError();
		return -3;
	}

	/*
	 * Handle redirect (surl) step. Returns result code or 2 if handled.
	 */
	public static int handleRedirect(int[] step, PayloadHolder payload) {
		RequestContext ctx = payload.request;
		// Acts only when the last reply, from the main request or the ic_info resend, carries
		// surl; otherwise it returns 2.
		if (response.get("surl") != null) {
			IcCardResult result = payload.items;
			// Blocks are read here only when the flow has not read them yet, for example when
			// attachIcInfo was false.
			if (ctx.icInfo == null) {
				ctx.icInfo = FelicaCard.readAllBlocks();
			}
			if (ctx.icInfo == null) {
				showMessage("MSG_KMMZ2X");
				return step[3] == 3 ? -2 : -1;
			}
			// On failure the mode decides what happens: 3 closes the app, 6 offers an ic_info
			// resend, 8 asks the user and returns -5, and any other mode goes on with 2.
			if (!runRedirectRequest(result)) {
				if (step[3] == 3) {
					showCurrentError();
					App.exitApp();
					return 2;
				}
				if (step[3] == 6) {
					// Codes 9014 and 9015 skip the resend offer and close the app with a fixed
					// built-in message.
					if (result.code != 9015 && result.code != 9014) {
						if (!askUserConfirm("MSG_KMMZ2S")) {
							showMessage("MSG_KMMZ2V");
							return -1;
						}
						// Setting step[2] and returning 1 makes runFlow loop back and send
						// ic_info.
						step[2] = 2;
						return 1;
					}
					errorMessage = "\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)";
					showCurrentError();
					App.exitApp();
					return 2;
				}
				if (step[3] == 8) {
					if (!askUserConfirm("MSG_KMMZ3B")) {
						App.exitApp();
					}
					return -5;
				}
			}
		}
		return 2;
	}

	/*
	 * Handle next_id step. Returns result code or 2 if handled.
	 */
	public static int handleNextId(int[] step, PayloadHolder payload) {
		if (response.get("next_id") != null) {
			String nextId = (String) response.get("next_id");
			while (true) {
				RequestContext ctx = payload.request;
				boolean success;
				send: {
					// A missing or all-zero card number is refreshed from a readable card. A
					// locked card fails this attempt, and any other access result keeps the
					// current number.
					if (ctx.waonNo == null || ctx.waonNo.length() <= 0 || "0000000000000000".equals(ctx.waonNo)) {
						int accessResult = FelicaCard.checkCardAccess();
						if (accessResult == 0) {
							if (8001 == FelicaCard.checkCardLocked(false)) {
								success = false;
								break send;
							}
							ctx.waonNo = FelicaCard.cardNumber;
						} else if (accessResult == 8001) {
							// locked, skip
							success = false;
							break send;
						}
					}
					ArrayList params = new ArrayList();
					AppHelpers.addParam("id", nextId, params);
					AppHelpers.addParam("idm", ctx.idm, params);
					params.add(new KeyValuePair("waon_no", ctx.waonNo));
					params.add(new KeyValuePair("soft_ver", "x02.27.06"));
					AppHelpers.addParam("card_version", ctx.cardVersion, params);
					AppHelpers.addParam("ic_code", ctx.icCode, params);
					params.add(new KeyValuePair("container_issue_info", ctx.issueInfo));
					byte[] allBlocks;
					// ic_info is sent only when the card is readable. Access result 8002 sends the
					// request without it, and any other result fails with MSG_KMMZ32.
					int accessResult = FelicaCard.checkCardAccess();
					if (accessResult == 0) {
						byte[][] blocks = FelicaCard.readAllBlocks();
						if (blocks == null) {
							errorMessage = getLabel("MSG_KMMZ32");
							success = false;
							break send;
						}
						allBlocks = InputValidator.concatAll(blocks);
					} else if (accessResult == 8002) {
						allBlocks = null;
					} else {
						errorMessage = getLabel("MSG_KMMZ32");
						success = false;
						break send;
					}
					if (allBlocks != null) {
						AppHelpers.addParam("ic_info", Base64Codec.encode(allBlocks), params);
					}
					success = post(serverUrl, params, nextId, ctx, false);
				}
				if (success) {
					break;
				}
				// In mode 4 a no ends the step: it returns 0 when access gives 8002 and -1
				// otherwise, showing MSG_KMMZ2V when the card is readable.
				if (step[4] == 4 && !askUserConfirm("MSG_KMMZ2W")) {
					int accessResult = FelicaCard.checkCardAccess();
					if (accessResult == 0) {
						showMessage("MSG_KMMZ2V");
						return -1;
					}
					return accessResult == 8002 ? 0 : -1;
				}
				// A yes in mode 4, and every mode other than 4 or 7, retries at once; mode 7 asks
				// and returns 0 on a no.
				if (step[4] != 7) {
					continue;
				}
				if (!askUserConfirm("MSG_KMMZ2W")) {
					return 0;
				}
			}
			// hasResult means sendIcInfo ran. Its -1 becomes 0 when the card gives 8002, and
			// MSG_KMMZ41 replaces any return_msg it stored.
			if (payload.hasResult) {
				if (8002 == FelicaCard.checkCardAccess()) {
					payload.resultCode = 0;
				}
				payload.message = getLabel("MSG_KMMZ41");
			}
			return 2;
		}
		return 2;
	}

	/*
	 * Send the request, retrying as the step mode allows.
	 */
	public static int sendUntilDone(String id, ScreenState state, int[] steps, boolean attachIcInfo, PayloadHolder payload) {
		RequestContext ctx = payload.request;
		// The loop repeats only for modes other than 1, 6 and 8, rereading the card each time
		// ic_info is attached.
		do {
			if (attachIcInfo) {
				ctx.icInfo = FelicaCard.readAllBlocks();
				if (ctx.icInfo == null) {
					showMessage("MSG_KMMZ2X");
					return -1;
				}
			}
			if (sendRequest(id, state.values, attachIcInfo, ctx)) {
				if (state.listener != null) {
					state.listener.onSendSucceeded();
				}
				return 2;
			}
			if (steps[1] == 1) {
				showCurrentError();
				// Mode 1 returns -1 for KZMZ1R or for a return_cd starting with KVM0, KVM1 or
				// KVM2. It returns -3 otherwise, including when there is no reply.
				if (!isKzmz1rReturned()) {
					if (response == null || response.get("return_cd") == null || !((String) response.get("return_cd")).startsWith("KVM0") && !((String) response.get("return_cd")).startsWith("KVM1") && !((String) response.get("return_cd")).startsWith("KVM2")) {
						return -3;
					}
				}
				return -1;
			}
			if (steps[1] == 6) {
				// Mode 6 ends with -1 on KZMZ1R. Otherwise a yes schedules the ic_info step
				// through steps[2] and returns 2 so the flow goes on.
				if (isKzmz1rReturned()) {
					errorMessage = errorMessage + getLabel("MSG_KMMZ2V");
					showCurrentError();
					return -1;
				}
				if (!askUserConfirm("MSG_KMMZ2S")) {
					showMessage("MSG_KMMZ2V");
					return -1;
				}
				steps[2] = 2;
				return 2;
			}
			if (steps[1] != 8) {
				continue;
			}
			// Mode 8 closes the app when the user says no; either way the flow ends with -5.
			if (!askUserConfirm("MSG_KMMZ3B")) {
				App.exitApp();
			}
			return -5;
		} while (true);
	}

	/*
	 * Send with ic_info attached.
	 */
	public static int sendIcInfo(ScreenState state, int[] steps, PayloadHolder payload) {
		// resultCode starts at -1 here, and only handleNextId can change it to 0.
		payload.resultCode = -1;
		RequestContext ctx = payload.request;
		ctx.icInfo = FelicaCard.readAllBlocks();
		if (ctx.icInfo == null) {
			showMessage("MSG_KMMZ2X");
			return -1;
		}
		payload.hasResult = true;
		byte[] allBlocks = InputValidator.concatAll(ctx.icInfo);
		ArrayList params = new ArrayList();
		AppHelpers.addParam("id", "99130", params);
		AppHelpers.addParam("idm", ctx.idm, params);
		params.add(new KeyValuePair("waon_no", ctx.waonNo));
		params.add(new KeyValuePair("soft_ver", "x02.27.06"));
		params.add(new KeyValuePair("card_version", ctx.cardVersion));
		AppHelpers.addParam("ic_info", Base64Codec.encode(allBlocks), params);
		AppHelpers.addParam("ic_code", ctx.icCode, params);
		AppHelpers.addParam("container_issue_info", ctx.issueInfo, params);
		// Request 99130 is saved to savedResponse. Its return_msg becomes the closing message only
		// when no next_id follows.
		if (post(serverUrl, params, "99130", ctx, true)) {
			if (state.listener != null) {
				state.listener.onSendSucceeded();
			}
			if (response.get("next_id") == null) {
				payload.message = (String) response.get("return_msg");
			}
			return 2;
		}
		// A failed send asks the user again: yes returns 1 so runFlow reruns this step, and no
		// ends with -1.
		if (!askUserConfirm("MSG_KMMZ2S")) {
			showMessage("MSG_KMMZ2V");
			return -1;
		}
		steps[2] = 2;
		return 1;
	}

	/*
	 * Validate response fields.
	 */
	public static boolean checkResponse(Hashtable hashtable) {
		// A null or empty table, or a reply missing id or return_cd, fails with the generic
		// MSG_KMMZ2T text.
		if (hashtable == null || hashtable.isEmpty() || hashtable.get("id") == null || hashtable.get("return_cd") == null) {
			errorMessage = getLabel("MSG_KMMZ2T");
			return false;
		}
		// reserve3 is captured before return_cd is checked, so even an error reply can supply the
		// next token; a KZMZD5 reply discards it again below.
		if (hashtable.get("reserve3") != null) {
			authStage = 2;
			reserve3Value = (String) hashtable.get("reserve3");
		}
		if (!((String) hashtable.get("return_cd")).equals("000000")) {
			String returnCd = (String) hashtable.get("return_cd");
			String returnMsg = (String) hashtable.get("return_msg");
			boolean logout = false;
			// Four KWMZ codes replace the server text with local definitions; KWMZ02 and KWMZ04
			// also show the message and close the app.
			if ("KWMZ02".equals(returnCd)) {
				returnMsg = ResourceStore.getDefinition(App.instance, "MSG_KMMZ46");
				logout = true;
			} else if ("KWMZ04".equals(returnCd)) {
				returnMsg = ResourceStore.getDefinition(App.instance, "MSG_KMMZ48");
				logout = true;
			} else if ("KWMZ01".equals(returnCd)) {
				returnMsg = ResourceStore.getDefinition(App.instance, "MSG_KMMZ45");
			} else if ("KWMZ03".equals(returnCd)) {
				returnMsg = ResourceStore.getDefinition(App.instance, "MSG_KMMZ47");
			}
			if (returnMsg == null) {
				errorMessage = getLabel("MSG_KMMZ2T");
				return false;
			}
			// For example, a KWMZ01 reply whose definition text is T gives errorMessage
			// "T(KWMZ01)". A code with no return_msg and no mapping falls back to MSG_KMMZ2T.
			errorMessage = returnMsg + "(" + returnCd + ")";
			if (logout) {
				new MessageDialog(1, errorMessage).show();
				App.exitApp();
			}
			if (returnCd.equals("KZMZD6") || returnCd.equals("KZMZD8") || returnCd.equals("KZMZD9") || returnCd.equals("KZMZDA") || returnCd.equals("KZM914")) {
				LoginScreen.loginDate = "00000000";
				// These codes clear the login date and set resetRequested, which the execute methods
				// use to map -3 to -1.
				resetRequested = true;
			}
			if ("KZMZD5".equals(returnCd)) {
				authStage = 3;
				reserve3Value = null;
			}
			return false;
		}
		return true;
	}

	/*
	 * ============================================================
	 * REDIRECT REQUEST
	 * ============================================================
	 */
	public static boolean runRedirectRequest(IcCardResult result) {
		String surl = null;
		try {
			// surl is URL-decoded as MS932; if that charset is missing, the platform default
			// decoding is used.
			surl = URLDecoder.decode((String) response.get("surl"), "MS932");
		} catch (UnsupportedEncodingException e) {
			surl = URLDecoder.decode((String) response.get("surl"));
		}
		byte[] expectedData = null;
		// expect_ic_info, when present, is Base64-decoded and passed to the redirect as expected
		// card data.
		if (response.get("expect_ic_info") != null) {
			expectedData = Base64Codec.decode((String) response.get("expect_ic_info"));
		}
		// done and success are reset so that a result object reused across steps starts clean.
		result.success = false;
		result.done = false;
		Object waitLock = new Object();
		// start and the done check both run while this thread holds waitLock, so code that must
		// take waitLock to signal completion cannot do so until wait releases it.
		synchronized (waitLock) {
			RedirectWaiter waiter = new RedirectWaiter();
			waiter.target = result;
			waiter.lock = waitLock;
			RedirectWaiter launcher = new RedirectWaiter();
			launcher.lock = null;
			launcher.target = waiter;
			launcher.start(surl, expectedData);
			// wait until the redirect reports completion
			if (!result.done) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					// runRedirectRequest declares no checked exceptions, so this
					// InterruptedFlowException must be unchecked; it abandons the whole flow.
					throw new InterruptedFlowException();
				}
			}
		}
		return result.success;
	}
}
