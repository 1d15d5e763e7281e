/*
 * Loads the catalogue of guides from an encrypted JSON config and turns its Non-Consumables object
 * into GuideInfo lists. loadConfig reads the cached file at StoragePaths.logCamDir. When that file
 * is missing or unreadable and the network is up, it downloads a fresh copy for the host app;
 * otherwise it falls back to the bundled asset. Every copy is stored still encrypted and is
 * decrypted only when read. The three public loaders all call loadConfig with fromHost set, and
 * they return an empty list or null instead of throwing.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.guide.GuideComparator;
import com.tahiti.R;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class InAppConfigLoader {

	private static JSONObject loadBundledConfig(Context context) {
		try {
			String contents = FileUtil.readStreamToString(context.getAssets().open("data/mapping_file"));
			// The three PLWEFOJRGINGERA_ resource strings pass through CipherUtil.decryptDesCbc,
			// and its result becomes the first argument to decryptAesEcb, which decrypts the asset
			// text. loadConfig repeats this chain for cached and downloaded copies.
			String decryptedJSONString = CipherUtil.decryptAesEcb(CipherUtil.decryptDesCbc(context.getString(R.string.PLWEFOJRGINGERA_sk), context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)), contents);
			String configPath = StoragePaths.getInstance(context).logCamDir;
			File configFolder = new File(new File(configPath).getParent());
			configFolder.mkdirs();
			new File(configPath).createNewFile();
			// The encrypted asset text is written to the config path, so the next loadConfig finds
			// a cached file.
			FileUtil.writeTextFile(configPath, contents);
			return new JSONObject(decryptedJSONString).getJSONObject("Non-Consumables");

		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

	public static String resolveUrl(String shortName, String resourcePack, Context context) {
		String downloadUrl = resourcePack;
		// resourcePack must not be null. Any value starting with http, including https, is taken
		// as a full address and returned unchanged.
		if (downloadUrl.startsWith("http")) {
			return downloadUrl;
		}

		// Other pre-defined resource lists, such as graphics
		else if ("graphics".equalsIgnoreCase(downloadUrl)) {
			return "https://update.travelguide.example/graphics/" + shortName;
		}

		// The rest of the downloadable resource lists
		else {
			// For an app named Guide and shortName abc, the address ends in /guide/Store/abc; the
			// name is lowercased with the default locale.
			String appName = context.getString(R.string.app_name).toLowerCase(Locale.getDefault());
			return "https://iosdata.travelguide-data.example/" + appName + "/Store/" + shortName;
		}
	}

	public static ArrayList<GuideInfo> loadGuideList(boolean forceUpdate, String hostApp, Context activity) {
		ArrayList<GuideInfo> guideInfoList = new ArrayList<>();
		try {
			if (forceUpdate) {
				File configFile = new File(StoragePaths.getInstance(activity).logCamDir);
				configFile.delete();
			}
			JSONObject config = loadConfig(1, true, hostApp, activity);
			GuideInfo myGuides;
			GuideInfo availableGuides;
			if (config != null) {
				// myGuides and availableGuides are section entries, and each is added at most
				// once. The first is added when any guide has POIs and the second when any guide
				// lacks them, and both are sorted together with the guides.
				myGuides = new GuideInfo();
				myGuides.downloaded = true;
				myGuides.bundled = false;
				myGuides.shortName = activity.getString(R.string.Your_Guides);
				availableGuides = new GuideInfo();
				availableGuides.bundled = true;
				availableGuides.downloaded = false;
				availableGuides.shortName = activity.getString(R.string.Available_Guides);
				ArrayList<GuideInfo> pendingDownloadsList = new ArrayList<>();
				Iterator<String> it = config.keys();
				SuggestionDao dao = SuggestionDao.getInstance(activity);
				HashMap<String, Integer> priorityMap = GuideQueries.getDownloadStatusMap(dao);
				while (it.hasNext()) {
					String sku = it.next().toString();

					JSONObject json = config.optJSONObject(sku);
					GuideInfo guideInfo = new GuideInfo(sku, json, -1, activity);
					// The priority comes from the download status map keyed by shortName, with 1
					// passed as the fallback to TextUtils2.toInt.
					guideInfo.priority = TextUtils2.toInt(priorityMap.get(guideInfo.shortName), 1);
					boolean hiddenGuide = json.optBoolean("hidden");

					if (guideInfo.free) {
						guideInfo.free = true;
					}
					if (guideInfo.hasPois && !guideInfoList.contains(myGuides)) {
						guideInfoList.add(myGuides);
					}

					if (!guideInfo.hasPois && !guideInfoList.contains(availableGuides)) {
						guideInfoList.add(availableGuides);
					}

					// Skip the guide if it's hidden and it has no POIs.
					if (hiddenGuide && !guideInfo.hasPois) {
						// The section entry was already added above, so a hidden guide without
						// POIs can still leave the Available_Guides entry in the list.
						continue;
					}
					guideInfoList.add(guideInfo);
				}
			}
			// An exception inside the loop, such as a missing JSON object for a key, skips sorting
			// and returns the entries collected so far.
			Collections.sort(guideInfoList, new GuideComparator());
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return guideInfoList;
	}

	public static ArrayList<GuideInfo> loadAvailableGuides(Context context, String hostApp) {
		ArrayList<GuideInfo> guideInfoList = new ArrayList<>();
		try {
			JSONObject config = loadConfig(1, true, hostApp, context);
			if (config != null) {
				String sku;
				Iterator<String> it = config.keys();
				while (it.hasNext()) {
					sku = it.next().toString();
					if (TextUtils2.isBlank(sku)) continue;
					GuideInfo guideInfo = new GuideInfo(sku, config.optJSONObject(sku), 10, context);
					// Only guides whose data OfflineManager reports as present are kept. Here 10
					// is passed to the GuideInfo constructor, where loadGuideList passes -1.
					if (OfflineManager.isDataAvailable(guideInfo.shortName, context)) {
						guideInfoList.add(guideInfo);
					}
				}
			}
			Collections.sort(guideInfoList, new GuideComparator());
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return guideInfoList;
	}

	public static GuideInfo loadGuide(String shortName, String hostApp, Context context) {
		GuideInfo guideInfo = null;
		try {
			JSONObject config = loadConfig(1, true, hostApp, context);
			if (config != null) {
				if (config.has(shortName))
					guideInfo = new GuideInfo(shortName, config.getJSONObject(shortName));
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return guideInfo;
	}

	/**
	 * Retries run through the loop when an exception raises the count, and by recursion when a
	 * download is blank. Starting at 1, blank downloads at counts 1, 2 and 3 lead to a call with
	 * 4, which returns the bundled config. Having no network does the same at any count.
	 */
	private static JSONObject loadConfig(int tryCount, boolean fromHost, String hostApp, Context context) {
		int nextTryCount = tryCount;
		while (true) {
			try {
				String configPath = StoragePaths.getInstance(context).logCamDir;
				File configFile = new File(configPath);
				if (configFile.exists() && configFile.isFile()) {
					try {
						String encryptedJSONText = FileUtil.readFile(configPath);
						FileUtil.writeTextFile(configPath, encryptedJSONText);
						// A cached file that fails to decrypt or parse is logged and falls through
						// to the download path rather than being returned.
						return new JSONObject(CipherUtil.decryptAesEcb(CipherUtil.decryptDesCbc(context.getString(R.string.PLWEFOJRGINGERA_sk), context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)), encryptedJSONText)).getJSONObject("Non-Consumables");
					} catch (Exception e) {
						ExceptionReporter.logException(e, false);
					}
				}

				if (nextTryCount <= 3 && CommonUtils.isNetworkConnected(context)) {
					if (!fromHost) {
						return loadBundledConfig(context);
					}
					// This removes the whole parent folder of the config, not only the file,
					// before the new copy is written.
					FileUtil.deleteRecursively(configFile.getParentFile());
					String tempURL = String.format("%s%s/in_app/inAppConfig.dat", "https://iosdata.travelguide-data.example/", hostApp);
					String fileContent = HttpDownloader.downloadText(tempURL, context);
					if (TextUtils2.isBlank(fileContent)) {
						nextTryCount++;
						return loadConfig(nextTryCount, fromHost, hostApp, context);
					}
					configFile.getParentFile().mkdirs();
					configFile.createNewFile();
					FileUtil.writeTextFile(configPath, fileContent);
					String decryptedJSONString = CipherUtil.decryptAesEcb(CipherUtil.decryptDesCbc(context.getString(R.string.PLWEFOJRGINGERA_sk), context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)), fileContent);
					JSONObject inAppconfig = new JSONObject(decryptedJSONString);
					return inAppconfig.getJSONObject("Non-Consumables");

				} else {
					return loadBundledConfig(context);
				}
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
				nextTryCount++;
			}
		}
	}

}
