/*
 * Encrypts and decrypts strings, files and streams with a password-based cipher built from a seed
 * and an 8-byte salt. The constructor derives one key and sets up an encrypting and a decrypting
 * cipher from it. String methods carry ciphertext as Base64 text. File methods open both files and
 * pass them to the stream methods, which close both. If setup fails, the error is only logged and
 * the string methods throw IllegalStateException.
 */
package com.jaldelor.android.core.crypto;

import android.util.Base64;

import com.jaldelor.android.core.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class SaltnCrypt
{
	private final Log.Tagged LOG = Log.tag("Encrypt0r");
	private static final String ENCRYPTION_ALG = "PBEWithMD5AndDES";
	private static final String UTF8 = "UTF8";

	private Cipher mEncoder;
	private Cipher mDeceoder;

	public SaltnCrypt(String seed, byte[] bytes)
	{
		// The salt goes into both the key spec and the cipher parameters, so this check covers
		// both.
		if (bytes.length != 8)
			throw new IllegalArgumentException("Salt must be exactly 8 bytes long");

		try
		{
			final String algorithm = ENCRYPTION_ALG;
			// The same iteration count must be used to decrypt as to encrypt, so both ciphers
			// share this value and salt.
			final int count = 22;
			final char[] pass = seed.toCharArray();
			final byte[] salt = bytes;

			final PBEKeySpec keyspec = new PBEKeySpec(pass, salt, count);
			SecretKey key;

			key = SecretKeyFactory.getInstance(algorithm).generateSecret(keyspec);
			mEncoder = Cipher.getInstance(key.getAlgorithm());
			mDeceoder = Cipher.getInstance(key.getAlgorithm());
			final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, count);

			mEncoder.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			mDeceoder.init(Cipher.DECRYPT_MODE, key, paramSpec);
		}
		catch (Exception e)
		{
			// On failure the ciphers stay null and the object is still returned.
			LOG.e(e);
		}
	}

	public String encrypt(String data)
	{
		if (mEncoder == null)
			throw new IllegalStateException("No encoder exists. Please check the log for initialization errors");

		String encoded = null;
		try
		{
			byte[] bytes = data.getBytes(UTF8);
			byte[] results = mEncoder.doFinal(bytes);
			// Base64.DEFAULT may break long output into lines, and decrypt reads it with the same
			// flag.
			encoded = new String(Base64.encodeToString(results, Base64.DEFAULT));
		}
		catch (Exception causeItsOK)
		{
			// Any failure is logged and the method returns null instead of throwing.
			LOG.e(causeItsOK);
		}

		return encoded;
	}

	public String decrypt(String base64String)
	{
		if (mDeceoder == null)
			throw new IllegalStateException("No decoder exists. Please check the log for initialization errors");

		String decoded = null;
		try
		{
			byte[] decoding = Base64.decode(base64String, Base64.DEFAULT);
			final byte[] data = mDeceoder.doFinal(decoding);
			decoded = new String(data);
		}
		catch (Exception causeItsOK)
		{
			LOG.e(causeItsOK);
		}
		return decoded;
	}

	/**
	 * If the output can't be opened, the input is closed before rethrowing. Otherwise the stream
	 * method closes both.
	 */
	public void encrypt(File from, File to) throws FileNotFoundException, IOException
	{
		final FileInputStream in = new FileInputStream(from);
		final FileOutputStream out;
		try
		{
			out = new FileOutputStream(to);
		}
		catch (FileNotFoundException e)
		{
			in.close();
			throw e;
		}
		encrypt(in, out);
	}

	public void decrypt(File from, File to) throws FileNotFoundException, IOException
	{
		final FileInputStream in = new FileInputStream(from);
		final FileOutputStream out;
		try
		{
			out = new FileOutputStream(to);
		}
		catch (FileNotFoundException e)
		{
			in.close();
			throw e;
		}
		decrypt(in, out);
	}

	public void encrypt(InputStream from, OutputStream to) throws IOException
	{
		// Closing this stream writes the cipher's final padded block, so output is complete only
		// after close.
		final CipherOutputStream encryptOut = new CipherOutputStream(new BufferedOutputStream(to), mEncoder);
		final BufferedInputStream in = new BufferedInputStream(from);

		final byte[] buffer = new byte[1024];
		int count;
		try
		{
			while ((count = in.read(buffer)) > 0)
			{
				encryptOut.write(buffer, 0, count);
			}
		}
		finally
		{
			try
			{
				// The cipher stream is closed first so its final block is written. The input is
				// then closed even if that close throws.
				encryptOut.close();
			}
			finally
			{
				in.close();
			}
		}
	}

	public void decrypt(InputStream from, OutputStream to) throws IOException
	{
		final OutputStream out = new BufferedOutputStream(to);
		// Decryption happens as bytes are read, and the final block is checked when the input runs
		// out.
		final CipherInputStream in = new CipherInputStream(new BufferedInputStream(from), mDeceoder);

		final byte[] buffer = new byte[1024];
		int count;
		try
		{
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			try
			{
				out.close();
			}
			finally
			{
				in.close();
			}
		}
	}
}
