/*
 * Background service that copies whatever the url extra points to into the file named by the
 * localPath extra, in 8 KB blocks. It logs completion or the error under UpdateConfig.TAG.
 * IntentService handles the intents one at a time on a worker thread.
 */
package com.tallara.update;

import android.app.IntentService;
import android.content.Intent;

import com.pdragon.common.UserApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		String localPath = intent.getStringExtra("localPath");
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(localPath)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			UserApp.LogD(UpdateConfig.TAG, "下载完成:" + localPath);
		} catch (IOException e) {
			UserApp.LogE(UpdateConfig.TAG, "下载失败:" + url + " " + e);
		}
	}
}
