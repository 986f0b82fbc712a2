/*
 * Keeps a per-device license record in a text file whose lines are each passed through
 * PathCipher.encodePath: app version, license type, then a usage value, plus a fourth reminder
 * count for FREE records. init must run after context is set: it creates the file on first launch
 * and caches the type in licenseType. The query methods reread the file on every call.
 * consumeUsage and refreshFreeTrial rewrite the whole file, so every writer must keep the same
 * line order that the readers skip through.
 */
package com.jd.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * All state is static, so every caller shares one license record and one cached type.
 */
public class LicenseManager {
	/**
	 * Must be assigned before init runs, because init uses it for the package manager and
	 * preferences.
	 */
	public static Context context;
	/**
	 * Cached copy of the file's type line, set by init and used by consumeUsage to choose which
	 * counter to decrement.
	 */
	public static String licenseType = "FREE"; // FREE, LIMITED or another type
	public static String appVersion = "1.0";
	/**
	 * Declared before licenseFilePath because static initializers run in text order, and the path
	 * needs this value already set.
	 */
	public static String authorId = FriendHelper.getDeviceIdSuffix();
	/**
	 * Built once at class load as the ".author" folder path, then "/", the device suffix and
	 * ".jdaut".
	 */
	private static String licenseFilePath = 
		FileUtil.getFolderPath(".author") + "/" + 
		LicenseManager.authorId +
		".jdaut";
	
	/**
	 * Reads the installed version, makes sure a license file exists on the first run, and
	 * refreshes the cached type; any failure is only logged, leaving the earlier field values in
	 * place.
	 */
	public static void init() {
		try {
			PackageInfo pi =
				context.getPackageManager().getPackageInfo(
	                context.getPackageName(),
	                0
				);
			
			LicenseManager.appVersion =
				pi.versionName;
			
			SharedPreferences shared =
				context.getSharedPreferences(
						pi.packageName, 
					    Context.MODE_PRIVATE
				);
			
			// The flag lives in preferences named after the package, so the file check runs only
			// until the flag has been committed once.
			boolean feeInited = 
				shared.getBoolean(
					"FeeInited", 
					false
				);
			
			if (!feeInited) {
				File f =
					new File(
						LicenseManager.licenseFilePath
					);
				
				// An existing file is kept, so a record from an earlier install of the app is
				// reused rather than reset.
				if (!f.exists()) {
					LicenseManager.createLicenseFile();
				}
				
				SharedPreferences.Editor sharedEditor = 
					shared.edit();
				
				sharedEditor.putBoolean(
					"FeeInited", 
					true
				);
				
				sharedEditor.commit();
			}
			
			// Runs on every init, so changes written to the file since the last launch reach
			// consumeUsage.
			LicenseManager.licenseType = LicenseManager.readLicenseType();
		} catch (Exception e) {
			Log.e("Vault", e.getMessage());
		}
	}
	
