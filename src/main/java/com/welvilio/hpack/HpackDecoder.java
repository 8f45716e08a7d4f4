package com.welvilio.hpack;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import okhttp3.internal.http2.Header;
import okio.Buffer;
import okio.Source;

/**
 * Decodes the header blocks of one direction of an HTTP/2 connection (HPACK, RFC 7541), in the
 * order they were sent, keeping the dynamic table between blocks. The decoding is okhttp's HPACK
 * reader, which okhttp keeps package-private: it is reached by reflection.
 */
public final class HpackDecoder {

	private static final Constructor<?> READER;
	private static final Method READ_HEADERS;
	private static final Method GET_AND_RESET_HEADER_LIST;

	static
	{
		try
		{
			Class<?> reader = Class.forName("okhttp3.internal.http2.Hpack$Reader");
			READER = reader.getDeclaredConstructor(int.class, Source.class);
			READ_HEADERS = reader.getDeclaredMethod("readHeaders");
			GET_AND_RESET_HEADER_LIST = reader.getDeclaredMethod("getAndResetHeaderList");
			READER.setAccessible(true);
			READ_HEADERS.setAccessible(true);
			GET_AND_RESET_HEADER_LIST.setAccessible(true);
		}
		catch(ReflectiveOperationException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private final HpackSettings settings = new HpackSettings();
	private final Buffer source = new Buffer();
	private Object reader;

	public HpackSettings getSettings()
	{
		return settings;
	}

	/** The headers of one whole header block, pseudo-headers first as sent. */
	@SuppressWarnings("unchecked")
	public synchronized List<Header> decode(byte[] block) throws IOException
	{
		try
		{
			if(reader == null)
				reader = READER.newInstance(settings.headerTableSize, source);
			if(block != null)
				source.write(block);
			READ_HEADERS.invoke(reader);
			return (List<Header>) GET_AND_RESET_HEADER_LIST.invoke(reader);
		}
		catch(InvocationTargetException e)
		{
			// A block that can't be decoded leaves the table out of step with the sender's: the
			// next block starts a new one.
			source.clear();
			reader = null;
			Throwable cause = e.getCause();
			throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IOException(e);
		}
	}
}
