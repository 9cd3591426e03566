/*
 * Wraps the node's HTTP API: each helper builds form pairs for one request type and posts them
 * through postApi, which returns the parsed JSON body. postApi is synchronized, so callers go one
 * at a time, each using a fresh client with 40-second timeouts and a 66 ms pause after the
 * response, taken while holding the lock. Any status other than 200 is thrown as an exception, and
 * a 200 sets Peer.apiok.
 */
package nxt.peer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import nxt.Constants;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtilPeer {

	/**
	 * includeTransactions makes the reply carry the transactions array that Peer.processBlock
	 * scans.
	 */
	public static JSONObject getBlock(int height) throws Exception {
		return postApi("getBlock", new BasicNameValuePair("height", String.valueOf(height))
									, new BasicNameValuePair("includeTransactions", "true"));
	}

	/**
	 * Filtered to chain 2 and Constants.RECIPIENT, so only transactions to that recipient at this
	 * height come back.
	 */
	public static JSONObject getTransactions(int height) throws Exception {
		return postApi("getExecutedTransactions", new BasicNameValuePair("height", String.valueOf(height))
												, new BasicNameValuePair("chain", "2")
												, new BasicNameValuePair("recipient", Constants.RECIPIENT));
	}

	public static JSONObject retrievePrunedTransaction(String fullhash) throws Exception {
		return postApi("retrievePrunedTransaction", new BasicNameValuePair("chain", "2")
												  , new BasicNameValuePair("transactionFullHash", fullhash));
	}

	public static JSONObject getPrunableMessage(String fullhash) throws Exception {
		return postApi("getPrunableMessage", new BasicNameValuePair("chain", "2")
										   , new BasicNameValuePair("transactionFullHash", fullhash));
	}
	/**
	 * Returns minRateNQTPerFXT of the first chain 2 entry among bundlers holding at least 10 FXT;
	 * if none is listed or the call fails it returns 1000000000.
	 */
	public static long getBundlerRateNQT() {
		try {
			JSONObject jo = postApi("getBundlerRates", new BasicNameValuePair("minBundlerBalanceFXT", "10"));
			JSONArray ja = jo.getJSONArray("rates");
			for (int i=0; i < ja.length(); i++) {
				if (ja.getJSONObject(i).getInt("chain") == 2) {
					return ja.getJSONObject(i).getLong("minRateNQTPerFXT");
				}
			}
			return 1000000000L;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1000000000L;
	}
	public static JSONObject postApi(String requesttype, String param, String value) throws Exception {
		return postApi(requesttype, new BasicNameValuePair(param, value));
	}

	public static synchronized JSONObject postApi(String requesttype, BasicNameValuePair... bnvps) throws Exception {
		HttpPost hp = new HttpPost(Constants.APIURL);
		hp.setHeader("Content-Type", "application/x-www-form-urlencoded");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestType", requesttype));
		for (BasicNameValuePair bnvp : bnvps) {
			params.add(bnvp);
		}
		hp.setEntity(new UrlEncodedFormEntity(params, Charset.forName("UTF-8")));
		RequestConfig rc = RequestConfig.custom()
				.setSocketTimeout(40000)
				.setConnectTimeout(40000)
				.build();
		hp.setConfig(rc);
		CloseableHttpClient httpclient = HttpClients.createDefault();
		CloseableHttpResponse res = null;
		try {
			res = httpclient.execute(hp);
			int status = res.getStatusLine().getStatusCode();
			Thread.sleep(66L);
			if (status == HttpStatus.SC_OK) {
				// The body is read here, before the finally block closes the response, so the
				// returned JSONObject no longer needs the stream.
				String result = EntityUtils.toString(res.getEntity());
				Peer.apiok = true;
				return new JSONObject(result);
			} else {
				throw new Exception("Http status code: " + status);
			}
		} finally {
			// Response and client are closed on every path, including the thrown non-200 status.
			if (res != null) {
				res.close();
			}
			httpclient.close();
		}
	}

}
