/*
 * Builds a JSON report of every installed package, keyed by package name, and picks APKs to upload
 * alongside it. collect first calls loadExtraFileList, which fills collectedFileList and
 * collectedPackageNames with active device admin apps and with non-system apps that request
 * SYSTEM_ALERT_WINDOW, skipping any whose signature matches the whitelist from CollectorService.
 * collect then parses each package, hashes its APK, and sets apkUploaded when the package is in
 * that list. getExtraFiles returns the list built by the latest collect, so collect must run
 * before it.
 */
package dk.alvivia.cirk.collectors;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import dk.alvivia.cirk.collectors.utils.Hashing;
import dk.alvivia.cirk.collectors.utils.PackageParser;
import dk.alvivia.cirk.service.CollectorService;
import dk.alvivia.cirk.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static dk.alvivia.cirk.constants.Constants.JSON_INDENT;

public class ApplicationCollector implements DataCollector {
	private static final String TAG = "ApplicationCollector";
	
	/**
	 * Upload entries rebuilt on each loadExtraFileList call; each is named by the APK's first hash
	 * and points at its source path.
	 */
	private List<CollectedFile> collectedFileList;
	/**
	 * Package names already in collectedFileList; used to avoid duplicate entries and to decide
	 * apkUploaded in collect.
	 */
	private ArrayList<String> collectedPackageNames;

	@Override
	public String collect(Context context) throws JSONException {
		PackageManager pm = context.getPackageManager();
		JSONObject applicationsObject = new JSONObject();
		// GET_SIGNATURES is what fills pi.signatures for the whitelist lookup further down.
		List<PackageInfo> packages = pm
				.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
		//Check for any extra files that exist to be uploaded in list
		loadExtraFileList(context);
		
		// The apkUploaded decision in this loop reads collectedPackageNames, so loadExtraFileList
		// has to run before it.
		for (PackageInfo pi : packages) {
			JSONObject applicationObject = PackageParser.parsePackage(pm, pi);

			JSONArray broadcastReceivers = PackageParser.getBroadcastReceivers(pi, pm);

			applicationObject.put("broadcastReceivers", broadcastReceivers);
			
			
			//Add SHA256/MD5 hash of APK file
			if (pi.applicationInfo.publicSourceDir != null) {
				// A failure opening or hashing the APK is logged, and the package entry is still
				// stored, just without the hash fields.
				try {
					File appFile = new File(pi.applicationInfo.publicSourceDir);
					FileInputStream fileStream = new FileInputStream(appFile);
					// The first hash is stored as apkSHA256 and, for uploaded APKs, as
					// apkFileName, the same name loadExtraFileList gave the CollectedFile.
					String filenames[] =  Hashing.hash(fileStream, "SHA256", "MD5");
					fileStream.close();
					//Check if name is in collectedPackageNames
					boolean uploadApk = false;
					if (collectedPackageNames.contains(pi.packageName)) {
						Log.i(TAG, "Collecting package apk : " + pi.packageName);
						uploadApk = true;
					}
					// The whitelist is consulted only for APKs not being uploaded, so uploaded
					// entries never carry a "whitelisted" field.
					if (uploadApk) {
						applicationObject.put("apkUploaded", true);
						applicationObject.put("apkFileName", filenames[0]);
					} else {
						applicationObject.put("apkUploaded", false);
						String whitelistedBy = getWhitelistCertName(context, pi.signatures);
						if (whitelistedBy != null) {
							Log.d(TAG, pi.packageName + " : is whitelisted by : " + whitelistedBy);
							applicationObject.put("whitelisted", whitelistedBy);
						}
					}
					applicationObject.put("apkSHA256", filenames[0]);
					applicationObject.put("apkMD5", filenames[1]);
				} catch (Exception e) {
					Log.logException(TAG, e);
				}
			}
			applicationsObject.put(pi.packageName, applicationObject);
		}
		return applicationsObject.toString(JSON_INDENT);
	}
	