	/**
	 * Overwrites the record with three lines; the licenseType parameter is what gets written, and
	 * the cached licenseType field is left unchanged.
	 */
	public static void writeLicense(String licenseType, int remaining) {
		File licenseFile = null;
		OutputStreamWriter writer = null;
		BufferedWriter bWriter = null;
		
		try {
			licenseFile = new File(
					licenseFilePath
			);
			
			writer = new OutputStreamWriter(
					new FileOutputStream(
						licenseFile
					)
			);
			
			bWriter = new BufferedWriter(
					writer
			);
			
			bWriter.write(
				PathCipher.encodePath(
					LicenseManager.appVersion
				)
			);
			
			bWriter.newLine();
			
			bWriter.write(
					PathCipher.encodePath(
						licenseType
					)
			);
			
			bWriter.newLine();
			
			// No fourth line is written, so afterwards readRemainingCount finds no reminder line
			// and hasRemaining returns false.
			bWriter.write(
					PathCipher.encodePath(
							"" + remaining
					)
			);
			
		} catch (Exception e) {
			Log.e("com.jd.friend", e.getMessage());
		} finally {
			try {
				if(bWriter!=null) {
					bWriter.flush();
					bWriter.close();
				}
				
				if(writer!=null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e1) {
				Log.e("com.jd.friend", e1.getMessage());
			}
		}
	}
	
	/**
	 * Missing file, FREE type and any read or parse failure all yield true; only LIMITED and other
	 * types can deny.
	 */
	public static boolean isAllowed() {
		boolean isAllowed = true;
		
		File licenseFile = new File(
				LicenseManager.licenseFilePath
		);
		
		if (licenseFile.exists()) {
			InputStreamReader reader = null;
			BufferedReader bReader = null;
			
			try {
				reader = new InputStreamReader(
						new FileInputStream(
								licenseFile
						)
				);
				
				bReader = new BufferedReader(
						reader
				);
				
				bReader.readLine(); // Skip app version string
				
				String licenseTypeString = 
					PathCipher.decodePath(
						bReader.readLine()
					);
				
				if (licenseTypeString.equals("FREE")) {
					isAllowed = true;
				} else if (licenseTypeString.equals("LIMITED")) {
					float usage = 
						Float.parseFloat(
							PathCipher.decodePath(
								bReader.readLine()
							)
					);
					
					// For example, a stored 0.1 allows and 0.2 denies.
					isAllowed = usage < 0.2f;
				} else {
					int usage =
						Integer.parseInt(
							PathCipher.decodePath(
								bReader.readLine()
							)
						);
					
					// Any type other than FREE and LIMITED expects an integer usage line, allowed
					// while it stays at 49 or below.
					isAllowed = usage < 50;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bReader!=null) {
						bReader.close();
					}
					
					if (reader!=null) {
						reader.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else {
			isAllowed = true;
		}
		
		return isAllowed;
	}
	
	/**
	 * Returns false when the file is missing or unreadable; otherwise the LIMITED and integer
	 * branches return the opposite of isAllowed's thresholds.
	 */
	public static boolean isLicensed() {
		boolean isLicensed = false;
		
		File licenseFile = new File(
				LicenseManager.licenseFilePath
		);
		
		if (licenseFile.exists()) {
			InputStreamReader reader = null;
			BufferedReader bReader = null;
			
			try {
				reader = new InputStreamReader(
						new FileInputStream(
								licenseFile
						)
				);
				
				bReader = new BufferedReader(
						reader
				);
				
				bReader.readLine(); // Skip app version string
				
				String licenseTypeString = 
					PathCipher.decodePath(
						bReader.readLine()
					);
				
				if (licenseTypeString.equals("FREE")) {
					String numAllowedOperationsString = 
						PathCipher.decodePath(
								bReader.readLine()
						);
					
					// For FREE, the third line is the trial count, so a record of "5" counts as
					// licensed and "0" does not.
					isLicensed = !numAllowedOperationsString.equals("0");
				} else if (licenseTypeString.equals("LIMITED")) {
					float usage = 
						Float.parseFloat(
							PathCipher.decodePath(
								bReader.readLine()
							)
					);
					
					isLicensed = !(usage < 0.2f);
				} else {
					int usage =
						Integer.parseInt(
							PathCipher.decodePath(
								bReader.readLine()
							)
						);
					
					isLicensed = !(usage < 50);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bReader!=null) {
						bReader.close();
					}
					
					if (reader!=null) {
						reader.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return isLicensed;
	}
	
	/**
	 * Reads the FREE counters, adds five trials, uses up one reminder and writes the record back
	 * as FREE whatever type it held before.
	 */
	public static void refreshFreeTrial() {
		File licenseFile = new File(
				LicenseManager.licenseFilePath
		);
		
		InputStreamReader iReader = null;
		BufferedReader bReader = null;
		
		int trials = 0;
		int freeReminders = 0;
		
		try {
			iReader = new InputStreamReader(
					new FileInputStream(
							licenseFile
					)
			);
			
			bReader = new BufferedReader(
					iReader
			);
			
			bReader.readLine(); // Skip app version string
			
			bReader.readLine();	// Skip type string

			// For example, a record with 0 trials and 2 reminders becomes 5 trials and 1 reminder.
			trials =
				Integer.parseInt(
					PathCipher.decodePath(
						bReader.readLine()
					)
			) + 5;
			
			// If any read or parse fails, the counters keep their value at that point, starting
			// from 0, and those are what get written.
			freeReminders = 
				Integer.parseInt(
					PathCipher.decodePath(
						bReader.readLine()
					)
			) - 1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bReader!=null) {
					bReader.close();
				}
				
				if (iReader!=null) {
					iReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		OutputStreamWriter oWriter = null;
		BufferedWriter bWriter = null;
		
		// FileOutputStream truncates the file, so the full four-line record must be rewritten in
		// the order the readers expect.
		try {
			oWriter = new OutputStreamWriter(
					new FileOutputStream(
							licenseFile
					)
			);
			
			bWriter = new BufferedWriter(
					oWriter
			);
			
			bWriter.write(
				PathCipher.encodePath(
					appVersion
				)
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
					"FREE"
				)
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
						"" + trials
				)
			);
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
						"" + freeReminders
				)
			);
			
			bWriter.flush();
			oWriter.flush();
			
			bWriter.close();
			oWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bWriter!=null) {
					bWriter.flush();
					bWriter.close();
				}
				
				if (oWriter!=null) {
					oWriter.flush();
					oWriter.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the third line as a number: 0 for FREE, the float for LIMITED, the integer for other
	 * types, and 0 when the file is missing or unreadable.
	 */
	public static float readRemaining() {
		float remaining = 0.0f;
		
		File licenseFile = new File(
				licenseFilePath
		);
		
		if (licenseFile.exists()) {
			InputStreamReader reader = null;
			BufferedReader bReader = null;
			
			try {
				reader = new InputStreamReader(
						new FileInputStream(
								licenseFile
						)
				);
				
				bReader = new BufferedReader(
						reader
				);
				
				bReader.readLine(); // Skip app version string
				
				String licenseTypeString = 
					PathCipher.decodePath(
						bReader.readLine()
					);
				
				if (licenseTypeString.equals("FREE")) {
					remaining = 0.0f;
				} else if (licenseTypeString.equals("LIMITED")) {
					remaining = 
						Float.parseFloat(
							PathCipher.decodePath(
								bReader.readLine()
							)
					);
				} else {
					// The integer is widened to float so every branch fits the float return type.
					remaining = 
						Integer.parseInt(
							PathCipher.decodePath(
								bReader.readLine()
							)
					);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bReader!=null) {
						bReader.close();
					}
					
					if (reader!=null) {
						reader.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return remaining;
	}
	
	/**
	 * Reads the fourth line, the FREE reminder count, ignoring the type line.
	 */
	private static int readRemainingCount() {
		int result = 0;
		
		File licenseFile = new File(
				licenseFilePath
		);
		
		InputStreamReader reader = null;
		BufferedReader bReader = null;
		
		try {
			reader = new InputStreamReader(
					new FileInputStream(
							licenseFile
					)
			);
			
			bReader = new BufferedReader(
					reader
			);
			
			bReader.readLine();	// Skip app version
			bReader.readLine();	// Skip license type
			bReader.readLine();	// Skip usage count
			
			String remainingString = 
				bReader.readLine();
			
			if (remainingString!=null) {
				remainingString = PathCipher.decodePath(
						remainingString
				);
			}
			
			// A missing fourth line leaves the string null, parseInt throws NumberFormatException,
			// and the result stays 0.
			result = Integer.parseInt(remainingString);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bReader!=null) {
					bReader.close();
				}
				
				if (reader!=null) {
					reader.close();
				}
			}catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the decoded second line, falling back to FREE only when opening or reading the file
	 * throws.
	 */
	private static String readLicenseType() {
		String result = "FREE";
		
		File licenseFile = new File(
				licenseFilePath
		);
		
		InputStreamReader reader = null;
		BufferedReader bReader = null;
		
		try {
			reader = new InputStreamReader(
					new FileInputStream(
							licenseFile
					)
			);
			
			bReader = new BufferedReader(
					reader
			);
			
			bReader.readLine();	// Skip app version
			
			String encodedLicenseType =
				bReader.readLine();
			
			if (encodedLicenseType!=null) {
				encodedLicenseType = PathCipher.decodePath(
						encodedLicenseType
				);
			}
			
			// A missing type line yields null
			result = encodedLicenseType;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bReader!=null) {
					bReader.close();
				}
				
				if (reader!=null) {
					reader.close();
				}
			}catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * For example, a newly created record with reminder count 2 gives true, and one written by
	 * writeLicense gives false.
	 */
	public static boolean hasRemaining() {
		return LicenseManager.readRemainingCount() > 0;
	}
	
	/**
	 * Depends on the cached type from init rather than the file; types other than FREE and LIMITED
	 * consume nothing.
	 */
	public static void consumeUsage() {
		if (LicenseManager.licenseType.equals("FREE")) {
			LicenseManager.decrementFree();
		} else if (LicenseManager.licenseType.equals("LIMITED")) {
			LicenseManager.decrementLimited();
		}
	}
	
	/**
	 * Writes the starting record: the current app version, FREE, 5 trials and 2 reminders.
	 */
	private static void createLicenseFile() {
		File licenseFile = null;
		
		OutputStreamWriter writer = null;
		BufferedWriter bWriter = null;
		
		try {
			licenseFile =
				new File(LicenseManager.licenseFilePath);
			
			if (!licenseFile.exists()) {
				licenseFile.createNewFile();
			}
			
			writer =
				new OutputStreamWriter(
						new FileOutputStream(
								licenseFile
						)
				);
			
			bWriter =
				new BufferedWriter(writer);
			
			bWriter.write(
				PathCipher.encodePath(
					LicenseManager.appVersion
				)	
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
					"FREE"
				)	
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
					"5"
				)	
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
					"2"
				)	
			);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bWriter!=null) {
					bWriter.flush();
					bWriter.close();
				}
				
				if (writer!=null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lowers the FREE trial count by one and keeps the reminder count, rewriting all four lines.
	 */
	private static void decrementFree() {
		File f = new File(
				licenseFilePath
		);
		
		InputStreamReader iReader = null;
		BufferedReader bReader = null;
		
		OutputStreamWriter writer = null;
		BufferedWriter bWriter = null;
		
		int trials = 0;
		int remindInTrial = 0;
		
		try {
			iReader = new InputStreamReader(
					new FileInputStream(
						f
					)
			);
			
			bReader = new BufferedReader(
					iReader
			);
			
			bReader.readLine(); //	Skip app version
			
			// Skip license type
			bReader.readLine();
			
			// For example, 5 trials and 2 reminders become 4 and 2; the count is not clamped, so 0
			// becomes -1.
			trials =
				Integer.parseInt(
						PathCipher.decodePath(
							bReader.readLine()
						)
				) - 1;
			
			// If reading fails before this point, trials is still 0 and the reminder count 0, and
			// those values are written back.
			remindInTrial =
				Integer.parseInt(
					PathCipher.decodePath(
						bReader.readLine()
					)
				);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bReader!=null) {
					bReader.close();
				}
				
				if (iReader!=null) {
					iReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The read streams are closed before this point, so the file is reopened for writing only
		// after its values are captured.
		try {
			writer = new OutputStreamWriter(
					new FileOutputStream(
						f
					)
			);
			
			bWriter = new BufferedWriter(writer);
			bWriter.write(
				PathCipher.encodePath(
						appVersion
				)
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
					"FREE"
				)
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
						"" + trials
				)
			);
			
			bWriter.newLine();
			
			bWriter.write(
				PathCipher.encodePath(
						"" + remindInTrial
				)
			);
			
			bWriter.flush();
			writer.flush();
			
			bWriter.close();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bWriter!=null) {
					bWriter.flush();
					bWriter.close();
				}
				
				if (writer!=null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lowers the LIMITED usage value by 0.2 and rewrites the three-line record.
	 */
	private static void decrementLimited() {
		float remaining = 0.0f;
		
		File f = new File(
				licenseFilePath
		);
		
		InputStreamReader iReader = null;
		BufferedReader bReader = null;
		
		OutputStreamWriter writer = null;
		BufferedWriter bWriter = null;
		
		try {
			iReader = new InputStreamReader(
					new FileInputStream(
						f
					)
			);
			
			bReader = new BufferedReader(
					iReader
			);
			
			bReader.readLine(); // Skip app version
			
			// Skip license type
			bReader.readLine();
			
			// For example, a stored 1.0 becomes about 0.8; a failed read leaves remaining at 0.0,
			// which is then written.
			remaining =
				Float.parseFloat(
						PathCipher.decodePath(
							bReader.readLine()
						)
				) - 0.2f;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bReader!=null) {
					bReader.close();
				}
				
				if (iReader!=null) {
					iReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			writer = new OutputStreamWriter(
					new FileOutputStream(
						f
					)
			);
			
			bWriter = new BufferedWriter(writer);
			bWriter.write(
				PathCipher.encodePath(
						appVersion
				)
			);
			
			bWriter.newLine();
			
			// Writes the cached licenseType field rather than the type line just read, so the
			// record keeps whatever type init last loaded.
			bWriter.write(
					PathCipher.encodePath(
						licenseType
					)	
			);
			
			bWriter.newLine();
			
			bWriter.write(
					PathCipher.encodePath(
							"" + remaining
					)	
			);
			
			bWriter.flush();
			writer.flush();
			
			bWriter.close();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bWriter!=null) {
					bWriter.flush();
					bWriter.close();
				}
				
				if (writer!=null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
