/*
 * Client side of a central web service. Each public operation builds a GET URL under the servlet
 * base, runs the request on the application executor, and reports a ResponseStatus mapped from the
 * HTTP code to a listener. Login, register and password change store the numeric challenge the
 * server returns, and echo signs its calls with a digest of that challenge and a key. The proxy
 * counts as logged in while a challenge is held. Network failures and malformed replies are logged
 * and mostly reported as code 0, which maps to ERROR.
 */
package com.renbezo.net;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.IServer;
import com.renbezo.server.Oauth2R;
import com.renbezo.server.Request;
import com.renbezo.server.VersionR;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ServerProxy implements IServer {

	/**
	 * Created lazily by instance(); the constructor configures the shared Request host when the
	 * first caller asks for the proxy.
	 */
	private static ServerProxy instance;

	public static ServerProxy instance() {
		if (instance == null)
			instance = new ServerProxy();
		return instance;
	}

	/**
	 * A SERVER_IP of exactly localhost switches to the debug host on port 8080; any other value is
	 * used as the server host. The servlet base is copied after that call, and every URL below is
	 * prefixed with it.
	 */
	private ServerProxy() {
		if ("localhost"
				.equals(Application.PropertyKey.SERVER_IP
						.get()))
			Request.setServerHostForDebug("localhost:8080");
		else
			Request.setServerHost(Application.PropertyKey.SERVER_IP
					.get());
		servlet = Request.servlet;
	}

	private final String servlet;
	private JSONParser jsonParser = new JSONParser();
	/**
	 * Last challenge from the server; null means not logged in. login, register, changePassword
	 * and a 200 echo set it, and an echo that gets a non-200 response code clears it.
	 */
	private Long challenge = null;
	/**
	 * Stays ERROR until an echo updates it or setEchoStatus is called.
	 */
	private ResponseStatus echoStatus = ResponseStatus.ERROR;

	public boolean isLogedIn() {
		return challenge != null;
	}

	@Override
	public ResponseStatus getEchoStatus() {
		return echoStatus;
	}

	@Override
	public void setEchoStatus(ResponseStatus status) {
		echoStatus = status;
	}

	/**
	 * Reports presence to the server in the background. A 200 reply holds three lines: this
	 * client's ip as the server sees it, a new challenge, and a server key that is passed on to
	 * the listener.
	 */
	@Override
	public void echo(final String uuid, final String name,
			final String computer, final String key, final int port,
			final String internalIp, final IEchoListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				// With a challenge held, the key sent is a digest of the challenge text followed
				// by key; without one, an empty key is sent.
				String challengeKey = challenge != null ? Utils
						.makeEncodedDigest(challenge.toString() + key)
						: "";
				// Name and computer are URL-escaped; uuid, key, port and internalIp go in as
				// given.
				String url = String
						.format("%sEcho?uuid=%s&name=%s&computer=%s&key=%s&port=%s&internalIp=%s",
								servlet, uuid, Utils.urlEscape(name),
								Utils.urlEscape(computer), challengeKey, port,
								internalIp);
				int code = 0;
				String ip = null;
				long serverKey = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						ip = reader.readLine();
						// A missing or non-numeric line throws into the catch with code 0. If only
						// the server key line fails, the new challenge is already stored.
						challenge = Long.parseLong(reader.readLine());
						serverKey = Long.parseLong(reader.readLine());
						reader.close();
					} else
						challenge = null;
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.FINE, "Echo exception", e);
				}
				// a successful echo without a previous challenge leaves the status unchanged
				if (!Utils.isEmpty(challengeKey) || code != HttpURLConnection.HTTP_OK) {
					// Any failure, including code 0 from an exception, replaces the status through
					// getStatus; for example, 403 gives NOT_AUTHORIZED.
					echoStatus = getStatus(code);
				}
				// The listener gets the stored status, so after an unchanged echo it sees whatever
				// status was held before.
				if (listener != null)
					listener.handleEcho(echoStatus, ip, serverKey);
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * Asks the server about a peer; only the response code matters, and the body is not read.
	 * response must be non-null because it is called without a check.
	 */
	@Override
	public void verify(final String myUuid, final String uuid,
			final String userName, final String computerName, final String ip,
			final int port, final long serverKey, final IVerifyListener response) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				String url = String
						.format("%sVerify?myuuid=%s&uuid=%s&name=%s&computer=%s&ip=%s&port=%s&key=%s",
								servlet, myUuid, uuid, Utils.urlEscape(userName),
								Utils.urlEscape(computerName), ip, port,
								serverKey);
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
				} catch (Exception e) {
					Application.logger().log(Level.WARNING, "Verify exception",
							e);
				}
				// An exception leaves code at 0, so the listener gets ERROR.
				response.handleVerify(getStatus(code));
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * Registers the account. On 200, the first line is the new challenge, which is stored and
	 * passed to EchoManager with OK, after which isLogedIn returns true.
	 */
	@Override
	public void register(final String name, final String password,
			final String email, final ILoginListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				// Only the key encoded from name and password goes into the URL, not the password
				// itself.
				String key = Utils.encodePassword(name, password);
				String url = String
						.format("%sRegister?uuid=%s&name=%s&key=%s&email=%s&verify=true",
								servlet, Application.PropertyKey.UUID
										.get(), Utils.urlEscape(name), key,
								Utils.urlEscape(email));
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						challenge = Long.parseLong(reader.readLine());
						EchoManager.instance().setChallenge(ResponseStatus.OK,
								challenge);
						reader.close();
					}
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleLogin(getStatus(code));
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * Unlike register, login takes a key that is already encoded and sends it unchanged.
	 */
	@Override
	public void login(final String name, final String key,
			final ILoginListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				String url = String
						.format("%sLogin?uuid=%s&name=%s&key=%s",
								servlet, Application.PropertyKey.UUID
										.get(), Utils.urlEscape(name), key);
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						challenge = Long.parseLong(reader.readLine());
						EchoManager.instance().setChallenge(ResponseStatus.OK,
								challenge);
						reader.close();
					}
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleLogin(getStatus(code));
			}
		};
		Application.executor().execute(request);
	}

	@Override
	public void changePassword(final String name, final String password,
			final String newPassword, final ILoginListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				// Old and new passwords are both encoded with the same name before sending; a 200
				// reply carries a fresh challenge, handled as in login.
				String key = Utils.encodePassword(name, password);
				String newKey = Utils.encodePassword(name, newPassword);
				String url = String
						.format("%sChangePassword?uuid=%s&name=%s&key=%s&newKey=%s",
								servlet, Application.PropertyKey.UUID
										.get(), Utils.urlEscape(name), key,
								newKey);
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						challenge = Long.parseLong(reader.readLine());
						EchoManager.instance().setChallenge(ResponseStatus.OK,
								challenge);
						reader.close();
					}
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleLogin(getStatus(code));
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * Asks the server to test this client's listening port. The first response line is passed as
	 * msg, which stays empty when the reply is not 200.
	 */
	@Override
	public void checkPort(final ICheckPortListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				String url = String
						.format("%sCheckPort?uuid=%s&port=%s",
								servlet, Application.PropertyKey.UUID
										.get(),
								Application.PropertyKey.LISTENING_PORT
										.get());
				int code = 0;
				String msg = "";
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						msg = reader.readLine();
						reader.close();
					}
				} catch (Exception e) {
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleCheckPort(getStatus(code), msg);
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * Searches for computers matching what. The reply is JSON whose own status field replaces the
	 * HTTP code, so a 200 carrying status 404 is reported as NOT_FOUND, and a missing status
	 * becomes 0, which maps to ERROR.
	 */
	@Override
	public void find(final String what, final IFindListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				String url = String
						.format("%sFind?uuid=%s&what=%s&callback=json",
								servlet, Application.PropertyKey.UUID
										.get(), Utils.urlEscape(what));
				int code = 0;
				List<IFindListener.FoundComputer> result = new ArrayList<IFindListener.FoundComputer>();
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						JSONObject json = (JSONObject) jsonParser.parse(reader);
						code = getInt(json, "status", 0);
						if (code == HttpURLConnection.HTTP_OK) {
							JSONArray content = (JSONArray) json.get("content");
							// Each content entry becomes one FoundComputer; absent string fields
							// stay null, and absent ports become 0.
							for (int i = 0; i < content.size(); i++) {
								IFindListener.FoundComputer c = new IFindListener.FoundComputer();
								JSONObject friend = (JSONObject) content.get(i);
								c.userName = getString(friend, "userName");
								c.computerName = getString(friend, "computerName");
								c.email = getString(friend, "email");
								c.ip = getString(friend, "ip");
								c.port = getInt(friend, "listeningPort", 0);
								c.udpPort = getInt(friend, "udpPort", 0);
								c.uuid = getString(friend, "uuid");
								result.add(c);
							}
						}
					}
				} catch (Exception e) {
					// A parse or cast failure reports ERROR, but computers already added stay in
					// the list handed to the listener.
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleFind(getStatus(code), result);
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * Looks up a peer's address: a 200 reply holds the ip on its first line and the port on its
	 * second. userToFind is URL-escaped, while uuidToFind goes in as given.
	 */
	@Override
	public void findUuid(final String uuidToFind, final String userToFind,
			final IFindUuidListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				String url = String
						.format("%sFindUuid?uuid=%s&uuidToFind=%s&userToFind=%s",
								servlet, Application.PropertyKey.UUID
										.get(), uuidToFind, Utils.urlEscape(userToFind));
				int code = 0;
				String ip = "";
				int port = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						ip = reader.readLine();
						port =  Integer.parseInt(reader.readLine());
						reader.close();
					}
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleFindUuid(getStatus(code), ip, port);
			}
		};
		Application.executor().execute(request);
	}

	@Override
	public void invite(final String email, final IInviteListener listener) {
		// Only the response code is used, and the email is URL-escaped.
		Runnable request = new Runnable() {
			@Override
			public void run() {
				String url = String
						.format("%sInvite?uuid=%s&email=%s",
								servlet, Application.PropertyKey.UUID
										.get(), Utils.urlEscape(email));
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleInvite(getStatus(code));
			}
		};
		Application.executor().execute(request);
	}

	@Override
	public void forgotPassword(final String name,
			final IForgotPasswordListener listener) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				// Unlike the other calls, this URL carries no uuid, only the escaped name.
				String url = String.format("%sForgotPassword?name=%s",
						servlet, Utils.urlEscape(name));
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
				} catch (Exception e) {
					code = 0;
					Application.logger().log(Level.WARNING,
							"Server Response Exception", e);
				}
				if (listener != null)
					listener.handleForgotPassword(getStatus(code));
			}
		};
		Application.executor().execute(request);
	}

	/**
	 * OK is reported only for a successful result with a non-empty name. Otherwise the status is
	 * null, and the error text is the result's message when it failed with an HTTP code other than
	 * 204, or else its error field.
	 */
	@Override
	public void getOauth2Response(final String uuid,
			final IOauth2Listener listener) {
		Application.executor().execute(new Runnable() {
			@Override
			public void run() {
				Oauth2R.Oauth2Result result = new Oauth2R().execute(uuid);
				if (result.success() && !Utils.isEmpty(result.name))
					listener.handleOauth2Response(ResponseStatus.OK,
							result.name, result.key, null);
				else
					listener.handleOauth2Response(null, result.name,
							result.key, (result.success() == false && result.httpCode != 204) ? result
									.getMessage() : result.error);
			}
		});
	}

	@Override
	public void getVersion(final String packageName,
			final IVersionListener listener) {
		Application.executor().execute(new Runnable() {
			@Override
			public void run() {
				VersionR.VersionResult result = new VersionR().execute(
						Application.PropertyKey.UUID.get(), packageName);
				// The version request's HTTP code goes through the same status mapping as the
				// other calls.
				listener.handleVersionResponse(getStatus(result.httpCode), result.version);
			}
		});
	}

	/**
	 * 401 and 403 both become NOT_AUTHORIZED, and 0 or any unlisted code, such as 500, becomes
	 * ERROR.
	 */
	private ResponseStatus getStatus(int httpCode) {
		switch (httpCode) {
		case HttpURLConnection.HTTP_OK:
			return ResponseStatus.OK;
		case HttpURLConnection.HTTP_CREATED:
			return ResponseStatus.CREATED;
		case HttpURLConnection.HTTP_BAD_REQUEST:
			return ResponseStatus.BAD_REQUEST;
		case HttpURLConnection.HTTP_NOT_FOUND:
			return ResponseStatus.NOT_FOUND;
		case HttpURLConnection.HTTP_FORBIDDEN:
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			return ResponseStatus.NOT_AUTHORIZED;
		case HttpURLConnection.HTTP_CONFLICT:
			return ResponseStatus.CONFLICT;
		default:
			return ResponseStatus.ERROR;

		}
	}

	private String getString(JSONObject json, String field) {
		return (String) json.get(field);
	}

	/**
	 * The JSON parser yields whole numbers as Long, which are narrowed to int here; a missing
	 * field gives defaultRet.
	 */
	private int getInt(JSONObject json, String field, int defaultRet) {
		Object o = json.get(field);
		return o == null ? defaultRet : ((Long)o).intValue();
	}
}
