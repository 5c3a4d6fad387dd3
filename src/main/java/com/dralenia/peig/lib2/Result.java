package com.dralenia.peig.lib2;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A server reply as received. PEIG replies come as the envelope {"status":…,"data":…}, where data
 * may hold a redirectUrl to open in PEIG; the app's own replies (objects without data, arrays,
 * plain values) are kept as they are, with no status, data or redirect.
 */
public class Result implements Parcelable {

	private static final String STATUS_OK = "OK";
	private static final String STATUS_LOGOUT = "LOGOUT";

	private final String content;
	private String status;
	private String data;

	public Result(String content) {
		this.content = content;
		try {
			JSONObject obj = new JSONObject(content);
			if (obj.has("data")) {
				status = obj.optString("status", null);
				data = obj.getString("data");
			}
		} catch (Exception e) {
			// not an envelope
		}
	}

	public String getContent() {
		return content;
	}

	public String getData() {
		return data;
	}

	public UriData getUriData() {
		return new UriData(data);
	}

	public boolean containsRedirectUri() {
		return data != null && getUriData().getRedirectUrl() != null;
	}

	public boolean isOK() {
		return STATUS_OK.equalsIgnoreCase(status);
	}

	public boolean isLogout() {
		return STATUS_LOGOUT.equalsIgnoreCase(status);
	}

	@Override
	public String toString() {
		return "Result{" + content + "}";
	}

	/**
	 * The data of an envelope read as an object; redirectUrl is null when it holds none.
	 */
	public static class UriData {
		private String redirectUrl;

		UriData(String data) {
			try {
				redirectUrl = new JSONObject(data).optString("redirectUrl", null);
			} catch (Exception e) {
				// data is no object
			}
		}

		public String getRedirectUrl() {
			return redirectUrl;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
	}

	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		@Override
		public Result createFromParcel(Parcel in) {
			return new Result(in.readString());
		}

		@Override
		public Result[] newArray(int size) {
			return new Result[size];
		}
	};

}
