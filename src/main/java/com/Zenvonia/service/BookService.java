/*
 * Talks to an OData-style HTTP service rooted at DataApplication.IP, building URLs with $expand
 * and $select and parsing replies with org.json into BookBean and Commtent objects. The class
 * holds no state, so callers create a new instance for each call; the activity runs every call on
 * a worker thread or AsyncTask because each one does network I/O. Every method catches all
 * exceptions, prints the stack trace and returns a fallback: null, 0, or whatever was built before
 * the failure.
 */
package com.Zenvonia.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.NewHttp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookService {

	//得到图书信息
	public BookBean getBookInfo(String isbn) {
		// Stays null unless parsing gets as far as creating the bean.
		BookBean bookBean = null;
		try {
			//资源路径：
			//返回Id，书籍名，图片路径，发表时间，出版者，评分，作者姓名
			String path = DataApplication.IP
					+ "odata/Book?$expand=Authors&$select=Id,Title,Image,Pubdate,Publisher,Rating,Authors/Name";
			// 通过NewHttp执行GET请求
			String result = NewHttp.httpGet(path, isbn);
			Log.v("result", result);
			// 将返回数组中的第一项赋给bookJson
			JSONObject bookJson = new JSONObject(result).getJSONArray("value")
					.getJSONObject(0);
			// org.json's getJSONObject throws rather than returning null, so this check always
			// passes.
			if (bookJson != null) {
				bookBean = new BookBean();
				bookBean.setTitle(bookJson.getString("Title"));
				bookBean.setImages(bookJson.getString("Image"));
				bookBean.setId(bookJson.getString("Id"));
				bookBean.setPubdate(bookJson.getString("Pubdate"));
				bookBean.setPublisher(bookJson.getString("Publisher"));
				bookBean.setAverage(bookJson.getString("Rating"));
				// Only the first author is kept. A missing or empty Authors array throws after the
				// bean exists, so the method returns it with every field set except the author.
				bookBean.setAuthor(bookJson.getJSONArray("Authors")
						.getJSONObject(0).getString("Name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookBean;
	}

	// 通过图片的url得到bitmap
	public Bitmap getPictureByUrl(String path) {
		Bitmap bitmap = null;
		try {
			// A null or malformed path throws here, and the method returns null.
			URL url = new URL(path);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream in = con.getInputStream();
			// decodeStream returns null for data it cannot decode.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public int postUserBook(List<Parameter> parameters) {
		String path = DataApplication.IP + "odata/UserBook";
		try {
			// Returns the HTTP status reported by NewHttp; the activity treats 201 as success.
			return NewHttp.httpPostInt(path, parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	//得到本书的评论
	public List<Commtent> getBookCommtent(String bookid) {
		List<Commtent> commtents = new ArrayList<Commtent>();
		try {
			//地址路径
			String path = DataApplication.IP + "odata/Book('" + bookid
					+ "')?$expand=Reviews,Reviews/User&$select=Reviews/Id,Reviews/Content,Reviews/CreateDateTime,Reviews/User/Id,Reviews/User/UserName";
			// 通过NewHttp执行GET请求
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			// 得到评论数组
			JSONArray array = new JSONObject(result).getJSONArray("Reviews");

			// If any entry lacks a field, the exception leaves the loop and the list keeps only
			// the entries parsed before it.
			for (int i = 0; i < array.length(); i++) {
				Commtent commtent = new Commtent();
				commtent.setContent(array.getJSONObject(i).getString("Content"));
				commtent.setTime(array.getJSONObject(i).getString(
						"CreateDateTime"));
				commtent.setId(array.getJSONObject(i).getString("Id"));
				commtent.setUserid(array.getJSONObject(i).getJSONObject("User")
						.getString("Id"));
				commtent.setUsername(array.getJSONObject(i)
						.getJSONObject("User").getString("UserName"));
				commtents.add(commtent);
			}
			return commtents;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commtents;
	}

	//得到本书评论
	public List<Commtent> getBookInfoCommtent(String bookid) {
		List<Commtent> commtents = new ArrayList<Commtent>();
		try {
			String path = DataApplication.IP + "odata/Book('" + bookid
					+ "')/Reviews?$expand=User&"
					+ "$select=Id,CreateDateTime,Content,User/Id,"
					+ "User/UserName,User/Nickname,User/Avatar";
			// 通过NewHttp执行GET请求
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			// 得到评论数组
			JSONArray array = new JSONObject(result).getJSONArray("value");

			for (int i = 0; i < array.length(); i++) {
				Commtent commtent = new Commtent();
				commtent.setContent(array.getJSONObject(i).getString("Content"));
				commtent.setTime(array.getJSONObject(i).getString(
						"CreateDateTime"));
				commtent.setId(array.getJSONObject(i).getString("Id"));
				commtent.setUserid(array.getJSONObject(i).getJSONObject("User")
						.getString("Id"));
				commtent.setAvatar(array.getJSONObject(i).getJSONObject("User")
						.getString("Avatar"));
				commtent.setUsername(array.getJSONObject(i)
						.getJSONObject("User").getString("UserName"));
				// A nickname that is not blank replaces the user name. A null nickname or one of only
				// spaces keeps UserName. A missing Nickname key throws and drops this entry and all
				// later ones.
				if (!JSONObject.NULL.equals(array.getJSONObject(i).getJSONObject("User").get("Nickname"))
						&& !DataApplication.IsNullOrWhiteSpace(array.getJSONObject(i)
						.getJSONObject("User").getString("Nickname"))) {
					commtent.setUsername(array.getJSONObject(i)
							.getJSONObject("User").getString("Nickname"));
				}
				commtents.add(commtent);
			}
			return commtents;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commtents;
	}

	public List<Commtent> getBookReview(String reviewid) {
		List<Commtent> commtents = new ArrayList<Commtent>();
		try {

			// Asks for a single Review but reads a "value" array, so the reply must contain one
			// for any entries to be returned.
			String path = DataApplication.IP + "odata/Review('" + reviewid
					+ "')?$expand=User&"
					+ "$select=Id,CreateDateTime,Content,User/Id,"
					+ "User/UserName,User/Nickname,User/Avatar";
			// 通过NewHttp执行GET请求
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			// 得到评论数组
			JSONArray array = new JSONObject(result).getJSONArray("value");

			for (int i = 0; i < array.length(); i++) {
				Commtent commtent = new Commtent();
				commtent.setContent(array.getJSONObject(i).getString("Content"));
				commtent.setTime(array.getJSONObject(i).getString(
						"CreateDateTime"));
				commtent.setId(array.getJSONObject(i).getString("Id"));
				commtent.setUserid(array.getJSONObject(i).getJSONObject("User")
						.getString("Id"));
				commtent.setUsername(array.getJSONObject(i)
						.getJSONObject("User").getString("UserName"));
				commtent.setAvatar(array.getJSONObject(i).getJSONObject("User")
						.getString("Avatar"));
				if (!JSONObject.NULL.equals(array.getJSONObject(i).getJSONObject("User").get("Nickname"))
						&& !DataApplication.IsNullOrWhiteSpace(array.getJSONObject(i)
						.getJSONObject("User").getString("Nickname"))) {
					commtent.setUsername(array.getJSONObject(i)
							.getJSONObject("User").getString("Nickname"));
				}
				commtents.add(commtent);
			}
			return commtents;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commtents;
	}

	public BookBean getBookInfoAndCommtent(String bookid) {
		// Created before the request, so callers always get a bean, filled up to the point where
		// parsing stopped.
		BookBean bookBean = new BookBean();
		try {
			// 资源路径：
			// 返回书籍名，图片路径，发表时间，出版者，评分，作者姓名
			String path = DataApplication.IP
					+ "odata/Book('"
					+ bookid
					+ "')?$expand=Reviews/User,Authors&"
					+ "$select=Title,Image,Pubdate,Publisher,Rating,Authors/Name,"
					+ "Reviews/Content,Reviews/CreateDateTime,Reviews/Id,"
					+ "Reviews/User/UserName,Reviews/User/Id,Reviews/User/Nickname";
			// 通过NewHttp执行GET请求
			String result = NewHttp.httpGet(path);
			Log.v("result", result);

			// The whole reply is the book object, because the URL addresses one book by key.
			JSONObject bookJson = new JSONObject(result);
			if (bookJson != null) {
				bookBean.setTitle(bookJson.getString("Title"));
				bookBean.setImages(bookJson.getString("Image"));
				bookBean.setPubdate(bookJson.getString("Pubdate"));
				bookBean.setPublisher(bookJson.getString("Publisher"));
				bookBean.setAverage(bookJson.getString("Rating"));
				bookBean.setAuthor(bookJson.getJSONArray("Authors")
						.getJSONObject(0).getString("Name"));
				// 得到评论数组
				JSONArray reviewsArray = bookJson.getJSONArray("Reviews");
				// Comments are attached only when there is at least one review.
				if (reviewsArray.length() > 0) {
					List<Commtent> tempCommtents = new ArrayList<Commtent>();
					for (int i = 0; i < reviewsArray.length(); i++) {
						Commtent commtent = new Commtent();
						commtent.setContent(reviewsArray.getJSONObject(i)
								.getString("Content"));
						commtent.setTime(reviewsArray.getJSONObject(i)
								.getString("CreateDateTime"));
						commtent.setId(reviewsArray.getJSONObject(i).getString(
								"Id"));
						// Nickname is set first and replaced by UserName when null or blank, which
						// gives the same choice as getBookInfoCommtent in reverse order.
						commtent.setUsername(reviewsArray.getJSONObject(i)
								.getJSONObject("User").getString("Nickname"));
						if (JSONObject.NULL.equals(reviewsArray.getJSONObject(i).getJSONObject("User").get("Nickname"))
								|| DataApplication.IsNullOrWhiteSpace(reviewsArray
								.getJSONObject(i).getJSONObject("User")
								.getString("Nickname"))) {
							commtent.setUsername(reviewsArray.getJSONObject(i)
									.getJSONObject("User")
									.getString("UserName"));
						}
						commtent.setUserid(reviewsArray.getJSONObject(i)
								.getJSONObject("User").getString("Id"));
						tempCommtents.add(commtent);
					}
					bookBean.setCommtents(tempCommtents);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bookBean;
	}

}
