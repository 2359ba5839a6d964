/*
 * Wraps the app's calls to a web backend whose base URL is DataApplication.IP. Each method builds
 * a URL, makes one NewHttp call (GET, POST, POST returning an int, or DELETE), parses the JSON
 * reply with org.json, and copies fields into BookBean or UserBean objects or returns a number. No
 * method throws: exceptions are printed and the method returns its starting value (0, an empty
 * string, a list filled so far, a partly filled bean, or null), so callers cannot tell a failed
 * request from an empty answer. The only shared state is DataApplication's static fields, which
 * supply the base URL, search distance and stored location, and which getServerVersions writes.
 */
package com.Zenvonia.service;

import android.util.Log;

import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.domain.UserBean;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.NewHttp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; each call builds its own URL, reply and result objects.
 */
public class UserService {

	/**
	 * All four values are UTF-8 URL-encoded into the query string and the request has no parameter
	 * list, so nothing is sent as form data; the result is whatever int httpPostInt yields, or 0
	 * if encoding or the request throws.
	 */
	public int registerPost(String phonenumber, String nickName, String password, String confirmPassword) {

		int code = 0;

		try {
			String path = DataApplication.IP + "api/Account/SetPass?phoneNumber=" + URLEncoder.encode(phonenumber, "utf-8") + "&nickName="
					+ URLEncoder.encode(nickName, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")
					+ "&confirmPassword=" + URLEncoder.encode(confirmPassword, "utf-8");
			code = NewHttp.httpPostInt(path, null);
			Log.v("result", code + "");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;

	}

	/**
	 * Posts the caller's parameters to the token endpoint and returns the access_token field.
	 * org.json's getString throws when the key is absent, so a reply without a token ends in the
	 * catch and the method returns the empty string.
	 */
	public String isExistUserPost(List<Parameter> parameters) {

		String access_token = "";

		try {
			String path = DataApplication.IP + "/Token";
			String result = NewHttp.httpPost(path, parameters);
			JSONObject json = new JSONObject(result);
			if (json.getString("access_token") != null) {
				access_token = json.getString("access_token");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return access_token;

	}

	/**
	 * Returns nothing; the fetched name, version number and download URL are left in
	 * DataApplication's static fields, so callers read them after this call returns. Fields are
	 * set in order, so if "url" is missing, apkname and serverVersions are already updated while
	 * versionsUrl keeps its old value.
	 */
	public void getServerVersions() {
		try {

			String path = DataApplication.IP + "Android/versions.txt";

			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			JSONObject json = new JSONObject(result);
			if (json != null) {
				DataApplication.apkname = json.getString("name");
				DataApplication.serverVersions = json.getInt("versionsnumber");
				DataApplication.versionsUrl = json.getString("url");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The count is the length of the reply's "value" array, e.g. three praise entries give 3 and
	 * an empty array gives 0. reviewid is placed between quotes in the path without encoding.
	 */
	public int getSomepraise(String reviewid) {
		int praiseNumber = 0;
		try {
			String path = DataApplication.IP + "odata/Review('" + reviewid + "')/Praises";
			String result = NewHttp.httpGet(path);

			Log.v("result", result);
			JSONObject json = new JSONObject(result);

			JSONArray jsonarray = json.getJSONArray("value");
			if (jsonarray.length() > 0) {

				praiseNumber = jsonarray.length();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return praiseNumber;

	}

	/**
	 * Returns the raw reply body unparsed, or the empty string on failure.
	 */
	public String GetVerificationCode(String phoneNumber) {

		String result = "";
		try {
			String path = DataApplication.IP + "api/Account/GeneratePhoneNumberToken?phoneNumber=" + URLEncoder.encode(phoneNumber, "utf-8");

			result = NewHttp.httpPost(path, null);
			Log.v("result", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Sends the phone number with the code the user entered, both URL-encoded, and returns the int
	 * from httpPostInt.
	 */
	public int SendVerificationCode(String phoneNumber, String code) {

		int status = 0;
		try {
			String path = DataApplication.IP + "api/Account/ChangePhoneNumber?phoneNumber=" + URLEncoder.encode(phoneNumber, "utf-8") + "&code="
					+ URLEncoder.encode(code, "utf-8");

			status = NewHttp.httpPostInt(path, null);
			Log.v("result", status + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;

	}

	/**
	 * The parameter list is passed to httpPostInt as the request's parameters; the URL carries no
	 * query string.
	 */
	public int updateUserInfo(List<Parameter> parameters) {

		int code = 0;

		try {
			String path = DataApplication.IP + "api/Account/UpdateUserInfo";

			code = NewHttp.httpPostInt(path, parameters);

			Log.v("code", code + "" + "==");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;

	}

	/**
	 * Same pattern as updateUserInfo, against the change-password endpoint.
	 */
	public int changePassword(List<Parameter> parameters) {

		int code = 0;

		try {
			String path = DataApplication.IP + "api/Account/ChangePassword";

			code = NewHttp.httpPostInt(path, parameters);

			Log.v("result", code + "" + "==");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;

	}

	/**
	 * Issues a DELETE for the UserBook entity keyed by id and returns httpDelete's int, or 0 if it
	 * throws.
	 */
	public int deleteUserbook(String id) {
		int code = 0;
		try {
			String path = DataApplication.IP + "odata/UserBook('" + id + "')";
			code = NewHttp.httpDelete(path);
			Log.v("result", code + "" + "==");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * pagenow counts from zero: page 2 gives $skip=18 and so asks for items 19 to 27. Id and Image
	 * come from each entry's nested Book object. If one entry lacks them, the exception leaves the
	 * loop and the books already added are returned.
	 */
	public List<BookBean> getUserBooks(int pagenow) {

		List<BookBean> beans = new ArrayList<BookBean>();
		try {

			// nine books per page
			String path = DataApplication.IP
					+ "odata/UserBook?$expand=Book&$select=Book/Image,Book/Id&$top=9&$skip=" + (pagenow * 9);
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jsonarray = jsonobject.getJSONArray("value");
			if (jsonarray != null) {
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject json = jsonarray.getJSONObject(i);
					BookBean book = new BookBean();
					book.setId(json.getJSONObject("Book").getString("Id"));

					book.setImages(json.getJSONObject("Book").getString("Image"));
					beans.add(book);
					Log.v("book", book.getId() + "==" + book.getImages());

				}
				return beans;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return beans;

	}

	/**
	 * Asks for books near the given coordinates within DataApplication.distance and fills the bean
	 * from the first result only.
	 */
	public BookBean shakeBookInfo(double longitude, double latitude) {
		BookBean book = new BookBean();

		try {

			String path = DataApplication.IP + "odata/Book?"
					+"longitude="+longitude+"&latitude="+latitude+"&distance="+DataApplication.distance+"&"+
					"$select=Distance,Title,Image,Publisher,Pubdate,Rating,Id,Authors/Name,Reviews/Content,Reviews/Id,UserBooks/UserId,Reviews/User/Nickname&"
					+ "$expand=Authors,Reviews,UserBooks,Reviews/User";

			String result = NewHttp.httpGet(path);
			Log.v("result", result + "" + "==");
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jsonarray = jsonobject.getJSONArray("value");
			// getJSONObject(0) throws on an empty array, so when no book is found the blank bean
			// is returned.
			JSONObject json = jsonarray.getJSONObject(0);
			if (json != null) {
				book.setTitle(json.getString("Title"));

				book.setPubdate(json.getString("Pubdate"));
				book.setPublisher(json.getString("Publisher"));
				book.setId(json.getString("Id"));
				// The distance is passed through keepTwo and wrapped in a Chinese label and "KM"
				// ready for display.
				book.setDistance("距离您   " + DataApplication.keepTwo(json.getDouble("Distance")) + "KM");
				book.setAverage(json.getString("Rating"));
				book.setImages(json.getString("Image"));

				// Takes the first author, first owner and first review. The setters run in order,
				// so a book with no reviews throws here after title, author and user id are set,
				// and the comment, nickname and review id stay unset.
				book.setAuthor(json.getJSONArray("Authors").getJSONObject(0).getString("Name"));
				book.setUserid(json.getJSONArray("UserBooks").getJSONObject(0).getString("UserId"));
				book.setCommtent(json.getJSONArray("Reviews").getJSONObject(0).getString("Content"));
				book.setNickname(
						json.getJSONArray("Reviews").getJSONObject(0).getJSONObject("User").getString("Nickname"));
				book.setReviewsid(json.getJSONArray("Reviews").getJSONObject(0).getString("Id"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}

	/**
	 * This query addresses one entity, so fields are read from the top-level object rather than
	 * from a "value" array; only the first author is kept.
	 */
	public BookBean getBookInfo(String bookid) {
		BookBean book = new BookBean();

		try {
			String path = DataApplication.IP + "odata/Book('" + bookid
					+ "')?$expand=Authors&$select=Title,Image,Pubdate,Publisher,Rating,Authors/Name";
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			JSONObject json = new JSONObject(result);
			if (json != null) {
				book.setTitle(json.getString("Title"));

				book.setPubdate(json.getString("Pubdate"));
				book.setPublisher(json.getString("Publisher"));

				book.setAverage(json.getString("Rating"));
				book.setImages(json.getString("Image"));
				book.setAuthor(json.getJSONArray("Authors").getJSONObject(0).getString("Name"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}

	/**
	 * Either path leads to a reply read through its "value" array, and only the first user in it
	 * is mapped.
	 */
	public UserBean getUserInfo(String userid) {

		UserBean userBean = new UserBean();
		String path = "";

		// without a user id the server returns the current user
		if (DataApplication.IsNullOrWhiteSpace(userid)) {
			path = "odata/ApplicationUser";

		} else {
			path = "odata/ApplicationUser('" + userid + "')";
		}
		try {
			String result = NewHttp.httpGet(DataApplication.IP + path);
			Log.v("result", result);
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jsonarray = jsonobject.getJSONArray("value");
			JSONObject json = jsonarray.getJSONObject(0);
			if (json != null) {

				userBean.setNickname(json.getString("Nickname"));
				userBean.setAvatar(json.getString("Avatar"));
				userBean.setSignature(json.getString("Signature"));
				userBean.setPhoneNumber(json.getString("PhoneNumber"));
				userBean.setUserid(json.getString("Id"));
				userBean.setUserName(json.getString("UserName"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return userBean;
	}

	/**
	 * Unlike getUserInfo this returns null when no user is found or the request fails. The bean is
	 * created before its fields are read, so a missing field later on returns a partly filled
	 * bean. username is appended without encoding.
	 */
	public UserBean getUserInfoByUserName(String username) {

		UserBean userBean = null;

		try {

			String result = NewHttp.httpGet(DataApplication.IP + "odata/ApplicationUser('')?userName=" + username);
			Log.v("result", result);
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jsonarray = jsonobject.getJSONArray("value");
			JSONObject json = jsonarray.getJSONObject(0);
			if (json != null) {
				userBean = new UserBean();
				userBean.setNickname(json.getString("Nickname"));
				userBean.setAvatar(json.getString("Avatar"));
				userBean.setSignature(json.getString("Signature"));
				userBean.setPhoneNumber(json.getString("PhoneNumber"));
				userBean.setUserid(json.getString("Id"));
				userBean.setUserName(json.getString("UserName"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return userBean;
	}

	/**
	 * Uses the location stored in DataApplication rather than parameters. Each Book result yields
	 * one UserBean built from the user of its first UserBooks entry, with Distance rounded by
	 * keepTwo. A result without UserBooks throws, and the list built so far is returned.
	 */
	public List<UserBean> getUserinfoByBookid(String bookid) {

		List<UserBean> beans = new ArrayList<UserBean>();

		try {

			String path = DataApplication.IP + "odata/Book?"+"$expand=UserBooks,UserBooks/User&"
					+"$select=Distance,UserBooks/User/UserName,UserBooks/User/Id,UserBooks/User/Nickname,"
					+ "UserBooks/User/Avatar,UserBooks/User/Signature&"+"longitude="+DataApplication.Longitude+"&latitude="+DataApplication.Latitude+"&distance="+DataApplication.distance+"&bookId="+ bookid;
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jsonarray = jsonobject.getJSONArray("value");
			Log.v("array", jsonarray.length() + "");
			if (jsonarray != null) {

				for (int i = 0; i < jsonarray.length(); i++) {
					UserBean userBean = new UserBean();
					userBean.setDistance(DataApplication.keepTwo(jsonarray.getJSONObject(i).getDouble("Distance")));
					userBean.setUserName(
							jsonarray.getJSONObject(i).getJSONArray("UserBooks").getJSONObject(0).getJSONObject("User").getString("UserName"));
					userBean.setNickname(
							jsonarray.getJSONObject(i).getJSONArray("UserBooks").getJSONObject(0).getJSONObject("User").getString("Nickname"));
					userBean.setUserid(
							jsonarray.getJSONObject(i).getJSONArray("UserBooks").getJSONObject(0).getJSONObject("User").getString("Id"));
					userBean.setAvatar(
							jsonarray.getJSONObject(i).getJSONArray("UserBooks").getJSONObject(0).getJSONObject("User").getString("Avatar"));
					userBean.setSignature(
							jsonarray.getJSONObject(i).getJSONArray("UserBooks").getJSONObject(0).getJSONObject("User").getString("Signature"));
					beans.add(userBean);

				}
			}

			return beans;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return beans;

	}

	/**
	 * The array starts with three nulls; an entry stays null if the request fails or its key is
	 * missing.
	 */
	public String[] getBaseNumber(String userid) {
		// book count, average rating and praise count
		String[] basenumber = new String[3];

		try {

			String result = NewHttp.httpGet(DataApplication.IP + "odata/UserBook?summary=true&userId=" + userid);
			Log.v("result", result);
			JSONObject json = new JSONObject(result);
			if (json != null) {

				// Index 0 holds "count", 1 holds "avg" and 2 holds "praises", all as strings.
				basenumber[0] = json.getString("count");
				basenumber[1] = json.getString("avg");
				basenumber[2] = json.getString("praises");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return basenumber;

	}

	/**
	 * Pages of nine like getUserBooks, filtered by a quoted userId. Title and rating are added,
	 * and the review text is taken from the first review only when the Reviews array has entries,
	 * so books without reviews are still listed, just without a comment.
	 */
	public List<BookBean> getUserBookByBorrow(int pagenow, String userid) {

		List<BookBean> beans = new ArrayList<BookBean>();
		try {

			String path = DataApplication.IP + "odata/UserBook?userId='" + userid + "'&$top=9&$skip="
					+ 9 * pagenow
					+ "&$expand=Book,Book/Reviews&$select=Book/Image,Book/Id,Book/Title,Book/Rating,Book/Reviews/Content";
			String result = NewHttp.httpGet(path);
			Log.v("result", result);
			JSONObject jsonobject = new JSONObject(result);
			JSONArray array = jsonobject.getJSONArray("value");
			if (array != null) {

				for (int i = 0; i < array.length(); i++) {
					BookBean book = new BookBean();
					book.setId(array.getJSONObject(i).getJSONObject("Book").getString("Id"));

					book.setImages(array.getJSONObject(i).getJSONObject("Book").getString("Image"));
					book.setTitle(array.getJSONObject(i).getJSONObject("Book").getString("Title"));
					book.setAverage(array.getJSONObject(i).getJSONObject("Book").getString("Rating"));
					JSONArray reviewsArray = array.getJSONObject(i).getJSONObject("Book").getJSONArray("Reviews");
					if (reviewsArray.length() > 0) {
						book.setCommtent(reviewsArray.getJSONObject(0).getString("Content"));

					}

					beans.add(book);

				}
				return beans;

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return beans;

	}

	/**
	 * Posts the parameters to the Praise collection and returns httpPostInt's int without logging
	 * it.
	 */
	public int postSomepraise(List<Parameter> parameters) {

		int code = 0;

		try {
			String path = DataApplication.IP + "odata/Praise";

			code = NewHttp.httpPostInt(path, parameters);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;

	}

	/**
	 * Same pattern as postSomepraise, posting to the Review collection.
	 */
	public int postCommtent(List<Parameter> parameters) {

		int code = 0;

		try {
			String path = DataApplication.IP + "odata/Review";

			code = NewHttp.httpPostInt(path, parameters);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;

	}
}
