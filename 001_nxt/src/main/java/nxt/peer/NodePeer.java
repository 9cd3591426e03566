/*
 * Talks to the configured node and to remote peers over HTTP to recover prunable message content.
 * postApi sends form-encoded requests to Constants.NODEURL and parses the JSON reply. fillPrunned
 * collects the transaction ids of History entries and fetches those transactions from a randomly
 * chosen PRUNABLE peer through getTransactions. fillMessage then copies each attached message into
 * the entries whose stored hash matches. Each request creates its own HTTP client and closes it
 * afterwards.
 */
package nxt.peer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nxt.Constants;
import nxt.History;
import nxt.util.Convert;
import nxt.util.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NodePeer {

	public static JSONObject getPrunableMessage(String txid) throws Exception {

		Logger.logInfo("Get data from node, transaction: "+txid);

		return postApi("getPrunableMessage",new BasicNameValuePair("transaction",txid));
	}

	/**
	 * Synchronized on the class, so only one node call runs at a time. requestType is sent first,
	 * followed by the given pairs in order. A non-200 status throws, and a body that is not a JSON
	 * object throws from the parser.
	 */
	public static synchronized JSONObject postApi(String requesttype, BasicNameValuePair... bnvps) throws Exception{

		HttpPost hp = new HttpPost(Constants.NODEURL);
		hp.setHeader("Content-Type", "application/x-www-form-urlencoded");

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("requestType",requesttype));

		for(BasicNameValuePair bnvp : bnvps){
			params.add(bnvp);
		}

		hp.setEntity(new UrlEncodedFormEntity(params, Charset.forName("UTF-8")));

		// Both the connect and the socket read time out after 30 seconds.
		RequestConfig rc = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000).build();

		hp.setConfig(rc);

		CloseableHttpClient httpclient = HttpClients.createDefault();

		CloseableHttpResponse res = null;

		try {

			res = httpclient.execute(hp);

			int status = res.getStatusLine().getStatusCode();

			// The 66 ms pause runs while the class lock is held, so back-to-back calls are spaced
			// at least that far apart.
			Thread.sleep(66);

			if(status==HttpStatus.SC_OK){

				String result = EntityUtils.toString(res.getEntity());

				return new JSONObject(result);

			}else{
				throw new Exception("Http status code: "+status);
			}

		}finally{
			// Closing the response and then the client releases the connection whether the call
			// returned or threw.
			if(res!=null){
				res.close();
			}
			httpclient.close();
		}

	}

	public static void fillPrunned(List<History> nomsgs) throws Exception {

		JSONArray txids = new JSONArray();

		// Each returned transaction is matched against the whole list, so entries are filled by
		// hash, not by their order or count.
		for(History his : nomsgs){
			txids.put(his.getTxid());
		}

		JSONArray txs = NodePeer.getTransactions(txids);

		if(txs!=null){

			for(int i = 0;i<txs.length();i++){

				JSONObject tx = txs.getJSONObject(i);

				fillMessage(tx,nomsgs);

			}

		}

	}

	/**
	 * Only attachments that carry message, messageHash and messageIsText are used. Every History
	 * whose msghash equals the decoded hash gets the message: text as UTF-8 bytes with istext 1,
	 * otherwise hex-decoded bytes with istext 0.
	 */
	private static void fillMessage(JSONObject tx, List<History> hs) {

		if(tx.has("attachment")){

			JSONObject att = tx.getJSONObject("attachment");

			if(att.has("message") && att.has("messageHash") && att.has("messageIsText")){

				String hash = att.getString("messageHash");

				for(History his: hs){
					if(Arrays.equals(Convert.parseHexString(hash), his.getMsghash())){

						boolean istxt = att.getBoolean("messageIsText");
						String msg = att.getString("message");

						his.setIstext(istxt?1:0);

						try{
							his.setMessage(istxt? msg.getBytes("UTF-8") : Convert.parseHexString(msg));
						}catch(UnsupportedEncodingException e){
							e.printStackTrace();
						}
					}
				}

			}

		}

	}

	/**
	 * Asks the local node for peers offering PRUNABLE and tries them in random order. It returns
	 * the transactions array from the first peer that answers 200 to both a getInfo probe and the
	 * getTransactions request. A peer whose reply lacks transactions still ends the search, with
	 * an empty array, and having no usable peer also gives an empty array.
	 */
	public static JSONArray getTransactions(JSONArray txids) throws Exception {

		JSONObject jo = UtilPeer.postApi("getPeers",new BasicNameValuePair("service","PRUNABLE"),new BasicNameValuePair("includePeerInfo","true"));

		if(jo.has("peers")){

			JSONArray peers = jo.getJSONArray("peers");

			List<JSONObject> shuffled = new ArrayList<JSONObject>();

			for(int i = 0 ; i < peers.length();i++){
				shuffled.add(peers.getJSONObject(i));
			}

			Collections.shuffle(shuffled);

			for(JSONObject peer : shuffled){

				String addr = null;
				// announcedAddress is preferred over address. Port 7874 is used unless the entry
				// gives a port, and the port is appended only when the address has no colon.
				int port = 7874;

				if(peer.has("announcedAddress")){
					addr = peer.getString("announcedAddress");
				}

				if(peer.has("port")){
					port = peer.getInt("port");
				}

				if(addr==null && peer.has("address")){
					addr = peer.getString("address");
				}

				// Addresses shorter than 4 chars are skipped.
				if(addr!=null && addr.length()>=4){

					if(addr.indexOf(':')<0){
						addr += ":"+port;
					}

					HttpPost hp = new HttpPost("http://"+addr+"/");

					RequestConfig rc = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000).build();
					hp.setConfig(rc);

					// Peers take a JSON body rather than form fields. The same object is reused
					// for the second call, with requestType switched and transactionIds added.
					JSONObject params = new JSONObject();
					params.put("protocol",1);
					params.put("requestType","getInfo");

					hp.setEntity(new StringEntity(params.toString()));

					CloseableHttpClient httpclient = HttpClients.createDefault();

					CloseableHttpResponse res = null;

					try {
						res = httpclient.execute(hp);

						int status = res.getStatusLine().getStatusCode();

						if(status==HttpStatus.SC_OK){

							String result = "";

							params.put("requestType","getTransactions");
							params.put("transactionIds",txids);

							hp.setEntity(new StringEntity(params.toString()));

							// The probe response is closed before the client is reused, which
							// releases its connection; the finally block then closes only the
							// second response.
							res.close();
							res = httpclient.execute(hp);

							if(res.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

								result = EntityUtils.toString(res.getEntity());

								JSONObject resjo = new JSONObject(result);

								if(resjo.has("transactions")){
									return resjo.getJSONArray("transactions");
								}else{

									return new JSONArray();

								}

							}else{
								continue;
							}

						}else{
							continue;
						}

					}catch(Exception e) {
						// Any exception from a peer is logged, and the loop moves on to the next
						// peer.
						Logger.logWarn("Peer node exception: "+addr, e);
						continue;
					}finally{
						if(res!=null){
							res.close();
						}
						httpclient.close();
					}

				}

			}

		}

		return new JSONArray();

	}

}
