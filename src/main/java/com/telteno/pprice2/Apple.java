/*
 * Shows a searchable list of product names and prices for one tab, downloaded as a JSON array and
 * kept for offline use. onCreateView clears the per-view state and starts DownloadWebPageTask. Its
 * doInBackground fetches and parses the rows into pp and into two escaped, comma-terminated
 * strings. onPostExecute then either stores those strings in the default shared preferences or,
 * when nothing was parsed, rebuilds the rows from the stored strings. Either way the rows go into
 * a PriceList adapter, and the search box passes each edit to that adapter's filter.
 */
package com.telteno.pprice2;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class Apple extends Fragment {

 /**
  * Escaped, comma-terminated product names built by the download; if this is empty after the task,
  * nothing was parsed and the saved-list branch runs.
  */
 String products = "";
 /**
  * Matching prices with "$" appended, in the same order as products, so entry i of each belongs to
  * the same row.
  */
 String prices = "";
 ListView list;

 PhonePrices phoneprices;
 /**
  * Rows handed to the list adapter, filled from the download or rebuilt from the saved strings.
  */
 ArrayList<PhonePrices> pp = new ArrayList<PhonePrices>();
 PriceList prls;
 View rootView;
 EditText search;
 /**
  * Keys under which the last downloaded lists are stored in the default shared preferences.
  */
 final String PRICES="offlineprices";
 final String PRODUCTS="offlineproducts";
 final String DATE="offlinedate";
 TextView update;
 String updatetime="";
 private ProgressBar pb;

 /*
  * (non-Javadoc)
  *
  * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
  * android.view.ViewGroup, android.os.Bundle)
  */
 @SuppressLint("NewApi")
@Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
   Bundle savedInstanceState) {

  rootView = inflater.inflate(R.layout.fragment_twitter, container, false);
  search = (EditText) rootView.findViewById(R.id.editText1);
  list = (ListView) rootView.findViewById(R.id.listView1);
  pb = (ProgressBar) rootView.findViewById(R.id.progressBar1);

  // onCreateView can run again on the same fragment when its page is rebuilt, so the strings and
  // rows are cleared here; otherwise a second download would append to the first.
  products = "";
  prices = "";
  pp = new ArrayList<PhonePrices>();
  // The network work runs off the main thread, and the list is filled in onPostExecute, after this
  // view has been returned.
  new DownloadWebPageTask().execute();

  return rootView;
 }

 private class DownloadWebPageTask extends AsyncTask<String, String, String> {

  ProgressDialog dialog;

  @SuppressLint("NewApi")
@Override
  protected void onPreExecute() {
   super.onPreExecute();

   dialog = new ProgressDialog(getActivity());
   dialog.setMessage("loading ... ");
   dialog.show();
   // Back cannot close the dialog, so it stays up until onPostExecute dismisses it.
   dialog.setCancelable(false);
  }

  /**
   * Both fields are the same default preferences, read when the task is constructed in
   * onCreateView, while the fragment is attached.
   */
  SharedPreferences olpr = PreferenceManager.getDefaultSharedPreferences(getActivity());
  SharedPreferences olp = PreferenceManager.getDefaultSharedPreferences(getActivity());

  /**
   * Runs on a worker thread and fills products, prices and pp as side effects, which onPostExecute
   * then reads on the main thread.
   */
  @Override
  protected String doInBackground(String... u) {

   try {
//    parsing the json data

    HttpGet httpGet = new HttpGet("http://prices.example/Getprices.php");
    HttpParams httpParameters = new BasicHttpParams();
    // With 5000 for both limits, an unreachable server or a stalled read fails after about five
    // seconds and lands in the catch.
    int timeoutConnection = 5000;
    // Timeouts are in milliseconds, for both clients.
    HttpConnectionParams.setConnectionTimeout(httpParameters,
      timeoutConnection);
    int timeoutSocket = 5000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    httpClient.execute(httpGet);
    httpClient.getConnectionManager().shutdown();

    HttpClient httpclient = new DefaultHttpClient(httpParameters);
    HttpPost httppost=  new  HttpPost("http://prices.example/Getprices.php");


    // BasicResponseHandler returns the body as text and throws for a status of 300 or above, which
    // also ends in the catch.
    ResponseHandler<String> responseHandler=new BasicResponseHandler();
    String response=httpclient.execute(httppost, responseHandler);
    httpclient.getConnectionManager().shutdown();
    // A body that is not a JSON array throws here; an empty array "[]" leaves products empty.
    JSONArray j_array = new JSONArray(response.trim());
    for (int i=0; i < j_array.length(); i++)
    {
     JSONObject json = j_array.getJSONObject(i);
     // This builds comma-terminated strings, "\," standing for a comma in a value. For example,
     // two rows give "A,B," and "100$,200$,".
     products = products + json.getString("products").replace(",", "\\,")+",";
     prices = prices + json.getString("prices").replace(",", "\\,") + "$" + ",";
     // The row keeps the unescaped text: product "A, B" with price "90" gives the row ("A, B",
     // "90$"), while the strings gain "A\, B," and "90$,".
     phoneprices = new PhonePrices(json.getString("products"),json.getString("prices") + "$");
     pp.add(phoneprices);
    }

    return response.trim();
   } catch (Exception e) {
    // Network, status and JSON failures all end here.
    System.out.println("ERROR : " + e.getMessage());
    // rows read before the error are dropped, so the saved lists stay
    products = "";
    pp.clear();
   }

   return "error";
  }

  @Override
  protected void onPostExecute(String result) {
   // the activity is gone (closed or rotated) and the page with it
   if (getActivity() == null) {
    return;
   }
   dialog.dismiss();

    // products is empty when the request or parsing fails, or when the array is empty.
    // Either case shows the saved list.
    if (products.length() <= 0) {

    // nothing downloaded: fall back to the last saved lists
    String PRL = olpr.getString(PRODUCTS,
        "Make sure you have an internet connection");
    // split drops trailing empty strings, so "A,B," gives two names; "\," is no break. Name i pairs
    // with price i.
    String[] prodlist = PRL.split("(?<!\\\\),");
    // With nothing saved, the names default to one message and the prices to " ", so the list
    // shows a single row with that message and a blank price.
    String PPL = olp.getString(PRICES, " ");
    String[]pricelist = PPL.split("(?<!\\\\),");
    for (int i = 0; i < prodlist.length; i++) {
      phoneprices = new PhonePrices(prodlist[i].replace("\\,", ","), pricelist[i].replace("\\,", ","));
      pp.add(phoneprices);
     }



   // The adapter is set in both branches, and the search watcher below relies on prls being
   // assigned by then.
   prls = new PriceList(getActivity(), R.layout.apple, pp);
   list.setAdapter(prls);


   }

   else{
   // The saved strings are replaced only when at least one row was parsed, so a failed load never
   // overwrites them; commit writes synchronously.
   SharedPreferences.Editor pre = olpr.edit();
   pre.putString(PRODUCTS, products);
   pre.commit();
//   saving the prices...
   SharedPreferences.Editor prspref = olp.edit();
   prspref.putString(PRICES, prices);
   prspref.commit();

   prls = new PriceList(getActivity(), R.layout.apple, pp);
   list.setAdapter(prls);


   }




   search.addTextChangedListener(new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
     // Each edit sends the whole search text to the adapter's filter, which updates the list
     // asynchronously.
     prls.getFilter().filter(s.toString());

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
   });

  }
 }


	
}
