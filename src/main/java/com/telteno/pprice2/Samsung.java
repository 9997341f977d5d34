/*
 * Shows the Samsung price list as one pager page and keeps a copy of it for offline use. Each time
 * the page builds its view, it starts a download task. On a worker thread the task reads a JSON
 * array of objects with products and prices, and fills both the row list pp and two comma-joined
 * strings. On the main thread it saves those strings under this page's own keys. When nothing was
 * read, it splits the last saved strings back into rows. It then gives the list a PriceList
 * adapter and wires the search box to that adapter's filter.
 */
package com.telteno.pprice2;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telteno.pprice.PhonePrices;
import com.telteno.pprice.PriceList;
import com.telteno.pprice.R;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Samsung extends Fragment{

	String products = "";
	String prices = "";
	ListView list;

	PhonePrices phoneprices;
	ArrayList<PhonePrices> pp = new ArrayList<PhonePrices>();
	PriceList prls;
	View rootView;
	EditText search;
	/**
	 * These keys belong to this brand alone, so its saved list never mixes with another page's,
	 * though all pages share the default preferences.
	 */
	final String PRICES="sofflineprices";
	final String PRODUCTS="sofflineproducts";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_twitter, container, false);
		search = (EditText) rootView.findViewById(R.id.editText1);
		list = (ListView) rootView.findViewById(R.id.listView1);
		// A kept fragment can build its view again when the pager drops and restores it, so the
		// strings and rows start empty each time. Without this, a second download would append to
		// the first and save every row twice.
		products = "";
		prices = "";
		pp = new ArrayList<PhonePrices>();
		new DownloadWebPageTask().execute();
		return rootView;
	}

	private class DownloadWebPageTask extends AsyncTask<String, String, String> {

		/**
		 * Created and shown in onPreExecute on the main thread, then dismissed in onPostExecute.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("loading ... ");
			dialog.show();
			dialog.setCancelable(false);
		}

		/**
		 * These initializers run when the task is built in onCreateView, while the fragment still
		 * has its activity. Both get the same default preferences, one used for the products key
		 * and one for the prices key.
		 */
		SharedPreferences olpr = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences olp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		@Override
		protected String doInBackground(String... u) {
			try {
				HttpGet httpGet = new HttpGet("http://prices.example/samsungprices.php");
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				// The GET's answer is not read. The list comes from the POST below, sent with the
				// same 5-second connect and read timeouts.
				httpClient.execute(httpGet);
				httpClient.getConnectionManager().shutdown();

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost=  new  HttpPost("http://prices.example/samsungprices.php");
				ResponseHandler<String> responseHandler=new BasicResponseHandler();
				String response=httpclient.execute(httppost, responseHandler);
				httpclient.getConnectionManager().shutdown();
				// From here on, any failure lands in the catch: a body that is not a JSON array,
				// or an object missing products or prices.
				JSONArray j_array = new JSONArray(response.trim());
				for (int i=0; i < j_array.length(); i++)
				{
					JSONObject json = j_array.getJSONObject(i);
					// Commas inside a name become \, so that a bare comma can end each entry. For
					// example, rows "A, 64 GB" and "B" give "A\, 64 GB,B,".
					products = products + json.getString("products").replace(",", "\\,")+",";
					// The "$" is added before saving, so price "799" is stored as "799$," and read
					// back unchanged.
					prices = prices + json.getString("prices").replace(",", "\\,") + "$" + ",";
					phoneprices = new PhonePrices(json.getString("products"),json.getString("prices") + "$");
					pp.add(phoneprices);
				}

				return response.trim();
			} catch (Exception e) {
				System.out.println("ERROR : " + e.getMessage());
				// rows read before the error are dropped, so the saved lists stay
				products = "";
				pp.clear();
			}
			// onPostExecute ignores this value and picks its branch from products. So an empty
			// array, which leaves products empty, also shows the saved list.
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			// the activity is gone (closed or rotated) and the page with it
			if (getActivity() == null) {
				return;
			}
			dialog.dismiss();

			// Empty products means the download failed or gave no rows, so the saved strings are
			// used instead. If nothing was saved yet, the defaults make one row: the hint as
			// product and " " as price.
			if (products.length() <= 0) {
				String PRL = olpr.getString(PRODUCTS, "Make sure you have an internet connection");
				// Splits on commas not preceded by a backslash, and String.split drops the
				// trailing empty entry. So "A\, 64 GB,B," gives "A\, 64 GB" and "B", and each \,
				// then turns back into a comma.
				String[] prodlist = PRL.split("(?<!\\\\),");
				String PPL = olp.getString(PRICES, " ");
				String[]pricelist = PPL.split("(?<!\\\\),");
				// Products and prices pair up by index, which works because the else branch always
				// saves both strings together.
				for (int i = 0; i < prodlist.length; i++) {
					phoneprices = new PhonePrices(prodlist[i].replace("\\,", ","), pricelist[i].replace("\\,", ","));
					pp.add(phoneprices);
				}
				prls = new PriceList(getActivity(), R.layout.apple, pp);
				list.setAdapter(prls);
			}
			else{
				// A full download replaces both saved strings; commit writes them at once on the
				// main thread.
				SharedPreferences.Editor pre = olpr.edit();
				pre.putString(PRODUCTS, products);
				pre.commit();
				SharedPreferences.Editor prspref = olp.edit();
				prspref.putString(PRICES, prices);
				prspref.commit();
				prls = new PriceList(getActivity(), R.layout.apple, pp);
				list.setAdapter(prls);
			}

			// The listener is added only after prls is set, so the filter always has an adapter.
			// Each new view gets its own watcher, because search is the EditText from the latest
			// onCreateView.
			search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					prls.getFilter().filter(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}
}
