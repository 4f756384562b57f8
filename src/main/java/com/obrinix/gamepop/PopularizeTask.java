/*
 * Downloads two resources on a background thread, parses the first as XML and decodes the second
 * as an image, and keeps the four results only when both parts succeed. doInBackground returns 1
 * or 0, and onPostExecute copies that value into result on the main thread, so getResult reads 0
 * while the task is still running. Callers should check getResult before using the getters, which
 * stay null until a run succeeds.
 */
package com.obrinix.gamepop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the promoted game: the list holds the info file's URL, then the icon's. The info file
 * is &lt;info&gt; with &lt;title&gt;, &lt;id&gt; (the market id) and &lt;more&gt;. getResult() is
 * above 0 once both arrived, and stays 0 on any failure.
 */
public class PopularizeTask extends AsyncTask<ArrayList<String>, Void, Integer> {
	private int result = 0;
	private String taskTitle, taskId, taskMore;
	private Bitmap taskBitmap;

	@Override
	protected Integer doInBackground(ArrayList<String>... params) {
		try {
			// open throws on any status other than 200, so a missing info file ends in the catch
			// below and yields 0.
			InputStream in = open(params[0].get(0));
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			// text gives null for an absent tag, so title and more may be null; only id is
			// checked.
			String title = text(doc, "title"), id = text(doc, "id"), more = text(doc, "more");
			in = open(params[0].get(1));
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Because text trims, an id of only spaces becomes empty and is refused here.
			if (id == null || id.length() == 0 || bitmap == null) {
				return 0;
			}
			// The fields are written only after both downloads pass, so a half-finished run leaves
			// every getter null.
			taskTitle = title;
			taskId = id;
			taskMore = more;
			taskBitmap = bitmap;
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer r) {
		result = r;
	}

	private InputStream open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each time out after 5000 ms, and a timeout throws into the catch in
		// doInBackground.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
		}
		return conn.getInputStream();
	}

	private String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		// Only the first element with that tag is read; the others are ignored.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public int getResult() {
		return result;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskTitle() {
		return taskTitle;
	}

	public String getTaskMore() {
		return taskMore;
	}

	public Bitmap getTaskBitmap() {
		return taskBitmap;
	}
}