	/**
	 * Returns Certificate name of whitelisted application
	 */
	private String getWhitelistCertName(Context context, Signature[] packageSignatures) {
		// Compares every whitelist entry against each package signature with Signature.equals and
		// returns the key of the first match. It returns null when no whitelist is loaded, when
		// nothing matches, or when the check throws, for example when packageSignatures is null.
		Map<String, Signature> signatures = CollectorService.getWhiteListSignatures();
		if (signatures == null) {
			Log.w(TAG, "Whitelist JSON null");
			return null;
		}
		try {
			Log.d(TAG, "getWhitelistCertName provided : " + packageSignatures.length + " signature(s)");
			Set<String> keys = signatures.keySet();	
			for (String key : keys) {
				Signature sig = signatures.get(key);
				for (Signature s: packageSignatures) {
					// If several entries match, the map's key iteration order decides which key is
					// returned.
					if (sig.equals(s)){
						Log.d(TAG, "Whitelisted by " + key + ", do not collect");
						return key;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not verify application whitelist");
			Log.logException(TAG, e);
			return null;
		}
		Log.d(TAG, "Not whitelisted, can collect");
		return null;

	}


	/**
	 * Get Extra files to upload for collector
	 */
	private void loadExtraFileList(Context context) {
		// Both lists are replaced on every call, so entries from an earlier collect are dropped.
		collectedFileList = new ArrayList<CollectedFile>();
		collectedPackageNames = new ArrayList<String>();
		//Get Active admins for device
		DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> activeAdmins = dm .getActiveAdmins();
		PackageManager pm = context.getPackageManager();
		//Check their signature against the Whitelist
		if (activeAdmins != null) {
			// Admin apps skip only on a whitelist match, not on system flags or permissions; if
			// the whitelist check itself throws, the app is still collected.
			for (ComponentName cn: activeAdmins) {
				//Check for installed application with GET_SIGNATURES
				try {
					PackageInfo pi = context.getPackageManager().getPackageInfo(cn.getPackageName(),
							PackageManager.GET_SIGNATURES);
					Log.d(TAG, "Check whitelist status of admin app : " + cn.getPackageName());
					String wl = getWhitelistCertName(context, pi.signatures);
					if (wl != null) {
						Log.d(TAG, "Application cert found in whitelist, not collecting");
						continue;
					}	
				} catch (Exception e) {
					Log.e(TAG, "Could not verify whitelisting for : " + cn.getPackageName());
					Log.logException(TAG, e);
				}
				try {
					//If not matching, Get APK, hash and add to Collection
					ApplicationInfo info = pm.getApplicationInfo(cn.getPackageName(), PackageManager.GET_META_DATA);
					//Get SHA-256 Name and add to file list
					if (info.publicSourceDir != null) {
						// Guards against the same package being listed twice; the stream name here
						// is the APK file's own name.
						if (!collectedPackageNames.contains(cn.getPackageName())) {
							File apkFile = new File(info.publicSourceDir);
							FileInputStream fileStream = new FileInputStream(apkFile);
							String filenames[] =  Hashing.hash(fileStream, "SHA256", "MD5");
							fileStream.close();
							Log.i(TAG, "Will collect : " + info.packageName + " as : " + filenames[0]);
							collectedFileList.add(new CollectedFile(filenames[0], info.publicSourceDir, apkFile.getName()));
							collectedPackageNames.add(cn.getPackageName());
						}
					}
				} catch (Exception e) {
					// Errors here are logged without the exception, and the admin app is simply
					// left out.
					Log.e("getExtraFiles", "Could not collect APK file for : " + cn.getPackageName());
				}
			}
		}

		//Check installed applications with GET_SIGNATURES, GET_PERMISSIONS
		List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(              
				PackageManager.GET_SIGNATURES |
				PackageManager.GET_PERMISSIONS);
		// Second pass: whitelisted apps are skipped first, then system and updated system apps,
		// and what remains is collected if it requests SYSTEM_ALERT_WINDOW.
		if (installedPackages != null) {
			for (PackageInfo pi: installedPackages) {
				Log.d(TAG, "Check whitelist status of : " + pi.packageName);
				if (getWhitelistCertName(context, pi.signatures) != null) { //Check against whitelist
					Log.w(TAG, "Application cert found in whitelist, not collecting");
					continue;
				} 
				if ( ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)  ||
						((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
					Log.w(TAG, pi.packageName + " is system / updated system, not collecting");
					continue;
				}
				//Check if application has "SYSTEM_ALERT_WINDOW" permission
				String[] requested = pi.requestedPermissions;
				if (requested != null) {
					for (String request : requested) {
						if (request.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
							Log.d(TAG, "APP " + pi.packageName + " : " + request);
							Log.d(TAG, "Detected SYSTEM ALERT WINDOW");
							//Get package to APK and add to collection
							if (!collectedPackageNames.contains(pi.packageName)) {
								try {
									ApplicationInfo info = pm.getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
									File srcFile = new File(info.publicSourceDir);
									InputStream in = new FileInputStream(srcFile);
									String filenames[] =  Hashing.hash(in, "SHA256", "MD5");
									in.close();
									Log.i(TAG, "Collect : " + info.packageName + " as : " + filenames[0]);
									// Unlike the admin pass, the stream name comes from
									// PackageParser.getUploadFileName rather than the raw APK file
									// name.
									String fileName = PackageParser.getUploadFileName(info);
                                    collectedFileList.add(new CollectedFile(filenames[0], info.publicSourceDir, fileName));
									collectedPackageNames.add(pi.packageName);
								} catch (Exception e) {
									Log.e(TAG, "Could not add " + pi.packageName +  " to SYSTEM ALERT WINDOW list");
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public CollectedFile[] getExtraFiles(Context context) {
		// Copies the list from the latest collect into an array; the list only exists once collect
		// has run.
		return collectedFileList.toArray(new CollectedFile[collectedFileList.size()]);
	}

	@Override
	public boolean canCollect(Context context) {
		return true;
	}

	@Override
	public String getName() {
		return "Applications";
	}

	@Override
	public void setRunInfo(String devID, String identity, String server, long timeStamp) {
		// Nothing to do here
	}

	@Override
	public boolean providesZip() {
		return true;
	}

}
