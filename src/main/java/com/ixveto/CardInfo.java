/*
 * Plain data holder for a member's profile and the lists of games bought and played, grouped under
 * one returnData object beside a return code and description.
 */
package com.ixveto;

import java.util.List;

public class CardInfo {
	
	public String returnCode;
	public String returnDesc;
	public returnData returnData;

	class MemberInfo{
		public String nickName;
		public String gender;
		public String genderText;
		public String birth;
		public String memberLevelText;
		public String email;
		public String cellphone;
		public String checkTime;
		
	}
	class GameListBuy{
		public String id;
		public String amt;
		public String themeName;
		public String gameId;
		public String buyDate;
		public String gameName;
	}
	class GameListPlayed{
		public String id;
		public String amt;
		public String themeName;
		public String playFlag;
		public String gameId;
		public String playDate;
		public String gameName;
	}
	
	/**
	 * The nested type shares its name with the field above, so returnData names both a field and a
	 * type inside CardInfo.
	 */
	class returnData{
		MemberInfo memberInfo;
		List<CardInfo.GameListBuy> gameListBuy;
		List<CardInfo.GameListPlayed> gameListPlayed;
	}
	
}
