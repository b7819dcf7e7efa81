/*
 * Describes one HTTP request to the game server: the endpoint, GET or POST, and the query and body
 * parameters. getAPIAddress adds the query parameters to the endpoint, and getRequestMethod gives
 * the method name from the flag.
 */
package com.lanmenex.marchenNocturneX;

import java.util.Map;

public class SendGameServerProductInfo 
{
	Map<String, String> getInfoMap;
	Map<String, String> postInfoMap;
	boolean isGetModeRequestMethod = true;
	String serverAPIAddress = "";
	
	/**
	 * Leaves both maps null, so getAPIAddress cannot be used on an object built this way.
	 */
	public SendGameServerProductInfo(){};



	public SendGameServerProductInfo(String apiAddress, boolean getModeRequestMethod, Map<String, String> serverGetInfo, Map<String, String> serverPostInfo)
	{
		this.serverAPIAddress = apiAddress;
		this.isGetModeRequestMethod = getModeRequestMethod;
		this.getInfoMap = serverGetInfo;
		this.postInfoMap = serverPostInfo;
	}

	public Map<String, String> getPostInfo()
	{
		return postInfoMap;
	}


public String getAPIAddress()
{
	String apiAddress = this.serverAPIAddress;
	// An empty query map returns the endpoint unchanged. Keys and values are appended without
	// encoding, in the map's iteration order.
	if(getInfoMap.size() != 0)
	{
		apiAddress += "?";
		int index = 0;
		for(String key : getInfoMap.keySet())
		{
			apiAddress += key  + "=";
			apiAddress += getInfoMap.get(key);
			// The separator is added after every pair except the last. For example, {a=1, b=2} on
			// "api" gives "api?a=1&b=2".
			if(index < getInfoMap.size() - 1)
			{
				apiAddress += "&";
			}
			index++;
		}
	}        	        

	return apiAddress;
}

public String getRequestMethod()
{
	String requestMethod = isGetModeRequestMethod ? "GET" : "POST";

	return requestMethod;
}

}
