/*
 * Parses a stored server address into connection fields. The scheme before "://" selects a branch
 * that sets type flags and reads the separator-delimited fields after it; for ftp and ssh these
 * are host with optional port, user, password, an SSL flag, options and path, in that order. A
 * string without "://" becomes the path alone, and an unknown scheme leaves every field at its
 * default.
 */
package my.remote;

import app.jaltetia.DavConstants;

public class ServerUrl {

	String host;
	int port;
	/**
	 * Scheme flags from DavConstants; some schemes OR in an extra variant bit.
	 */
	int type;
	String path;
	String user;
	String password;
	String fullUrl;
	boolean anonymous;
	boolean useSsl;
	int timeout;
	String options;
	String hostPort;

	public static final ServerUrl parse(String p)
	{
		ServerUrl u = new ServerUrl();
		// n > 0 requires a non-empty scheme, so a string starting with "://" falls to the
		// path-only branch.
		int n = p.indexOf("://");
		if (n>0) {
			String prot = p.substring(0, n+3);
			if ("smb://".equals(prot)) {
				u.type = DavConstants.FLAG_BIT256_B;
				// The host part must contain a '/': "srv:1445/share" gives port 1445 and path
				// "/share", "srv/share" gives port 445; more than one ':' throws, and a
				// non-numeric port leaves port at 0.
				String[] a = (p.substring(n+3)).split(DavConstants.SEPARATOR_RS);
				String[] pt = a[0].split(":");
				if (pt.length>2)  throw new RuntimeException();

				if (pt.length==2) {
					int nx = pt[1].indexOf('/');
					try {
						u.port = Integer.parseInt(pt[1].substring(0, nx));
					} catch (Exception e) { }
					u.host = pt[0];
					u.path = pt[1].substring(nx);
					u.hostPort=u.host + ":" + u.port;
				} else {
					u.port = 445;
					int nx = pt[0].indexOf('/');
					u.host = pt[0].substring(0, nx);
					u.path = pt[0].substring(nx);
					u.hostPort=u.host;
				}
				u.fullUrl = u.hostPort +  u.path;

				// Anonymous only when both user and password are "-"; user and password then stay
				// null.
				u.anonymous = ("-".equals(a[1]) && "-".equals(a[2]));
				if (!u.anonymous) {
					u.user = a[1];
					u.password = a[2];
				}
			} else
			if ("ftp://".equals(prot)
				||
				"ssh://".equals(prot)) 
				{
					// The default port stays when the part after ':' is not a number;
					// "host:2222/x" gives 2222, and hostPort then includes it.
					int _default;
					if ("ssh://".equals(prot)) {
						_default = 22;
						u.type = DavConstants.FLAG_BIT8192;
					} else {
						_default = 21;
						u.type = DavConstants.FLAG_BIT16384;
					}
					u.port = _default;
					String[] a = (p.substring(n+3)).split(DavConstants.SEPARATOR_RS);
					String[] com = a[0].split(":");
					u.path = a[5];
					u.host = com[0];
					if (com.length > 2) throw new RuntimeException();
					String hp;
					if (com.length==2) {
						try {
							int x = com[1].indexOf('/');
							u.port = Integer.parseInt( (x<0) ? com[1] : com[1].substring(0, x)  );
						} catch (Exception e)
						{
						}
						hp = u.host + ":" + u.port;
					} else {
						// Without a port, anything from a '/' onwards is cut off the host.
						int x = u.host.indexOf('/');
						if (x>0) u.host = com[0].substring(0, x);
						hp = u.host;
					}
					u.hostPort = hp;
					u.fullUrl = hp + u.path ; 
					if ("true".equals(a[3])) {
						u.useSsl = true;
					}
					u.anonymous = ("-".equals(a[1]) && "-".equals(a[2]));
					if (!u.anonymous) {
						u.user = a[1];
						u.password = a[2];
					}
					u.options = a[4];
				} else
				if ("dbx://".equals(prot)  ||     "db2://".equals(prot)  ||      "db3://".equals(prot) ) {
					u.type=  DavConstants.FLAG_BIT1024_B | (( "db2://".equals(prot) ? DavConstants.FLAG_BIT536M : "db3://".equals(prot) ? DavConstants.FLAG_BIT1073M : 0));
					
					String[] a = (p.substring(n+3)).split(DavConstants.SEPARATOR_RS);
					u.fullUrl = a[0]; 
					// These schemes take the user from field 2 and the password from field 1, the
					// reverse of ftp and ssh.
					u.user = a[2];
					u.password = a[1];
				} else
				if ("gdrv://".equals(prot)
					||
					"gdr2://".equals(prot)
					||
					"gdr3://".equals(prot))
					{
						u.type= DavConstants.FLAG_BIT2048_B | (( "gdr2://".equals(prot) ? DavConstants.FLAG_BIT536M : "gdr3://".equals(prot) ? DavConstants.FLAG_BIT1073M : 0));
						String[] a = (p.substring(n+3)).split(DavConstants.SEPARATOR_RS);
						u.fullUrl = a[0]; 
						u.user = a[2];
						u.password = a[1];
					} else
					if ( 
						"mso://".equals(prot) 
						||
						"ms2://".equals(prot) 
						||
						"ms3://".equals(prot) 
						||
						"ms5://".equals(prot) 
						||
						"ms6://".equals(prot) 
					)
					{
						u.type= DavConstants.FLAG_FOLDER | (( "ms2://".equals(prot) ? DavConstants.FLAG_BIT536M : "ms3://".equals(prot) ? DavConstants.FLAG_BIT1073M : "ms5://".equals(prot) ? DavConstants.FLAG_BIT134M : "ms6://".equals(prot) ? DavConstants.FLAG_BIT268M : 0));
						String[] a = (p.substring(n+3)).split(DavConstants.SEPARATOR_RS);
						u.fullUrl = a[0]; 
						u.user = a[2];
						u.password = a[1];
					} else
					if ("dav://".equals(prot)) {
						String[] a = (p.substring(n+3)).split(DavConstants.SEPARATOR_RS);
						u.fullUrl = a[0];
						u.hostPort = u.fullUrl;
						u.host = u.hostPort;
						// Field 3 holds a timeout here and must be numeric, or parseInt throws.
						u.timeout = Integer.parseInt(a[3]);
						u.user = a[1];
						u.password = a[2];
						// Only the user field decides anonymous access for this scheme.
						u.anonymous = u.user.equals("-");
						u.options = a[4];
						u.path = a[5];
					}
		} else {
			u.path  = p;
		}
		return u;
	}

	@Override
	public String toString()
	{
		// host,path,user,options,anonymous,useSsl
		return host + "," + path + "," + user + "," + options + "," + anonymous + "," + useSsl;
	}
}
