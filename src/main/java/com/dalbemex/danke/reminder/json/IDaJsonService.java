/*
 * Declares the calls the client makes to the reminder server: accounts, user config, friends,
 * holidays, schedules and their separate facets, user messages, feedback, error reports and file
 * downloads. Several phone-keyed account calls return Result, which pairs the value with an
 * integer errorCode, while most other calls return a boolean or a value object. A schedule can be
 * read and written whole as a ScheduleVO or one facet at a time through the ScheduleVOFor types.
 * Each facet is fetched by schedule id and sent back through the update method that takes the same
 * type.
 */
package com.dalbemex.danke.reminder.json;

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
import com.dalbemex.dankeassistant.server.json.vo.PageVO;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.SystemScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;
import com.dalbemex.dankeassistant.server.json.vo.UserErrorVO;
import com.dalbemex.dankeassistant.server.json.vo.UserFeedbackVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;

import java.io.File;
import java.util.List;

public interface IDaJsonService {
	public boolean clientIsHasPassword(Long clientId);
	public ClientVO getClientById(Long clientId);
	public boolean updateClient(ClientVO vo);
	public boolean updatePhoto(Long id, byte[] photo);
	
	/**
	 * These account operations wrap their answer in Result, so a caller reads errorCode next to
	 * the returned value rather than getting only the value.
	 */
	public Result<ClientVO> createNewClient(String phone);
	public Result<Boolean> clientIsExists(String phone);
	public Result<ClientVO> getOldClient(String phone);
	public Result<Boolean> changePassword(Long id, String oldPassword, String newPassword);
	public Result<ClientVO> bindClient(ClientVO vo);
	
	/**
	 * startIndex is where the requested page of matches begins, and the PageVO carries that page.
	 */
	public PageVO<ClientVO> searchClient(String keyWord, int startIndex);
	
	public UserConfigVO getUserConfigByClientId(Long clientId);
	public UserConfigVO saveUserConfig(UserConfigVO vo);
	
	public boolean requestFriend(Long from, Long to);
	public boolean acceptFriend(Long from, Long to);
	public boolean rejectFriend(Long from, Long to);
	public boolean deleteFriend(Long userId, Long friendId);
	public List<FriendVO> getMyFriends(Long clientId);
	
	public HolidayVO getHolidayByCode(Long code);
	
	public ScheduleVO updateSchedule(ScheduleVO schedule);

	public boolean deleteSchedule(Long scheduleId);
	public List<ScheduleVO> getMySchedule(Long clientId);
	public ScheduleVO getSchedule(Long scheduleId);
	public SystemScheduleVO getSystemScheduleById(Long id);
	public ScheduleVO addSchedule(ScheduleVO schedule);

	/**
	 * Each getter returns one slice of a schedule by its id, and the update method that takes the
	 * same type writes that slice back.
	 */
	public ScheduleVOForImage getScheduleImage(Long scheduleId);
	public ScheduleVOForItems getScheduleItems(Long scheduleId);
	public ScheduleVOForLocation getScheduleLocation(Long scheduleId);
	public ScheduleVOForPartners getSchedulePartners(Long scheduleId);
	public ScheduleVOForStatus getScheduleStatus(Long scheduleId);
	public ScheduleVOForSubject getScheduleSubject(Long scheduleId);
	public ScheduleVOForTimeAndRing getScheduleTimeAndRing(Long scheduleId);
	
	/**
	 * The image update takes both the facet object and a local File holding the picture.
	 */
	public boolean updateScheduleImage(ScheduleVOForImage sfi, File image);
	public boolean updateScheduleItems(ScheduleVOForItems sfi);
	public boolean updateScheduleLocation(ScheduleVOForLocation sfl);
	public boolean updateSchedulePartners(ScheduleVOForPartners vo);
	public boolean updateScheduleTimeAndRing(ScheduleVOForTimeAndRing vo);
	public boolean updateScheduleStatus(ScheduleVOForStatus vo);
	public boolean updateScheduleSubject(ScheduleVOForSubject vo);
	public SchedulePartnerVO getPartnerByScheduleIdAndParnterId(Long scheduleId, Long userId);
	
	public SchedulePartnerVO updatePartner(SchedulePartnerVO vo);
	
	public UserMessageVO getUserMessage(Long clientId);
	public boolean delUserMessage(Long scheduleId);
	public UserMessageVO addUserMessage(UserMessageVO vo);
	
	public void addUserFeedback(UserFeedbackVO vo);
	public void addUserError(UserErrorVO vo);
	
	public List<ClientVO> getClientsByPhones(List<String> phones);

	/**
	 * Both overloads report success as a boolean, and the second also reports progress through
	 * DownladCallback.
	 */
	public boolean downloadFile(String url, File file);
	public boolean downloadFile(String url, File file, DownladCallback callback);
	
	/**
	 * Progress hook for the callback overload of downloadFile: onProcess receives an int count and
	 * answers with a boolean.
	 */
	interface DownladCallback {
		boolean onProcess(int count);
	}
}
