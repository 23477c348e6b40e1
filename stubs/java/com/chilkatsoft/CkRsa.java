/*
 * Stand-in for the commercial RSA library class com.chilkatsoft.CkRsa, which no Maven registry serves
 * in a usable form. It has only the members CryptoHelper calls.
 *
 * UnlockComponent is that library's own licence check: this stand-in holds no unlock code and always
 * refuses it, with lastErrorText saying so. The RSA members do their work through the JDK's
 * java.security / javax.crypto (RSA, PKCS#1 v1.5 padding): a public key is imported from an
 * <RSAKeyValue> XML document (Modulus, Exponent in base64) or from PEM / base64 X.509 key data;
 * encryptStringENC / decryptStringENC work on the UTF-8 bytes of the text, and the encrypted side is
 * written in the encoding mode set by put_EncodingMode ("hex" or "base64"; anything else counts as base64).
 */
package com.chilkatsoft;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class CkRsa {
	private String lastErrorText = "";
	private String encodingMode = "base64";
	private PublicKey publicKey;

	public boolean UnlockComponent(String unlockCode) {
		lastErrorText = "UnlockComponent refused: this is a stand-in for the RSA library; it holds no unlock code and unlocks nothing.";
		return false;
	}

	public String lastErrorText() {
		return lastErrorText;
	}

	public void put_EncodingMode(String mode) {
		encodingMode = mode;
	}

	public boolean ImportPublicKey(String keyData) {
		try {
			String modulus = xmlElement(keyData, "Modulus");
			String exponent = xmlElement(keyData, "Exponent");
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if (modulus != null && exponent != null) {
				publicKey = factory.generatePublic(new RSAPublicKeySpec(
						new BigInteger(1, Base64.getMimeDecoder().decode(modulus)),
						new BigInteger(1, Base64.getMimeDecoder().decode(exponent))));
			}
			else {
				String base64 = keyData.replaceAll("-----[^-]*-----", "");
				publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
			}
			lastErrorText = "";
			return true;
		}
		catch (Exception e) {
			publicKey = null;
			lastErrorText = "ImportPublicKey failed: " + e;
			return false;
		}
	}

	public String encryptStringENC(String text, boolean usePrivateKey) {
		try {
			Cipher cipher = cipherFor(Cipher.ENCRYPT_MODE, usePrivateKey);
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			lastErrorText = "";
			return isHex() ? HexFormat.of().withUpperCase().formatHex(encrypted) : Base64.getEncoder().encodeToString(encrypted);
		}
		catch (Exception e) {
			lastErrorText = "encryptStringENC failed: " + e;
			return null;
		}
	}

	public String decryptStringENC(String encodedText, boolean usePrivateKey) {
		try {
			Cipher cipher = cipherFor(Cipher.DECRYPT_MODE, usePrivateKey);
			byte[] encrypted = isHex() ? HexFormat.of().parseHex(encodedText.trim()) : Base64.getMimeDecoder().decode(encodedText);
			String text = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
			lastErrorText = "";
			return text;
		}
		catch (Exception e) {
			lastErrorText = "decryptStringENC failed: " + e;
			return null;
		}
	}

	private Cipher cipherFor(int mode, boolean usePrivateKey) throws Exception {
		if (usePrivateKey) {
			throw new IllegalStateException("no private key has been imported");
		}
		if (publicKey == null) {
			throw new IllegalStateException("no public key has been imported");
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, publicKey);
		return cipher;
	}

	private boolean isHex() {
		return encodingMode != null && encodingMode.trim().equalsIgnoreCase("hex");
	}

	private static String xmlElement(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
