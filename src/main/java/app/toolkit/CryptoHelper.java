/*
 * Builds a per-machine key and a license description by running platform commands, reading a named
 * value from their output and turning each value into digits with encodeSerial. Both results are
 * cached in static fields for the life of the process. The command words, output markers and key
 * material all come from DP.getString. The class also wraps a Java crypto cipher and Chilkat RSA,
 * and encryptLayered and decryptLayered chain them so each layer's output feeds the next, in the
 * order of a key table.
 */
package app.toolkit;

import com.chilkatsoft.CkRsa;
import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.util.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.controlsfx.control.Notifications;

public class CryptoHelper {
	/**
	 * Does nothing when either string is blank. The error-style popup closes after three seconds.
	 */
	public static void showNotification(String title,String text) {
		if(AppWindow.isBlank(title) || AppWindow.isBlank(text) ) {
			return;
		}
		// On the FX thread the popup appears at once, centered. From any other thread it is queued
		// with Platform.runLater, because controls must be built on the FX thread, and it appears
		// at the bottom right.
		if(Platform.isFxApplicationThread()) {
			Notifications.create().title(title).text(text).hideAfter(Duration.seconds(3)).position(Pos.CENTER).showError();
		}
		else {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					Notifications.create().title(title).text(text).hideAfter(Duration.seconds(3)).position(Pos.BOTTOM_RIGHT).showError();
				}
				
			});
		}
	}
	/**
	 * Null means the key has not been found yet. getMachineKey leaves it null when no serial is
	 * read, so the next call runs the commands again.
	 */
	private static String cachedMachineKey = null;
	private static String cachedLicenseInfo = null;
	/**
	 * Returns the encoded serial on Mac or Windows, and null on any other platform or when nothing
	 * was read.
	 */
	public static final String getMachineKey() {
		if(cachedMachineKey != null) {
			return cachedMachineKey;
		}
		if(Env.isMac()) {
			String serialNumber = null;
			try {
				OutputStream os = null;
				InputStream is = null;
				Runtime runtime = Runtime.getRuntime();
			
			
				Process process = null;;
				// A launch failure is rethrown unchecked. The outer Throwable handler catches it,
				// logs it and leaves the serial empty.
				try {
					process = runtime.exec(new String[] {
							(String) DP.getString(531),
							(String) DP.getString(532),
					});
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				os = process.getOutputStream();
				is = process.getInputStream();
			
				// Closing the child's standard input gives it end-of-input at once.
				try {
					os.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
		        String line = null;
				String marker = (String) DP.getString(533);
		        try {
		           // Takes the first line containing the marker and keeps the trimmed text between
		           // its first and second colon: "X: AB12" gives "AB12", and "X: A:B" gives "A". A
		           // marker line with nothing after its first colon throws, and the serial ends up
		           // empty.
		           while ((line = br.readLine()) != null) {
		              if( line.contains( marker ) )
		               {
		            	   serialNumber = line.split(":")[1].trim();
		            	   break;
		               }
		           }
		        } catch (IOException e) {
					throw new RuntimeException(e);
				}
			
				finally {
					try {
						is.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				if(serialNumber == null) {
					serialNumber = "";
				}
			}
			catch(Throwable e) {
				AppLogger.logException(e);
				serialNumber = "";
			}
			if(serialNumber != null && !serialNumber.isEmpty()) {
				cachedMachineKey = encodeSerial(serialNumber);
			}
			return cachedMachineKey;
		}
		if(Env.isWindows()) {
			// Starts empty so that a failed command leaves a value that encodes to nothing, which
			// keeps the cache null.
			String productUuid = "";
			String serialNumber = null;
			try {
				OutputStream os = null;
				InputStream is = null;
				try {
					Runtime runtime = Runtime.getRuntime();
					Process process = null;;
					try {
						process = runtime.exec(new String[] {
								(String) DP.getString(534),
								(String) DP.getString(535),
								(String) DP.getString(536),
								(String) DP.getString(540),
						});
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					os = process.getOutputStream();
					is = process.getInputStream();
				
					try {
						os.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				
					// The output is read as whitespace-separated tokens, and the token after the
					// one equal to the property name is the value. If the matching token is the
					// last one, reading the value throws; the error is logged below and the value
					// stays empty.
					Scanner sc = new Scanner(is);
					try {
						String propName = null;;
						while (sc.hasNext()) {
							propName = sc.next();
							if (((String) DP.getString(540)).equals(propName)) {
								productUuid = sc.next().trim();
								break;
							}
						}
					}
					finally {
						try {
							sc.close();
							is.close();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}
				catch(Exception e) {
					AppLogger.logException(e);
				}
				serialNumber = productUuid;
			}
			catch (Throwable e) {
				AppLogger.logException(e);
				serialNumber = "";
			}
			serialNumber = productUuid;
			if(serialNumber != null && !serialNumber.isEmpty()) {
				cachedMachineKey = encodeSerial(serialNumber);
			}
			return cachedMachineKey;
		}
		return null;
	}

	/**
	 * Turns each character into a decimal number and joins the numbers together. A digit d becomes
	 * 120+3d, an uppercase letter k places after A becomes 180+3k, '-' becomes 260, and a
	 * lowercase letter k places after a becomes 270+3k. Then 50 is added at even indices and 10 is
	 * taken off at odd ones. Example: "A1" gives 230, then 113, so "230113". Any other character
	 * becomes "9" followed by its code, formatted with a DP pattern. Empty input gives an empty
	 * string.
	 */
	private static String encodeSerial(String serial) {
		if(serial == null) {
			return null;
		}
		String encoded = "";
		for (int i=0;i<serial.length();i++) {
			char ch = serial.charAt(i);
			int val = 0;
			if (ch >= '0' && ch <= '9') {
				val = 120 + (ch - '0') * 3;
				val = val + ((i % 2 == 1)?-10:50);
				encoded = encoded+val;
			}
			else if (ch >= 'A' && ch <= 'Z') {
				val = 180 + (ch - 'A') * 3;
				val = val + ((i % 2 == 1)?-10:50);
				encoded = encoded+val;
			}
			else if (ch == '-') {
				val = 260;
				val = val + ((i % 2 == 1)?-10:50);
				encoded = encoded+val;
			}
			else if (ch >= 'a' && ch <= 'z') {
				val = 270 + (ch - 'a') * 3;
				val = val + ((i % 2 == 1)?-10:50);
				encoded = encoded+val;
			}
			else {
				int charCode = (int)ch;
				String formatted = String.format(DP.getString(553), charCode);
				encoded = encoded + "9" + formatted;
			}			
		}
		return encoded;
	}
	/**
	 * Builds a brace-delimited string and caches it. On Mac it holds the OS name and 1. On Windows
	 * it holds the OS name, 2, and the encoded biosSerialNumber, productUuid and diskSerialNumber.
	 * On any other platform the result stays null.
	 */
	public static String getLicenseInfo() {
		if(cachedLicenseInfo != null) {
			return cachedLicenseInfo;
		}
		String osName = System.getProperty((String) DP.getString(42));
		if(Env.isMac()) {
			cachedLicenseInfo = "{"+
					((String) DP.getString(541)) + osName + "\","+
					((String) DP.getString(542)) + 1 + "\"" + "}";
		}
		if(Env.isWindows()) {
			String biosSerialNumber = "";
			String productUuid = "";
			String diskSerialNumber = "";
			// Each of the three commands has its own try, so a failing command only leaves its own
			// value empty and the others still run.
			try {
				OutputStream os = null;
				InputStream is = null;
				try {
					Runtime runtime = Runtime.getRuntime();
					Process process = null;;
					try {
						process = runtime.exec(new String[] {
								(String) DP.getString(534),
								(String) DP.getString(537),
								(String) DP.getString(536),
								(String) DP.getString(538),
						});
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					os = process.getOutputStream();
					is = process.getInputStream();
				
					try {
						os.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				
					Scanner sc = new Scanner(is);
					try {
						String propName = null;;
						while (sc.hasNext()) {
							propName = sc.next();
							if (((String) DP.getString(539)).equals(propName)) {
								biosSerialNumber = sc.next().trim();
								break;
							}
						}
					}
					finally {
						try {
							sc.close();
							is.close();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}
				catch(Exception e) {
					AppLogger.logException(e);
				}
				try {
					Runtime runtime = Runtime.getRuntime();
					Process process = null;;
					try {
						process = runtime.exec(new String[] {
								(String) DP.getString(534),
								(String) DP.getString(535),
								(String) DP.getString(536),
								(String) DP.getString(540),
						});
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					os = process.getOutputStream();
					is = process.getInputStream();
				
					try {
						os.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				
					Scanner sc = new Scanner(is);
					try {
						String propName = null;;
						while (sc.hasNext()) {
							propName = sc.next();
							if (((String) DP.getString(540)).equals(propName)) {
								productUuid = sc.next().trim();
								break;
							}
						}
					}
					finally {
						try {
							sc.close();
							is.close();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}
				catch(Exception e) {
					AppLogger.logException(e);
				}
				try {
					Runtime runtime = Runtime.getRuntime();
					Process process = null;;
					try {
						process = runtime.exec(new String[] {
								(String) DP.getString(534),
								(String) DP.getString(546),
								(String) DP.getString(536),
								(String) DP.getString(539),
						});
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					os = process.getOutputStream();
					is = process.getInputStream();
				
					try {
						os.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				
					Scanner sc = new Scanner(is);
					try {
						String propName = null;;
						while (sc.hasNext()) {
							propName = sc.next();
							if (((String) DP.getString(539)).equals(propName)) {
								diskSerialNumber = sc.next().trim();
								break;
							}
						}
					}
					finally {
						try {
							sc.close();
							is.close();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}
				catch(Exception e) {
					AppLogger.logException(e);
				}
			}
			catch (Throwable e) {
				AppLogger.logException(e);
			}
			// Cached even when every field is empty, so later calls do not run the commands again.
			cachedLicenseInfo = "{"+
					((String) DP.getString(541)) + osName + "\","+
					((String) DP.getString(542)) + 2 + "\"," +
					((String) DP.getString(543)) + encodeSerial(biosSerialNumber) + "\"," +
					((String) DP.getString(544)) + encodeSerial(productUuid) + "\"," +
					((String) DP.getString(545)) + encodeSerial(diskSerialNumber) + "\"" +
					"}";
		}
		return cachedLicenseInfo;
	}
	
	/**
	 * The text is encoded with the platform's default charset and the key with a charset named by
	 * DP. The cipher name from DP also serves as the key's algorithm name. If the cipher rejects
	 * the key's length, init throws. The output is Base64.
	 */
	public static String encryptAes(String plainText,String encryptionKey) throws Exception{
        byte[] plainTextByte = plainText.getBytes();
        Cipher cipher = Cipher.getInstance(((String) DP.getString(26)));
        SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(((String) DP.getString(27))), ((String) DP.getString(26)));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedByte = cipher.doFinal(plainTextByte);
        Base64.Encoder encoder = Base64.getEncoder();
        String encryptedText = encoder.encodeToString(encryptedByte);
        return encryptedText;
    }
	public static String decryptAes(String encryptedText,String encryptionKey) throws Exception{
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] encryptedTextByte = decoder.decode(encryptedText);
        Cipher cipher = Cipher.getInstance(((String) DP.getString(26)));
        SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(((String) DP.getString(27))), ((String) DP.getString(26)));
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedByte = cipher.doFinal(encryptedTextByte);
        // Decoded with the default charset, which matches encryptAes when both run on the same
        // platform.
        String decryptedText = new String(decryptedByte);
        return decryptedText;
    }
	
	/**
	 * If unlocking or importing the key fails, it prints Chilkat's error text and returns the
	 * input unchanged, so callers cannot tell success from failure by the result alone. The key
	 * string is imported as a public key, and a mode from DP sets how the output string is
	 * encoded.
	 */
	public static String encryptRsa(String plainText,String encryptionKey) throws Exception{
		CkRsa rsa = new CkRsa();
		boolean success = rsa.UnlockComponent((String)DP.getString(547));
		if (success != true) {
			System.out.println(rsa.lastErrorText());
			return plainText;
		}
		rsa.put_EncodingMode(((String) DP.getString(548)));
		String publicKeyXml = encryptionKey;
		success = rsa.ImportPublicKey(publicKeyXml);
		if (success != true) {
			System.out.println(rsa.lastErrorText());
			return plainText;
		}
		// False selects the imported public key for encryption.
		boolean usePrivateKey = false;
		String encryptedText = rsa.encryptStringENC(plainText,usePrivateKey );
		return encryptedText;
    }
	public static String decryptRsa(String encryptedText,String encryptionKey) throws Exception{
		CkRsa rsa = new CkRsa();
		boolean success = rsa.UnlockComponent((String)DP.getString(547));
		if (success != true) {
			System.out.println(rsa.lastErrorText());
			return encryptedText;
		}
		rsa.put_EncodingMode(((String) DP.getString(548)));
		String publicKeyXml = encryptionKey;
		success = rsa.ImportPublicKey(publicKeyXml);
		if (success != true) {
			System.out.println(rsa.lastErrorText());
			return encryptedText;
		}
		// False makes Chilkat decrypt with the imported public key, which is the only key loaded
		// here.
		boolean usePrivateKey = false;
		String decryptedText = rsa.decryptStringENC(encryptedText,usePrivateKey );
        return decryptedText;
    }

	/**
	 * Applies each row of getEncryptionKeys in order, feeding each output into the next step. A
	 * row whose type matches neither name is skipped.
	 */
	public static String encryptLayered(String plainText) throws Exception {
		String[][] keys = getEncryptionKeys();
		for(String[] key:keys) {
			if( key[0].equals(DP.getString(26))) {
				plainText = encryptAes(plainText,key[1]);
			}
			else if( key[0].equals(DP.getString(549)) ){
				plainText = encryptRsa(plainText,key[1]);
			}
		}
		
		return plainText;
	}
	/**
	 * Applies the three rows of getDecryptionKeys in order, with the cipher type first and last.
	 * Its RSA row is matched on a different DP name from the one encryptLayered uses.
	 */
	public static String decryptLayered(String encryptedText) throws Exception {
		String[][] keys = getDecryptionKeys();
		for(String[] key:keys) {
			if( key[0].equals(DP.getString(26))) {
				encryptedText = decryptAes(encryptedText,key[1]);
			}
			else if( key[0].equals(DP.getString(550)) ){
				encryptedText = decryptRsa(encryptedText,key[1]);
			}
		}
		return encryptedText;
	}
	/**
	 * Each row is {type, key}. A new array is built on every call.
	 */
	public static String[][] getDecryptionKeys() {
		String[][] keys = new String[][] {
			{DP.getString(26), DP.getString(551)},
			{DP.getString(550), DP.getString(157)},
			{DP.getString(26), DP.getString(93)}
		};
		return keys;
	}
	public static String[][] getEncryptionKeys() {
		String[][] keys = new String[][] {
			{ DP.getString(549),DP.getString(557)},
			{ DP.getString(26),DP.getString(554)}
		};
		return keys;
	}

    public static void main(String[] args) {
	}
	   
}
