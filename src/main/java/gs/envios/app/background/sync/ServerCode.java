/*
 * Maps one code record to and from JSON through Gson, each field under its own key, including its
 * list position and archived flag.
 */
package gs.envios.app.background.sync;

import com.google.gson.annotations.SerializedName;

class ServerCode {
	@SerializedName("code")
	public String		code;
	@SerializedName("codeExtras")
	public String[]		codeExtras;
	@SerializedName("name")
	public String		name;
	@SerializedName("notes")
	public String		notes;
	@SerializedName("service")
	public String		service;
	@SerializedName("position")
	public int			position;
	@SerializedName("archived")
	public boolean		archived;
}
