/*
 * Posts an HttpData record as JSON to the beacon decrypt endpoint and turns the reply into a
 * Response. doRequest serialises the record with Gson, doPost sends it through a new
 * DefaultHttpClient, and the reply body is parsed back with Gson. The failure paths in doRequest
 * end in a Response whose result is "failed" or connect_timeout rather than in an exception. The
 * timeout is static, so setConnectionTimeout affects all later requests.
 */
package cn.dorrenex.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class IBeaconHttpClient {

	private static final String HOST = "https://beacon.example";
	private static final String MODE_UPLOAD_PATH = "/a/beacon/decrypt";
	public static final String ERR_CONNECT_TIMEOUT = "connect_timeout";
	/**
	 * Seconds; doPost multiplies by 1000 because the client parameter is in milliseconds, so 10
	 * becomes 10000.
	 */
	private static int connectionTimeout = 10;
	/** 请求失败但未捕获异常 */
	private static String defaultMessage = "failed";

	/**
	 * 设置http 连接超时时间,单位s
	 * 
	 * @param connectionTimeout 超时时间(秒)
	 */
	public static void setConnectionTimeout(int connectionTimeout) {
		IBeaconHttpClient.connectionTimeout = connectionTimeout;
	}

	public static Response doRequest(HttpData data) {
		HttpResponse response;
		try {
			String json = convertToJson(data);
			response = doPost(json);
			// doPost returns null after encoding or protocol errors, which are reported here as
			// the default failure.
			if (response == null) {
				return getDefaultResponse(defaultMessage);
			}
			HttpEntity entity = response.getEntity();
			try {
				String result = EntityUtils.toString(entity);
				Log.d("Client", result);
				return convertToObject(result);
			} catch (Exception e) {
				if (BeaconManager.debug)
					Log.w("Client", "HttpEntity convert failed!", e);
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return getDefaultResponse(ERR_CONNECT_TIMEOUT);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return getDefaultResponse(ERR_CONNECT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
			return getDefaultResponse(ERR_CONNECT_TIMEOUT);
		}
		return getDefaultResponse(defaultMessage);
	}

	/**
	 * Host plus the fixed path, read on every request so the property can change between calls.
	 */
	private static String getUploadUrl() {
		// The system property dorrenex.host replaces the host, e.g. with a server on this machine.
		return System.getProperty("dorrenex.host", HOST) + MODE_UPLOAD_PATH;
	}

	private static HttpResponse doPost(final String json)
			throws ConnectTimeoutException, SocketTimeoutException, IOException {
		HttpPost post = new HttpPost(getUploadUrl());

		StringEntity entity;
		try {
			entity = new StringEntity(json);
			// Declares JSON so the server reads the body as the Gson output.
			post.setHeader("Content-Type", "application/json");
			post.setEntity(entity);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Only the connection timeout is set; reads keep the client's default.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					connectionTimeout * 1000);
			return httpClient.execute(post);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String convertToJson(Object o) {
		Gson gson = new Gson();
		String json = gson.toJson(o);
		Log.d("Client", json);
		return json;
	}

	@SuppressWarnings("unused")
	private static HttpData getTestData() {
		HttpData data = new HttpData();
		CellId cells = new CellId();
		cells.setArea_code("4318");
		cells.setCell_code("18176001");
		cells.setCell_id("18176001");
		cells.setCountry_code("460");
		cells.setMode("NETWORK_TYPE_LTE");
		cells.setNetwork_code("00");
		data.setCellid(cells);
		data.setIMEI("490154203237518");
		data.setKey("test-key");
		data.setMAC("00:00:5e:00:53:01");
		data.setTime("2015-07-30 11:34:28");

		List<BeaconData> beacons = new ArrayList<BeaconData>();
		BeaconData b = new BeaconData();
		b.setDistance(Double.NaN);
		b.setUumm("01122334-4556-6778-899a-abbccddeeff0-8-1");
		beacons.add(b);
		data.setBeacons(beacons);
		return data;
	}

	private static Response convertToObject(String json) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass captures the Response type for Gson.
		Type t = new TypeToken<Response>() {
		}.getType();
		return gson.fromJson(json, t);
	}

	/**
	 * Wraps a status string in an otherwise empty Response so failures share the success return
	 * type.
	 */
	private static Response getDefaultResponse(String result) {
		Response response = new Response();
		response.setResult(result);
		return response;
	}

}
