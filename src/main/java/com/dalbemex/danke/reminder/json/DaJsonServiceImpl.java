/*
 * Implements IDaJsonService as a JSON web client for one fixed host, turning each interface call
 * into a GET or POST under the /DaServer path. Calls go through getMethod or postMethod. Each
 * builds a fresh HttpClient from shared timeout parameters, serializes any request object with the
 * shared Gson, reads the body through executeRequest (gunzipping when the entity says gzip) and
 * parses the reply into the requested class or generic Type. Failures are printed and come back as
 * null, which callers turn into false, null or a Result with an errorCode. downloadFile instead
 * copies a URLConnection stream on a DownProcess thread while the caller polls until it ends.
 */
package com.dalbemex.danke.reminder.json;

import android.util.Base64;

import com.dalbemex.danke.reminder.util.DigestUtils;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForItems;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForLocation;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForPartners;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForStatus;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForSubject;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForTimeAndRing;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.FriendVO;
import com.dalbemex.dankeassistant.server.json.vo.HolidayVO;
import com.dalbemex.dankeassistant.server.json.vo.PageForJsonVO;
import com.dalbemex.dankeassistant.server.json.vo.PageVO;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.SystemScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;
import com.dalbemex.dankeassistant.server.json.vo.UserErrorVO;
import com.dalbemex.dankeassistant.server.json.vo.UserFeedbackVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DaJsonServiceImpl implements IDaJsonService {
	/**
	 * Every HttpClient request goes to this one host and port; the paths built below are relative
	 * to it.
	 */
	private static final HttpHost httpHost = new HttpHost(
			"api.example", 80);
	/**
	 * One Gson instance is shared by every request, both to serialize bodies and to parse replies.
	 */
	private static final Gson gson = new Gson();
	/**
	 * Created on the first createHttpClient call and reused by every later client; null until
	 * then.
	 */
	private HttpParams httpParameters = null;

	/**
	 * Returns a new DefaultHttpClient on each call, so whoever calls it must shut down its
	 * connection manager afterwards, as the finally blocks below do.
	 */
	private HttpClient createHttpClient() {
		if (httpParameters == null) {
			httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
		}

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		return httpClient;
	}

	/**
	 * True only for a non-null reply whose result equals "success" ignoring case, so "SUCCESS"
	 * passes while a missing reply or any other text counts as failure.
	 */
	private boolean checkServerResult(ServerResult sResult) {
		return sResult != null && "success".equalsIgnoreCase(sResult.getResult());
	}

	/**
	 * 执行一个http请求，如果是GZIP压缩的内容会自动解压缩
	 */
	private String executeRequest(HttpClient httpClient, HttpHost host,
			HttpRequest request) {
		String str = null;
		try {
			HttpResponse response = httpClient.execute(httpHost, request);
			HttpEntity entity = response.getEntity();
			// Only a Content-Encoding of exactly "gzip" takes the decompressing path; any other
			// encoding, or none, is read as text by EntityUtils.
			if (entity.getContentEncoding() != null
					&& "gzip".equals(entity.getContentEncoding().getValue())) {
				// 读取二进制数据，并会解压缩返回的数据
				GZIPInputStream gis = new GZIPInputStream(entity.getContent());
				InputStreamReader reader = new InputStreamReader(gis, "utf-8");
				BufferedReader br = new BufferedReader(reader);

				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so the returned text has its lines joined with
				// no separator.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			}
			str = EntityUtils.toString(entity);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	public ClientVO getClientById(Long id) {
		return getMethod(ClientVO.class, "/getClient/%d", id);
	}

	@Override
	public boolean clientIsHasPassword(Long id) {
		// The reply is parsed as a String and compared case-sensitively with "true"; a failed
		// request gives null and therefore false.
		String ret = getMethod(String.class, "/clientIsHasPassword/%d", id);
		return "true".equals(ret);
	}

	@Override
	public Result<Boolean> changePassword(Long userId, String oldPass,
			String newPass) {
		Result<Boolean> ret = new Result<Boolean>();
		Map<String, String> params = new HashMap<String, String>();
		// userId must be non-null, since toString runs before any request is made.
		params.put("userId", userId.toString());
		params.put("oldPass", oldPass);
		params.put("newPass", newPass);
		ServerResult sResult = postMethod(params, ServerResult.class, "/client/changePassword");
		ret.t = checkServerResult(sResult);
		// No answer (postMethod gives null) is a network failure, not a wrong old password.
		ret.errorCode = sResult == null ? 1 : 0;
		return ret;
	}

	@Override
	public Result<ClientVO> bindClient(ClientVO vo) {
		// postResultMethod parses the reply as the request's own runtime class, ClientVO here.
		return (Result<ClientVO>) postResultMethod(vo, "/client/bindClient");
	}

	@Override
	public boolean updateClient(ClientVO vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/updateClient");
		return checkServerResult(sResult);
	}

	@Override
	public boolean updatePhoto(Long selfId, byte[] image) {
		ClientVO vo = new ClientVO();
		vo.setId(selfId.toString());
		// Base64.DEFAULT breaks long output into lines; the image is always labelled png whatever
		// its bytes are.
		String imageBase64 = Base64.encodeToString(image, Base64.DEFAULT);
		vo.setImageBase64(imageBase64);
		vo.setImageExt("png");
		ServerResult sResult = postMethod(vo, ServerResult.class, "/updatePhoto");
		return checkServerResult(sResult);
	}

	@Override
	public boolean requestFriend(Long selfId, Long fid) {
		return commonFriend(selfId, fid, "/friend/requestFriend");
	}

	@Override
	public boolean acceptFriend(Long selfId, Long fid) {
		return commonFriend(selfId, fid, "/friend/acceptFriend");
	}

	@Override
	public boolean rejectFriend(Long selfId, Long fid) {
		return commonFriend(selfId, fid, "/friend/rejectFriend");
	}
	
	@Override
	public boolean deleteFriend(Long selfId, Long fid) {
		return commonFriend(selfId, fid, "/friend/deleteFriend");
	}

	@Override
	public List<FriendVO> getMyFriends(Long selfId) {
		// The anonymous TypeToken subclass captures List<FriendVO> so Gson builds FriendVO
		// elements; the id is formatted here because only the Class overload takes a key.
		return (List<FriendVO>) getMethod(new TypeToken<List<FriendVO>>() {
		}.getType(), String.format("/friend/getMyFriends/%d", selfId.longValue()));
	}

	@Override
	public ScheduleVO addSchedule(ScheduleVO vo) {
		return postMethod(vo, ScheduleVO.class, "/schedule/addSchedule");
	}
	
	@Override
	public ScheduleVO updateSchedule(ScheduleVO vo) {
		return postMethod(vo, ScheduleVO.class, "/schedule/updateSchedule");
	}

	@Override
	public List<ScheduleVO> getMySchedule(Long selfId) {
		return (List<ScheduleVO>) getMethod(new TypeToken<List<ScheduleVO>>() {
		}.getType(), String.format("/schedule/schedule/getMySchedule/%d", selfId.longValue()));
	}

	@Override
	public ScheduleVO getSchedule(Long scheduleId) {
		return getMethod(ScheduleVO.class, "/schedule/schedule/getSchedule/%d", scheduleId);
	}
	
	@Override
	public SchedulePartnerVO updatePartner(SchedulePartnerVO partner) {
		return postMethod(partner, SchedulePartnerVO.class, "/schedule/partner/updatePartner");
	}

	/**
	 * vo must be non-null because its class picks the reply type. errorCode becomes 0 and t is
	 * filled only when a reply parsed; otherwise nret keeps the values Result starts with.
	 */
	private Result<?> postResultMethod(Object vo, String uri) {
		Result<Object> nret = new Result<Object>();
		Object obj = postMethod(vo, vo.getClass(), uri);
		if (obj != null) {
			nret.errorCode = 0;
			nret.t = obj;
		}
		return nret;
	}

	/**
	 * The four friend operations differ only by uri; both ids travel as strings in a FriendVO
	 * body.
	 */
	private boolean commonFriend(Long selfId, Long fid, String uri) {
		FriendVO vo = new FriendVO();
		vo.setSelfId(selfId.toString());
		vo.setFriendId(fid.toString());
		ServerResult sResult = postMethod(vo, ServerResult.class, uri);
		return checkServerResult(sResult);
	}

	/**
	 * Formats key as a long into the pattern, e.g. "/getClient/%d" with 42 gives "/getClient/42";
	 * a null key throws before any request is sent.
	 */
	private <T> T getMethod(Class<T> clazz, String uriPattern, Long key) {
		return getMethod(clazz, String.format(uriPattern, key.longValue()));
	}

	private <T> T getMethod(Class<T> clazz, String uri) {
		return getMethod((Type) clazz, uri);
	}

	/**
	 * An empty or null body, or a null type, yields null rather than a parsed object.
	 */
	private <T> T getMethod(Type type, String uri) {
		HttpClient httpClient = createHttpClient();
		HttpGet get = new HttpGet("/DaServer" + uri);
		try {
			String retSrc = executeRequest(httpClient, httpHost, get);
			T vo = null;
			if (StringUtil.isNotNullOrEmpty(retSrc)) {
				if (type != null) {
					vo = gson.fromJson(retSrc, type);
				}
			}
			return vo;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// 释放链接
			get.abort();
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	public PageVO<ClientVO> searchClient(String key, int pageNum) {
		// The server sends page counters as strings; each is parsed only when non-empty, e.g.
		// pageCount "3" becomes 3, and a missing one leaves that PageVO field unset.
		Map<String, String> param = new HashMap<String, String>();
		param.put("name", key);
		param.put("pageNum", String.valueOf(pageNum));
		PageForJsonVO<ClientVO> pfj = postMethod(param,new TypeToken<PageForJsonVO<ClientVO>>(){}.getType(),
				"/searchClient/page");
		// pv stays null when the request failed, which callers can tell apart from an empty page.
		PageVO<ClientVO> pv = null;
		if(pfj != null){
			pv = new PageVO<ClientVO>();
			if(StringUtil.isNotNullOrEmpty(pfj.getPageCount()))
				pv.setPageCount(Integer.valueOf(pfj.getPageCount()));
			if(StringUtil.isNotNullOrEmpty(pfj.getPageNum()))
				pv.setPageNum(Integer.valueOf(pfj.getPageNum()));
			if(StringUtil.isNotNullOrEmpty(pfj.getResultCount()))
				pv.setResultCount(Integer.valueOf(pfj.getResultCount()));
			pv.setDatas(pfj.getDatas());
		}
		return pv;
	}

	@Override
	public List<ClientVO> getClientsByPhones(List<String> phones) {
		// The phone list itself is the JSON body, sent as a plain array of strings.
		return postMethod(phones,
				new TypeToken<List<ClientVO>>() {
				}.getType(), "/getClientByPhoneNumber");
	}

	@Override
	public boolean deleteSchedule(Long scheduleId) {
		// No body is sent; the schedule id travels only in the path.
		ServerResult sResult = postMethod(null, ServerResult.class, String.format("/schedule/deleteSchedule/%d", scheduleId.longValue()));
		return checkServerResult(sResult);
	}

	@Override
	public boolean downloadFile(String uri, File outFile) {
		return downloadFile(uri,outFile,null);
	}

	@Override
	public boolean downloadFile(String uri, File outFile,
			DownladCallback callback) {
		try {
			// Downloads bypass HttpClient and the gzip handling, opening a plain URLConnection to
			// the same host under /DaServer.
			URL url = new URL("http", "api.example",
					80, "/DaServer" + uri);
			URLConnection connection = url.openConnection();
			// Only a read timeout of 5 seconds is set; the connect step keeps the URLConnection
			// default.
			connection.setReadTimeout(5000);

			// getContentLength is -1 when the server sends no length; DownProcess uses it for
			// progress and for the completeness check.
			int length = connection.getContentLength();
			InputStream is = connection.getInputStream();
			DownProcess process = new DownProcess(callback, is, outFile, length);
			process.start();
			// The calling thread wakes every 500 ms until DownProcess sets isEnd, so this call
			// blocks for the whole download.
			while (!process.isEnd) {
				Thread.sleep(500);
			}
			// Success is judged only by the file existing, because DownProcess deletes it on
			// cancel, short read or IO error.
			File f = new File(outFile.getAbsolutePath());
			return f.exists();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public UserMessageVO addUserMessage(UserMessageVO vo) {
		return postMethod(vo, UserMessageVO.class, "/userMessage/add");
	}
	@Override
	public UserMessageVO getUserMessage(Long id) {
		return getMethod(UserMessageVO.class, "/userMessage/get/%d", id);
	}

	@Override
	public boolean delUserMessage(Long id) {
		ServerResult sResult = postMethod(null, ServerResult.class, String.format("/userMessage/delete/%d", id.intValue()));
		return checkServerResult(sResult);
	}

	/**
	 * Copies the stream into outFile in 4 KB chunks and reports percent progress; isEnd is its
	 * only signal back to downloadFile.
	 */
	private class DownProcess extends Thread {
		private InputStream is;
		private int length;
		private File outFile;
		private DownladCallback callback;
		/**
		 * volatile so the polling thread in downloadFile sees the write made in run's finally
		 * block.
		 */
		public volatile boolean isEnd = false;

		public DownProcess(DownladCallback callback, InputStream is,
				File outFile, int length) {
			this.callback = callback;
			this.is = is;
			this.length = length;
			this.outFile = outFile;
		}

		// 耗时的下载工作
		@Override
		public void run() {
			int count = 0;
			byte[] buffer = new byte[1024 * 4];
			OutputStream os = null;
			boolean cancelled = false;
			try {
				os = new FileOutputStream(outFile);
				int allCount = 0;
				// read returns -1 at end of stream; the loop also stops on a zero return.
				while ((count = is.read(buffer)) > 0) {
					os.write(buffer, 0, count);
					allCount += count;
					if (callback != null) {
						// Percent is integer math on bytes written so far, e.g. 4096 of 10000
						// bytes gives 40; returning false from onProcess cancels the copy.
						boolean result = callback
								.onProcess((allCount * 100) / length);
						if (!result) {
							cancelled = true;
							break;
						}
					}
				}
				os.flush();
				os.close();
				
				// The partial file is removed when cancelled or when a known length differs from
				// the bytes written, e.g. 8192 of 10000; with length -1 only cancelling removes
				// it.
				if(cancelled || (length >= 0 && allCount != length)){
					outFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				outFile.delete();
			} finally {
				// os may already be closed above; closing a FileOutputStream again has no effect.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set last, after both streams are closed and even after an IOException, so
				// downloadFile stops waiting on a failed copy too.
				isEnd = true;
			}
		}
	}

	@Override
	public void addUserFeedback(UserFeedbackVO vo) {
		// A null type makes postMethod skip parsing, so the reply is discarded and failures stay
		// silent.
		postMethod(vo, null, "/addUserFeedback");
	}
	@Override
	public void addUserError(UserErrorVO vo) {
		postMethod(vo, null, "/userError/add");
	}

	@Override
	public Result<Boolean> clientIsExists(String deviceId) {
		Result<Boolean> ret = new Result<Boolean>();
		try {
			ClientVO vo = new ClientVO();
			vo.setDeviceId(deviceId);
			// postMethod reports failure by returning null, so a call that fails or gets no
			// parsable reply leaves t null.
			ret.t = postMethod(vo, Boolean.class, "/client/isExists");
		} catch (Exception e) {
			ret.errorCode = 1;
		}
		return ret;
	}

	@Override
	public Result<ClientVO> createNewClient(String deviceId) {
		Result<ClientVO> ret = new Result<ClientVO>();
		try {
			ClientVO vo = new ClientVO();
			vo.setDeviceId(deviceId);
			ret.t = postMethod(vo, ClientVO.class, "/client/createNew");
		} catch (Exception e) {
			ret.errorCode = 1;
		}
		return ret;
	}

	@Override
	public Result<ClientVO> getOldClient(String deviceId) {
		Result<ClientVO> ret = new Result<ClientVO>();
		try {
			ClientVO vo = new ClientVO();
			vo.setDeviceId(deviceId);
			ret.t = postMethod(vo, ClientVO.class, "/client/getOld");
		} catch (Exception e) {
			ret.errorCode = 1;
		}
		return ret;
	}

	@Override
	public SchedulePartnerVO getPartnerByScheduleIdAndParnterId(
			Long scheduleId, Long partnerId) {
		// Without both ids no request is made and null is returned.
		if(scheduleId != null && partnerId != null){
			SchedulePartnerVO vo = new SchedulePartnerVO();
			vo.setScheduleId(scheduleId.toString());
			vo.setPartnerId(partnerId.toString());
			return postMethod(vo, SchedulePartnerVO.class, "/schedule/partner/getPartnerByScheduleIdAndParnterId");
		}
		return null;
	}

	/**
	 * post方式调用服务接口方法
	 * 
	 * @param <T>
	 *            调用后返回结果的对象型
	 * @param paramIn
	 *            提交的参数对象
	 * @param type
	 *            转换的类型
	 * @param uri
	 *            请求的uri
	 * @return 返回的json串对照的对象
	 */
	private <T> T postMethod(Object paramIn, Type type, String uri) {
		// Returns null when the request fails, the body is empty or type is null.
		T vo = null;
		HttpClient httpClient = createHttpClient();
		HttpPost post = new HttpPost("/DaServer" + uri);
		try {
			// A null paramIn sends a POST with no body, as the delete calls do.
			if(paramIn != null) {
				// The body is gson's JSON of paramIn, encoded as UTF-8 and marked
				// application/json.
				StringEntity se = new StringEntity(gson.toJson(paramIn), "utf-8");
				se.setContentType("application/json");
				post.setEntity(se);
			}
			String retSrc = executeRequest(httpClient, httpHost, post);
			if (StringUtil.isNotNullOrEmpty(retSrc)) {
				if (type != null) {
					vo = gson.fromJson(retSrc, type);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// 释放链接
			post.abort();
			httpClient.getConnectionManager().shutdown();
		}
		return vo;
	}

	private <T> T postMethod(Object paramIn, Class<T> resultClass, String uri) {
		return postMethod(paramIn, (Type) resultClass, uri);
	}

	@Override
	public HolidayVO getHolidayByCode(Long holidayCode) {
		return getMethod(HolidayVO.class, "/holiday/getByCode/%d", holidayCode);
	}

	@Override
	public SystemScheduleVO getSystemScheduleById(Long id) {
		return getMethod(SystemScheduleVO.class, "/systemSchedule/get/%d", id);
	}

	@Override
	public UserConfigVO getUserConfigByClientId(Long clientId) {
		return getMethod(UserConfigVO.class, "/client/getUserConfig/%d", clientId);
	}

	@Override
	public UserConfigVO saveUserConfig(UserConfigVO vo) {
		return postMethod(vo, UserConfigVO.class, "/client/saveUserConfig");
	}

	@Override
	public boolean updateScheduleImage(ScheduleVOForImage vo, File file) {
		// With a file, the raw bytes are uploaded first and the reply is taken as the stored
		// image's MD5, then the metadata is posted; without one only the metadata is posted.
		if(file != null) {
			HttpClient httpClient = createHttpClient();
			HttpPost post = new HttpPost("/DaServer/schedule/attachment/addAttachmentFile");
			try {
				FileEntity fe = new FileEntity(file, "application/octet-stream");
				post.setEntity(fe);
				String retSrc = executeRequest(httpClient, httpHost, post);
				// The whole reply body becomes stampImageMd5, and stampUri is cleared before the
				// metadata post.
				vo.setStampImageMd5(retSrc);
				vo.setStampUri(null);
				ScheduleVOForImage svo = postMethod(vo, ScheduleVOForImage.class, "/schedule/image/update");
				String localMd5 = DigestUtils.md5Hex(file);
				// Succeeds when the MD5 the server sends back matches the local hash or no local
				// hash could be computed; a null svo throws here and the catch leads to false.
				return localMd5 == null || localMd5.equals(svo.getStampImageMd5());
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// 释放链接
				post.abort();
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			ScheduleVOForImage svo = postMethod(vo, ScheduleVOForImage.class, "/schedule/image/update");
			// Without a file, any parsed reply counts as success.
			return svo != null;
		}
		return false;
	}

	@Override
	public ScheduleVOForImage getScheduleImage(Long scheduleId) {
		return getMethod(ScheduleVOForImage.class, "/schedule/image/get/%d", scheduleId);
	}

	@Override
	public boolean updateScheduleItems(ScheduleVOForItems vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/schedule/items/update");
		return checkServerResult(sResult);
	}

	@Override
	public ScheduleVOForItems getScheduleItems(Long scheduleId) {
		return getMethod(ScheduleVOForItems.class, "/schedule/items/get/%d", scheduleId);
	}

	@Override
	public boolean updateScheduleLocation(ScheduleVOForLocation vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/schedule/location/update");
		return checkServerResult(sResult);
	}

	@Override
	public ScheduleVOForLocation getScheduleLocation(Long scheduleId) {
		return getMethod(ScheduleVOForLocation.class, "/schedule/location/get/%d", scheduleId);
	}

	@Override
	public boolean updateSchedulePartners(ScheduleVOForPartners vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/schedule/partners/update");
		return checkServerResult(sResult);
	}

	@Override
	public ScheduleVOForPartners getSchedulePartners(Long scheduleId) {
		return getMethod(ScheduleVOForPartners.class, "/schedule/partners/get/%d", scheduleId);
	}

	@Override
	public boolean updateScheduleStatus(ScheduleVOForStatus vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/schedule/status/update");
		return checkServerResult(sResult);
	}

	@Override
	public ScheduleVOForStatus getScheduleStatus(Long scheduleId) {
		return getMethod(ScheduleVOForStatus.class, "/schedule/status/get/%d", scheduleId);
	}

	@Override
	public boolean updateScheduleSubject(ScheduleVOForSubject vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/schedule/subject/update");
		return checkServerResult(sResult);
	}

	@Override
	public ScheduleVOForSubject getScheduleSubject(Long scheduleId) {
		return getMethod(ScheduleVOForSubject.class, "/schedule/subject/get/%d", scheduleId);
	}

	@Override
	public boolean updateScheduleTimeAndRing(ScheduleVOForTimeAndRing vo) {
		ServerResult sResult = postMethod(vo, ServerResult.class, "/schedule/timeAndRing/update");
		return checkServerResult(sResult);
	}

	@Override
	public ScheduleVOForTimeAndRing getScheduleTimeAndRing(Long scheduleId) {
		return getMethod(ScheduleVOForTimeAndRing.class, "/schedule/timeAndRing/get/%d", scheduleId);
	}
	
	/**
	 * Reply shape for update-style calls; Gson fills result from the JSON field of that name, and
	 * checkServerResult tests it.
	 */
	public class ServerResult {
		private String result;

		public String getResult() {
			return result;
		}
		
	}
}
