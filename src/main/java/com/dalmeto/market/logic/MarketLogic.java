/*
 * Sends the market screens' HTTP POST requests through HttpRequestUtil and hands the parsed
 * results back through callbacks. Each public method builds a RequestWrapper from the same parts:
 * a ServerUrl address, a connection wrapper that sets fixed headers plus a fresh timestamp, a
 * param wrapper that writes a UTF-8 JSON body, and a parser that reads the response with its own
 * MarketParserXmlUtil. Results reach the caller only from inside the parser, through DataCallback
 * or MagicCallback. Failures reach the caller through the FailureListener attached to an otherwise
 * empty AbstractCallback. One shared instance comes from getInstance, which also stores the latest
 * Context for geTeleCode.
 */
package com.dalmeto.market.logic;

import android.content.Context;

import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.util.MarketParserXmlUtil;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketLogic {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static MarketLogic mMlc;

	/**
	 * Replaced on every getInstance call, even when the instance already exists, so it always
	 * holds the most recent caller's Context.
	 */
	private static Context mContext;

	/**
	 * Returns one shared instance but rebinds mContext each time, so later calls to geTeleCode use
	 * whichever Context was passed last.
	 */
	public static MarketLogic getInstance(Context context) {
		mContext = context;

		if (mMlc == null) {
			mMlc = new MarketLogic();
		}

		return mMlc;
	}

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(MarketLogic.class);

	/**
	 * Shared by all request methods; the pattern gives fourteen digits, year down to seconds, with
	 * no separators.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Posts categoryid, pageNo and a page size of 8 to the category list URL. On success it calls
	 * dc.getBmlistData with the parsed list, categoryid as the tag and the server's total count.
	 * On failure it calls dc.getFailureInfo with the same tag.
	 */
	public void getMCategoryListdata(Context context, final String pageNo, final DataCallback dc, final String categoryid) {

		RequestWrapper<List<MarketBean>> request = new RequestWrapper<List<MarketBean>>();
		// A new instance per request, so the mListCount read inside the parser comes only from
		// this response's parse.
		MarketParserXmlUtil parserUtil = new MarketParserXmlUtil();
		request.mUrl = ServerUrl.MARKET_CAT_LIST;
		LOGGER.i("请求url ： " + request.mUrl);
		request.mClazz = HttpHelper.class;
		request.mMethod = "POST";

		// Always returns null; the data leaves only through dc. A null or empty response ends the
		// call with no callback of either kind, and so does a parse exception, which is printed
		// and swallowed.
		request.mParser = new Parser<List<MarketBean>>() {
			public List<MarketBean> parse(String result) {
				InputStream in = null;
				try {
					if (result != null) {
						if (!"".equals(result)) {
							LOGGER.i("请求返回 ： " + result);
							in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							List<ListInfoBean> mMBlist = null;

							mMBlist = parserUtil.parserCatListInfo(in);
							if (mMBlist != null) {
								
								LOGGER.d("mMBlist返回条数 ： "+mMBlist.size());
								
								// dc is called only when both the list and the total count are
								// non-null; a list without a count gives no callback.
								if (parserUtil.mListCount != null) {
									LOGGER.d("返回总条数 ： "+parserUtil.mListCount);
									
									// The trim allows whitespace around the count; for example "
									// 24\n" becomes 24. A non-numeric count makes parseInt throw,
									// which the generic catch only prints.
									dc.getBmlistData(mMBlist, categoryid, Integer.parseInt((parserUtil.mListCount).trim()));
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is created only after the empty checks pass, so it may still be
					// null here.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				return null;
			}
		};
		// Every request sets these same fixed header values; only the timestamp differs between
		// calls.
		request.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection httpURLConnection) {
				httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
				httpURLConnection.setRequestProperty("usertype", "3");
				httpURLConnection.setRequestProperty("deviceid", "Huawei_ODP");
				// The timestamp is taken when the connection is wrapped, not when the request
				// object is built.
				httpURLConnection.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));

				httpURLConnection.setRequestProperty("operatorid", "8601");

				httpURLConnection.setRequestProperty("langue", "zh_CN");
				httpURLConnection.setRequestProperty("userid", "guest_domestic");
				httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			}
		};
		// For example, pageNo "1" and categoryid "12" give a JSON object with categoryid "12",
		// pageNo "1" and pageSize 8. Both strings come from the String parameters, and pageSize is
		// a number here.
		request.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream output) {
				JSONObject data = new JSONObject();
				try {
					LOGGER.i("请求标记categoryid ： " + categoryid);
					data.put("categoryid", categoryid);
					data.put("pageNo", pageNo);
					data.put("pageSize", 8);
					
					byte[] b = data.toString().getBytes("UTF-8");
					output.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		// Success is handled inside the parser, so execute does nothing; the object carries the
		// failure listener.
		AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>() {

			@Override
			public void execute(List<MarketBean> t) {

			}
		};

		callback.mListener = new AbstractCallback.FailureListener() {
			public boolean executeFailure(Failure failure) {
				LOGGER.w("请求错误返回 码： " + failure.mFailureCode);
				
				// The categoryid tag lets the caller tell which category's page failed.
				dc.getFailureInfo(categoryid, failure.mFailureCode);
				return true;
			}
		};

		request.mCallback = callback;
		HttpRequestUtil.getInstance().sendRequest(request);
	}

	/**
	 * Posts a list query with fixed contentType and category values, the caller's sortField and
	 * pageNo, and pageSize as the string "8". Results and failures are tagged with subContent
	 * rather than a category id.
	 */
	public void getMListdata(Context context, final String pageNo,
			final DataCallback dc, final String subContent, final String sortField) {

		RequestWrapper<List<MarketBean>> request = new RequestWrapper<List<MarketBean>>();
		MarketParserXmlUtil parserUtil = new MarketParserXmlUtil();
		request.mUrl = ServerUrl.MARKET_LIST;
		LOGGER.i("请求url ： " + request.mUrl);
		request.mClazz = HttpHelper.class;
		request.mMethod = "POST";

		request.mParser = new Parser<List<MarketBean>>() {
			public List<MarketBean> parse(String result) {
				InputStream in = null;
				try {
					if (result != null) {
						if (!"".equals(result)) {
							LOGGER.i("请求返回 ： " + result);
							in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							List<ListInfoBean> mMBlist = null;

							mMBlist = parserUtil.parserListInfo(in);
							if (mMBlist != null) {
								
								LOGGER.d("list返回条数 ： "+mMBlist.size());
								
								if (parserUtil.mListCount != null) {
									LOGGER.d("返回总条数 ： "+parserUtil.mListCount);
									
									// The count is parsed without trim here, so any whitespace
									// around it makes parseInt throw. The generic catch prints the
									// exception and dc gets no call.
									dc.getBmlistData(mMBlist, subContent, Integer.parseInt((parserUtil.mListCount)));
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				return null;
			}
		};
		request.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection httpURLConnection) {
				httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
				httpURLConnection.setRequestProperty("usertype", "3");
				httpURLConnection.setRequestProperty("deviceid", "Huawei_ODP");
				httpURLConnection.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));

				httpURLConnection.setRequestProperty("operatorid", "8601");

				httpURLConnection.setRequestProperty("langue", "zh_CN");
				httpURLConnection.setRequestProperty("userid", "guest_domestic");
				httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			}
		};
		request.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream output) {
				JSONObject data = new JSONObject();
				try {
					LOGGER.i("请求标记subContent ： " + subContent);
					data.put("contentType", "102");
					data.put("sortField", sortField);
					data.put("pageSize","8");
					data.put("pageNo", pageNo);
					data.put("category","620");
					
					// subcategory is sent only when sortField is not "createDateMDSP". A null
					// sortField is not equal to it, so subcategory is added; under org.json,
					// putting a null value removes that key from the body.
					if (!("createDateMDSP".equals(sortField))) {
						data.put("subcategory", subContent);	
					}
					
					byte[] b = data.toString().getBytes("UTF-8");
					output.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>() {

			@Override
			public void execute(List<MarketBean> t) {

			}
		};

		callback.mListener = new AbstractCallback.FailureListener() {
			public boolean executeFailure(Failure failure) {
				LOGGER.w("请求错误返回 码： " + failure.mFailureCode);
				// failure code 8 is not passed on to the callback
				if (8 != failure.mFailureCode) {
					// With code 8, the failure is only logged, and the caller receives neither
					// data nor a failure call.
					dc.getFailureInfo(subContent, failure.mFailureCode);
				}
				
				return true;
			}
		};

		request.mCallback = callback;
		HttpRequestUtil.getInstance().sendRequest(request);
	}

	/**
	 * Posts only contentCode to the detail URL. A non-null parsed DetailInfoBean goes to
	 * dc.getDateilData, and failures are reported with an empty tag.
	 */
	public void getMDetaildata(Context context, final DataCallback dc, final String contentCode) {
		RequestWrapper<DetailInfoBean> request = new RequestWrapper<DetailInfoBean>();
		MarketParserXmlUtil parserUtil = new MarketParserXmlUtil();
		request.mUrl = ServerUrl.MARKET_DETAIL;
		LOGGER.i("请求url ： " + request.mUrl);
		request.mClazz = HttpHelper.class;
		request.mMethod = "POST";

		request.mParser = new Parser<DetailInfoBean>() {
			public DetailInfoBean parse(String result) {
				InputStream in = null;
				try {
					if (result != null) {
						if (!"".equals(result)) {
							LOGGER.i("请求返回 ： " + result);
							in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							// Unlike the list parsers, there is no count check here; any non-null
							// result is delivered.
							DetailInfoBean db = parserUtil.parserDetailInfo(in);
							if (db != null) {
								dc.getDateilData(db);
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		request.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection httpURLConnection) {
				httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
				httpURLConnection.setRequestProperty("usertype", "3");
				httpURLConnection.setRequestProperty("deviceid", "Huawei_ODP");
				httpURLConnection.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));

				httpURLConnection.setRequestProperty("operatorid", "8601");

				httpURLConnection.setRequestProperty("langue", "zh_CN");
				httpURLConnection.setRequestProperty("userid", "guest_domestic");
				httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			}
		};
		request.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream output) {
				JSONObject data = new JSONObject();
				try {
					LOGGER.w("请求标记 contentCode： " + contentCode);
					data.put("contentCode", contentCode);
					byte[] b = data.toString().getBytes("UTF-8");
					output.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		AbstractCallback<DetailInfoBean> callback = new AbstractCallback<DetailInfoBean>() {

			@Override
			public void execute(DetailInfoBean din) {

			}
		};

		callback.mListener = new AbstractCallback.FailureListener() {
			public boolean executeFailure(Failure failure) {
				LOGGER.e("请求错误返回 码： " + failure.mFailureCode);
				// A detail request has no list tag, so callers receive "" as the identifier for a
				// detail failure.
				dc.getFailureInfo("", failure.mFailureCode);
				return true;
			}
		};

		request.mCallback = callback;
		HttpRequestUtil.getInstance().sendRequest(request);

	}

	/**
	 * The request body is fixed: page 1, size 99. categoryid is never sent; it is only logged and
	 * used as the tag for the success and failure callbacks.
	 */
	public void getMTypeListdata(final DataCallback dc, final String categoryid) {

		RequestWrapper<List<MarketBean>> request = new RequestWrapper<List<MarketBean>>();
		MarketParserXmlUtil parserUtil = new MarketParserXmlUtil();
		request.mUrl = ServerUrl.MARKET_TYPELIST;
		LOGGER.i("请求url ： " + request.mUrl);
		request.mClazz = HttpHelper.class;
		request.mMethod = "POST";

		request.mParser = new Parser<List<MarketBean>>() {
			public List<MarketBean> parse(String result) {
				InputStream in = null;
				try {
					if (result != null) {
						// A response of only whitespace counts as empty here, so no parse is
						// attempted; the first two list parsers accept it and try to parse it.
						if (result.trim().length() > 0) {
							LOGGER.i("请求返回 ： " + result);
							in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							List<ListInfoBean> mMBlist = null;

							mMBlist = parserUtil.parserTypeListInfo(in);
							if (mMBlist != null) {
								
								LOGGER.d("list返回条数 ： "+mMBlist.size());
								
								if (parserUtil.mListCount != null) {
									LOGGER.d("返回总条数 ： "+parserUtil.mListCount);
									
									// The count is trimmed before parsing, as in the category
									// list.
									dc.getBmlistData(mMBlist, categoryid, Integer.parseInt((parserUtil.mListCount).trim()));
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				return null;
			}
		};
		request.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection httpURLConnection) {
				httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
				httpURLConnection.setRequestProperty("usertype", "3");
				httpURLConnection.setRequestProperty("deviceid", "Huawei_ODP");
				httpURLConnection.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));

				httpURLConnection.setRequestProperty("operatorid", "8601");

				httpURLConnection.setRequestProperty("langue", "zh_CN");
				httpURLConnection.setRequestProperty("userid", "guest_domestic");
				httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			}
		};
		request.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream output) {
				// serviceId:1
				// superCategory:620
				// pageSize:99
				// pageNo:1

				JSONObject data = new JSONObject();
				try {
					LOGGER.i("请求标记 categoryid： " + categoryid);
					data.put("serviceId", "1");
					data.put("superCategory", "620");
					data.put("pageSize", "99");
					data.put("pageNo", "1");
					byte[] b = data.toString().getBytes("UTF-8");
					output.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>() {

			@Override
			public void execute(List<MarketBean> t) {

			}
		};

		callback.mListener = new AbstractCallback.FailureListener() {
			public boolean executeFailure(Failure failure) {
				LOGGER.w("请求错误返回 码： " + failure.mFailureCode);
				dc.getFailureInfo(categoryid, failure.mFailureCode);
				return true;
			}
		};

		request.mCallback = callback;
		HttpRequestUtil.getInstance().sendRequest(request);
	}

	//获取魔术首推数据
	public void getMagicListdata(final MagicCallback mc){
		
		RequestWrapper<List<MarketBean>> request = new RequestWrapper<List<MarketBean>>();
		MarketParserXmlUtil parserUtil = new MarketParserXmlUtil();

		request.mUrl = ServerUrl.MARKET_LIST;
		LOGGER.i("请求url ： " + request.mUrl);
		request.mClazz = HttpHelper.class;
		request.mMethod = "POST";

		request.mParser = new Parser<List<MarketBean>>() {
			public List<MarketBean> parse(String result) {
				InputStream in = null;
				try {
					if (result != null) {
						if (result.trim().length() > 0) {
							LOGGER.i("请求返回 ： " + result);
							in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							List<ListInfoBean> mMBlist = null;

							mMBlist = parserUtil.parserListInfo(in);
							if (mMBlist != null) {
								
								LOGGER.d("list返回条数 ： "+mMBlist.size());
								
								// The total count is required here even though it is never passed
								// to mc; a response without it delivers nothing.
								if (parserUtil.mListCount != null) {
									LOGGER.d("返回总条数 ： "+parserUtil.mListCount);
									
									mc.getMagicData(mMBlist);
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				return null;
			}
		};
		request.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection httpURLConnection) {
				// This header set differs from the other methods because Accept-Encoding is not
				// requested.
				httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
				httpURLConnection.setRequestProperty("usertype", "3");
				httpURLConnection.setRequestProperty("deviceid", "Huawei_ODP");
				httpURLConnection.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));

				httpURLConnection.setRequestProperty("operatorid", "8601");

				httpURLConnection.setRequestProperty("langue", "zh_CN");
				httpURLConnection.setRequestProperty("userid", "guest_domestic");
			}
		};
		request.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream output) {
				JSONObject data = new JSONObject();
				try {
					
					data.put("contentType", "102");
					data.put("pageSize", "99");
					// pageNo goes out as the number 1, while pageSize and the other values go out
					// as strings.
					data.put("pageNo", 1);
					data.put("category", "640");
					data.put("subcategory", "64101");
					data.put("sortField", "createDateMDSP");
					
					byte[] b = data.toString().getBytes("UTF-8");
					output.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>() {

			@Override
			public void execute(List<MarketBean> t) {

			}
		};

		callback.mListener = new AbstractCallback.FailureListener() {
			public boolean executeFailure(Failure failure) {
				LOGGER.w("请求错误返回 码： " + failure.mFailureCode);
				// MagicCallback gets only the code, with no tag, because this request has no list
				// key.
				mc.getFailureInfo(failure.mFailureCode);
				return true;
			}
		};

		request.mCallback = callback;
		HttpRequestUtil.getInstance().sendRequest(request);
		
	}
	
	/**
	 * Delegates to getMDetaildata, using the Context stored by the most recent getInstance call
	 * instead of taking one from the caller.
	 */
	public void geTeleCode(String contentCode, DataCallback dc){
		getMDetaildata(mContext, dc, contentCode);
	}
}
