/*
 * Holds one update-server answer; renaming a field changes the JSON key Gson reads into it. Keys
 * missing from the JSON leave their fields 0 or null, which UpdateActTest relies on for the
 * dialog's default texts. Being Serializable lets it travel as the intent extra bean, and toString
 * turns it back into JSON.
 */
package com.tallara.update;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 升级服务器的应答，gson 按字段名读取
 */
public class UpdateBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int update;
	private int vercode;
	private String title;
	private String confirm_content;
	private String updateLog;
	private String apk_url;
	private String file_md5;
	private String file_path;
	private int show_count;
	private int delay_show_close_button;

	public int getUpdate() {
		return update;
	}

	public int getVercode() {
		return vercode;
	}

	public String getTitle() {
		return title;
	}

	public String getConfirm_content() {
		return confirm_content;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public String getApk_url() {
		return apk_url;
	}

	public String getFile_md5() {
		return file_md5;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public int getShow_count() {
		return show_count;
	}

	public int getDelay_show_close_button() {
		return delay_show_close_button;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
