/*
 * Sends authenticated HTTP requests to the Graph REST API through HttpURLConnection, using the
 * bearer token held by the account token. Each call takes its relative URL and extra headers from
 * a GraphRequestParams. A successful JSON body is deserialized into params.tag as params.type,
 * while a failure body goes to the shared error field. Exceptions are swallowed, so callers learn
 * of failures only through return values and error.
 */
package my.remote;

import com.microsoft.graph.http.GraphErrorResponse;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.serializer.DefaultSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class GraphClient
{

	/**
	 * Last parsed failure body. A later success does not clear it.
	 */
	GraphErrorResponse error;
	OneDriveAuth.AccountToken tokenProvider;
	DefaultSerializer serializer=new DefaultSerializer();

	/**
	 * Prefixes url with a base address that a system property can override. The access token is
	 * read on every call, so a token refreshed on tokenProvider applies to the next request.
	 */
	private HttpURLConnection openConnection2(String method, String url, ArrayList headers) throws IOException
	{
		URL u=new URL(System.getProperty("maru.graph.url", "https://graph.microsoft.com/v1.0") + url);
		HttpURLConnection http=(HttpURLConnection) u.openConnection();
		http.setRequestMethod(method);
		http.addRequestProperty("SdkVersion", "graph-android-v1.7.0");
		http.addRequestProperty("Authorization", "Bearer " + tokenProvider.accessToken);
		if (headers.size() > 0)
		{
			Iterator itr=headers.iterator();
			while (itr.hasNext())
			{
				HeaderOption h=(HeaderOption)itr.next();
				String k=h.getName();
				String v=h.getValue();
				http.addRequestProperty(k, v);
			}
		}
		http.setDoInput(true);
		return http;
	}

	/**
	 * Returns the HTTP status, or -1 when no response was obtained. The whole body is read into
	 * memory and decoded as UTF-8 before parsing.
	 */
	private int send(GraphRequestParams params, String method, String query)
	{
		final byte[] buf=new byte[4096];
		String code=null;
		HttpURLConnection http=null;
		int responseCode=-1;
		try
		{
			String url=params.name;
			if (query != null)
				url += "?" + query;
			http = openConnection2(method, url, params.headers);
			InputStream ins=null;
			responseCode = http.getResponseCode();

			int c=0;
			ByteArrayOutputStream bufs=new ByteArrayOutputStream(16384);
			// A 2xx body comes from getContent and any other from getErrorStream. When that stream
			// is null, the read throws into the catch.
			ins = responseCode / 100 == 2 ? (InputStream)http.getContent() : http.getErrorStream();
			while ((c = ins.read(buf)) > 0)
			{
				bufs.write(buf, 0, c);
			}
			code = new String(bufs.toByteArray(), "UTF-8");
			if (responseCode / 100 == 2)
			{
				params.tag = this.serializer.deserializeObject(code, params.type);
			}
			else
			{
				error = serializer.deserializeObject(code,GraphErrorResponse.class);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			if (http != null)
			{
				try
					{
						http.disconnect();
					}
				catch (Exception e)
				{}
			}
		}
		return responseCode;
	}

	/**
	 * Treats 404 as success, since the item is already gone, and 403 as failure without reading
	 * the body. Any other code parses the error body and returns false.
	 */
	public boolean delete(GraphRequestParams params)
	{
		HttpURLConnection http=null;
		try
		{
			String url=params.name;
			http = openConnection2("DELETE", url, params.headers);
			InputStream ins=null;
			String code=null;
			int responseCode = http.getResponseCode();
			if (responseCode /100== 2||responseCode==404)		
				return true;			
			else if (responseCode==403 )
				return false;
			
			byte[] buf=new byte[4096];
			int c=0;
			ByteArrayOutputStream bufs=new ByteArrayOutputStream(16384);
			ins = http.getErrorStream();
			while ((c = ins.read(buf)) > 0)
			{
				bufs.write(buf, 0, c);
			}
			code = new String(bufs.toByteArray(), "UTF-8");
			error=serializer.deserializeObject(code,GraphErrorResponse.class);
		}
		catch (Exception e)
		{}
		finally
		{
			if (http != null)
			{
				try
					{
						http.disconnect();
					}
				catch (Exception e)
				{}
			}
		}
		return false;
	}

	public int get(GraphRequestParams params)
	{
		return send(params, "GET", null);
	}

	public int getWithQuery(GraphRequestParams params, String query)
	{
		return send(params, "GET", query);
	}

	/**
	 * On 2xx, returns the live body and leaves the connection open for the caller to read.
	 * Otherwise it records the error, disconnects and returns null.
	 */
	public InputStream getStream(GraphRequestParams params)
	{
		HttpURLConnection http=null;
		try
		{
			http = openConnection2("GET", params.name, params.headers);
			InputStream ins=null;
			String code=null;
			int responseCode = http.getResponseCode();
			if (responseCode / 100 == 2)
			{
				return (InputStream)http.getContent();
			}
			else
			{
				byte[] buf=new byte[4096];
				int c=0;
				ByteArrayOutputStream bufs=new ByteArrayOutputStream(16384);
				ins = http.getErrorStream();
				while ((c = ins.read(buf)) > 0)
				{
					bufs.write(buf, 0, c);
				}
				code = new String(bufs.toByteArray(), "UTF-8");
				error = serializer.deserializeObject(code, GraphErrorResponse.class);
			}
		}
		catch (Exception e)
		{}
		if (http != null)
			http.disconnect();
		return null;
	}

	/**
	 * Requests up to Integer.MAX_VALUE (2147483647) items through $top, so that a single response
	 * can cover the whole folder.
	 */
	public int listAll(GraphRequestParams params)
	{
		return send(params, "GET", "$top=" + Integer.MAX_VALUE);
	}

	public GraphClient(OneDriveAuth.AccountToken p1)
	{
		tokenProvider = p1;
	}

}
