/*
 * Queues game-service requests (sign-in, level results, level difficulty, ranking, user info,
 * button data, awards, announcements) and sends them over HTTP from one background thread,
 * reporting each outcome through an SDKEvent.OnEvent callback. init must run first with non-empty
 * ids, or every request fails at once on the caller's thread. Each public call builds a URL from
 * URL_RAFFLES and hands it to put_request, which appends a request_entry to the shared requests
 * FIFO and starts raffles_thread on first use. The thread drains the FIFO, calls HttpUtil.get or
 * post, parses the JSON "result" and invokes the callback with the response.
 */
package com.velnorix.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.sdk.common.DeviceUtil;
import com.sdk.common.HttpUtil;
import com.sdk.common.Link;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RafflesSDK {

	static final String ERROR_TAG = "RAFFLES.SDK";

	static final int MAX_REQUEST = 128;

	/**
	 * The "raffles.server" system property can replace the default host:port; the placeholders
	 * take, in order, the action code, app_id, channel_id, uid and an already-encoded parameter
	 * suffix that starts with '&' or is empty.
	 */
	private static final String URL_RAFFLES = 
		"https://" + System.getProperty("raffles.server", "203.0.113.23:16537") + "/raffles/service?action=%d&app_id=%s&channel_id=%s&uid=%s%s"; 
		
	private static final String PARAM_GET_LEVEL_DIFF = "&level=%s";
	/**
	 * Example: put_level with "L1", true, 500, 30 yields
	 * "&level=L1&is_pass=1&score=500&duration=30".
	 */
	private static final String PARAM_PUT_LEVEL = "&level=%s&is_pass=%d&score=%d&duration=%d";
	private static final String PARAM_SET_USERINFO = "&name=%s&phone=%s&addr=%s";
	
	private static boolean is_inited = false;
	private static String  app_id;
	private static String  channel_id;
	private static String  uid;

	private static String imsi = null;
	private static String imei = null;
	private static String phone = null;

	/**
	 * Milliseconds, passed to HttpUtil; connect_timeout also caps how long a queued entry may wait
	 * before do_idle_check fails it.
	 */
	private static int connect_timeout = 2000;
	private static int read_timeout = 2000;
	
	static Link.sfifo<request_entry> requests = new Link.sfifo<request_entry>();
	static raffles_thread request_thread = null;
	/**
	 * Guards only the lazy creation of request_thread, so concurrent first calls start a single
	 * thread.
	 */
	static Object thread_lock = new byte[1];

	
	static final boolean is_empty(String s) {
		if (s != null && s.length() > 0) {
			return false;
		}

		return true;
	}

	static final void init_device_info(Context context) {
	}

	/**
	 * Returns false for a null context or when DeviceUtil throws, so an error counts as offline.
	 */
	static final boolean is_network_connected(Context context) {
		try {
			if (context != null && DeviceUtil.isNetworkConnected(context)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.e(ERROR_TAG, "is_network_connected error: " + e.getMessage());
		}

		return false;
	}

	public static void init(String app_id_, String channel_id_, String uid_,
			int connect_timeout_, int read_timeout_) {

		app_id = app_id_;
		channel_id = channel_id_;
		uid = uid_;
		connect_timeout = connect_timeout_;
		read_timeout = read_timeout_;
	}

	static void put_request(Context context, SDKEvent.OnEvent event,
			int action, String url, String post_data) {
		// Without init the request is never queued; the callback gets EFAILED right away.
		if (is_empty(app_id) || is_empty(channel_id) || is_empty(uid)) {
			if (event != null) {
				event.onResult(SDKEvent.EFAILED, action, null);
			}

			return;
		}

		// queue is full: drop the oldest request and report it as failed
		if (requests.size() >= MAX_REQUEST) {
			request_entry remove_entry = requests.get();
			if (remove_entry.event != null) {
				remove_entry.event.onResult(SDKEvent.EFAILED,
						remove_entry.action, null);
			}
		}

		request_entry entry = new request_entry();
		entry.context = context;
		entry.event = event;
		entry.action = action;
		entry.request_url = url;
		entry.post_data = post_data;
		entry.request_time = System.currentTimeMillis();
		requests.put(entry, false);

		// The thread is created once and reused for every later request.
		synchronized (thread_lock) {
			if (request_thread == null) {
				request_thread = new raffles_thread();
				request_thread.start();
			}
		}

		try {

			init_device_info(context);

		} catch (Exception ex) {
		}
	}

	static void put_request(Context context, SDKEvent.OnEvent event,
			int action, String param) {
		String url = String.format(URL_RAFFLES, action, app_id, channel_id, uid, param);
		put_request(context, event, action, url, null);
	}

	static void put_request(Context context, SDKEvent.OnEvent event,
			int action) {
		put_request(context, event, action, "");
	}

	public static void put_user_sign(Context context, SDKEvent.OnEvent event) {
		put_request(context, event, SDKEvent.ACTION_SIGN);
	}

	public static void put_level(Context context, SDKEvent.OnEvent event,
			String level_name, boolean is_pass, long score, int duration) {
		String param = String.format(PARAM_PUT_LEVEL, Uri.encode(level_name), (is_pass ? 1
				: 0), score, duration);
		put_request(context, event, SDKEvent.ACTION_PUT_LEVEL, param);
	}

	public static void get_next_level_diff(Context context,
			SDKEvent.OnEvent event, String level_name) {
		String param = String.format(PARAM_GET_LEVEL_DIFF, Uri.encode(level_name));
		put_request(context, event, SDKEvent.ACTION_GET_LEVEL_DIFF, param);
	}

	public static void get_ranking(Context context, SDKEvent.OnEvent event) {
		put_request(context, event, SDKEvent.ACTION_GET_RANKING);
	}

	public static void get_userinfo(Context context, SDKEvent.OnEvent event) {
		put_request(context, event, SDKEvent.ACTION_GET_USER_INFO);
	}

	/**
	 * URLEncoder does form encoding (a space becomes '+'), unlike Uri.encode used by the level
	 * calls; if encoding throws, nothing is queued and the callback is never called.
	 */
	public static void set_userinfo(Context context, SDKEvent.OnEvent event,
			String user_name, String user_phone, String user_address) {
		try {
			String param = String.format(PARAM_SET_USERINFO,
					URLEncoder.encode(user_name, "utf-8"),
					URLEncoder.encode(user_phone, "utf-8"),
					URLEncoder.encode(user_address, "utf-8"));
			put_request(context, event, SDKEvent.ACTION_SET_USER_INFO, param);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("SDK", e.getMessage());
		}
	}

	/**
	 * A non-null post_data makes do_handle_request use HttpUtil.post instead of get.
	 */
	public static void put_button_info(Context context,
			SDKEvent.OnEvent event, String data) {
		String url = String.format(URL_RAFFLES, SDKEvent.ACTION_PUT_GAME_BUTTON_INFO, app_id, channel_id,
				uid, "");
		put_request(context, event, SDKEvent.ACTION_PUT_GAME_BUTTON_INFO, url,
				data);
	}

	public static void get_awards(Context context, SDKEvent.OnEvent event) {
		put_request(context, event, SDKEvent.ACTION_GET_GAME_AWARDs);
	}

	public static void get_announcement(Context context, SDKEvent.OnEvent event) {
		put_request(context, event, SDKEvent.ACTION_GET_GAME_ANNOUNCEMENT);
	}

	static class raffles_thread extends Thread {

		static final int max_idle_count = 128;
		boolean thread_terminated, thread_done;
		Context last_context = null;

		public raffles_thread() {
			super(RafflesSDK.ERROR_TAG);
			thread_done = false;
			thread_terminated = false;
		}

		/**
		 * Blocks the caller, polling every 10 ms until run has left its loop.
		 */
		public void terminate() {
			thread_terminated = true;
			while (!thread_done) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Invokes the callback exactly once per entry: early when offline, otherwise in finally.
		 * result_code stays EFAILED unless the JSON holds a "result" field. Returns true only for
		 * a non-empty response, which tells do_action whether to keep draining.
		 */
		boolean do_handle_request(request_entry req) {
			boolean ret = false;

			Log.i(RafflesSDK.ERROR_TAG, "do_handle_request");
			int result_code = SDKEvent.EFAILED;
			last_context = req.context;
			if (!is_network_connected(last_context)) {
				if ( req.event != null ) {
					req.event.onResult(SDKEvent.EFAILED, req.action, null);
				}
				return ret;
			}

			String resp = null;
			try {

				if (req.post_data == null) {
					resp = HttpUtil.get(req.request_url,
							RafflesSDK.connect_timeout, RafflesSDK.read_timeout);
				} else {
					resp = HttpUtil.post(req.request_url, req.post_data,
							RafflesSDK.connect_timeout, RafflesSDK.read_timeout);
				}

				ret = (resp != null && resp.length() > 0);

				if (req.event != null) {
					Log.d(RafflesSDK.ERROR_TAG, resp != null ? resp
							: "http response == null");

					if (ret) {
						JSONObject js = new JSONObject(resp);
						result_code = js.optInt("result", SDKEvent.EFAILED);
						if (result_code == SDKEvent.ESUCCED) {

							// level difficulty data arrives Base64 encoded
							if (req.action == SDKEvent.ACTION_GET_LEVEL_DIFF) {
								String data = js.optString("data");
								if (data != null && data.length() > 0) {
									String level_data = new String(Base64
											.decode(data, Base64.DEFAULT));
									js.put("data", level_data);
									resp = js.toString();
								}
							}
						}

					} else {
						// An empty body is passed to the callback as null data.
						resp = null;
					}
				}
			} catch (Exception ex) {
				String err = ex.getMessage();
				ex.printStackTrace();
				if (err == null) {
					err = "do_handle_request unknow exception";
				}
				Log.e(RafflesSDK.ERROR_TAG, err);

			} finally {
				if (req.event != null) {
					req.event.onResult(result_code, req.action, resp);
				}
			}

			return ret;
		}

		/**
		 * Skips the queue while the context of the last request reports no network; otherwise
		 * takes entries until the queue is empty or one request fails. Returns true if at least
		 * one entry was taken.
		 */
		boolean do_action() {
			int handled_request = 0;
			if (RafflesSDK.requests.size() > 0) {
				Log.i(RafflesSDK.ERROR_TAG, "do_action");
				if (last_context == null
						|| is_network_connected(last_context)) {
					Log.i(RafflesSDK.ERROR_TAG, "requests.get");
					do {
						request_entry entry = RafflesSDK.requests.get();
						if (entry == null)
							break;
						handled_request++;
						if (!do_handle_request(entry)) {
							break;
						}
					} while (true);
				}
			}

			return handled_request > 0;
		}

		/**
		 * Looks only at the entry returned by get: with connect_timeout 2000, an entry queued 2500
		 * ms ago is failed and dropped, while one queued 1500 ms ago is put back.
		 */
		void do_idle_check() {
			if (RafflesSDK.requests.size() > 0) {
				request_entry entry = RafflesSDK.requests.get();
				if (System.currentTimeMillis() - entry.request_time >= connect_timeout) {
					if (entry.event != null) {
						entry.event.onResult(SDKEvent.EFAILED, entry.action,
								null);
					}
				} else {
					RafflesSDK.requests.put(entry, true);
				}
			}
		}

		/**
		 * Loops without pausing while work arrives; only after 128 consecutive empty passes does
		 * it sleep 10 ms, and the age check runs at most once every 200 ms. Exceptions are logged
		 * and the loop continues.
		 */
		public void run() {

			Log.i(ERROR_TAG, "thread running...");

			int idle_count = 0;
			thread_done = false;
			long last_idle = System.currentTimeMillis();
			while (!thread_terminated) {
				try {
					if (do_action()) {
						idle_count = 0;
					} else {
						idle_count++;
					}
					if (idle_count >= max_idle_count) {
						idle_count = 0;

						if (System.currentTimeMillis() - last_idle >= 200) {
							last_idle = System.currentTimeMillis();
							do_idle_check();
						}

						sleep(10);
					}

				} catch (Exception ex) {
					String err = ex.getMessage();
					ex.printStackTrace();
					Log.e(ERROR_TAG, String.format(
							"thread exception error: %s", err != null ? err
									: "unknow"));
				}
			}

			thread_done = true;
			Log.i(ERROR_TAG, "thread done.");

		}
	}

	static class request_entry {
		int action;
		Context context;

		String request_url;
		String post_data;

		SDKEvent.OnEvent event;

		/**
		 * Milliseconds since the epoch at enqueue time, compared with connect_timeout in
		 * do_idle_check.
		 */
		long request_time;
	}

}
