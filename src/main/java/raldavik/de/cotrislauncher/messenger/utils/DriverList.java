/*
 * Wrapper that Moshi maps to and from a JSON object whose "userdata" array holds the drivers.
 */
package raldavik.de.cotrislauncher.messenger.utils;

import com.squareup.moshi.Json;

import raldavik.de.cotrislauncher.util.MoshiObject;

import java.util.List;

public class DriverList extends MoshiObject
{
	@Json(name = "userdata")
	public List<Driver> driverList;
}
