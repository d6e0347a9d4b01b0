/*
 * Represents one remote Drive entry, addressed by a separator-joined path of prefix, '-', account
 * and remote path, and implements CloudFile on the Drive files API. Most operations first call
 * initService to get the Drive.Files handle. They then resolve the remote path to a file id
 * through StringMapCache, with pathResolver as the loader, and run the request. When an error
 * message contains "401 unauthorized", they drop the account's session, re-initialise and retry
 * once. Outcomes are recorded in the shared status field that getKind returns. On the Android main
 * thread, listing, deleting and loading metadata run on a worker thread joined with the
 * THREAD_JOIN_MS timeout.
 */
package my.remote;

import android.content.Context;
import android.os.Looper;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.jaltetia.CloudFile;
import app.jaltetia.EntryFilter;
import app.jaltetia.GoogleDriveSession;
import my.adbanner.BackupUtils;
import my.adbanner.PathUtil;

import static app.jaltetia.DavConstants.THREAD_JOIN_MS;
import static app.jaltetia.DavConstants.FLAG_BIT1073M;
import static app.jaltetia.DavConstants.FLAG_BIT2048_B;
import static app.jaltetia.DavConstants.FLAG_BIT536M;
import static app.jaltetia.DavConstants.FLAG_BIT64;
import static app.jaltetia.DavConstants.FLAG_ENCODE;
import static app.jaltetia.DavConstants.FLAG_INITIAL;
import static app.jaltetia.DavConstants.SEPARATOR_RS;
import static app.jaltetia.DavConstants.STATUS_ERROR;
import static app.jaltetia.DavConstants.STATUS_OK;

/**
 * Equality and hashing use only the path string, so two instances for the same path are equal
 * whatever metadata each has loaded.
 */
public class DriveFile implements CloudFile {

    /**
     * Starts at FLAG_INITIAL and is overwritten by the network methods with STATUS_OK, a session
     * error code, or a value combined with FLAG_BIT64 or FLAG_ENCODE; getKind returns it
     * unchanged.
     */
    int status = FLAG_INITIAL;
    String path;
    /**
     * Boxed so that null can mean "not known yet"; size() and getLastModified() test for null
     * before loading remote metadata.
     */
    Boolean folder;
    Long lastModified;
    Long size;
    Context context;
    /**
     * Derived once from the path prefix; the FLAG_BIT536M and FLAG_BIT1073M bits switch the root
     * query and the single-item mode.
     */
    int typeFlags;
    /**
     * True for entries built from a listing or after fetchMetadata completes; ensureMetadata
     * fetches only while this is false.
     */
    boolean metadataLoaded;
    /**
     * Set by initService and cleared by releaseService and close; methods that use it
     * re-initialise first, because a finished call may have nulled it.
     */
    Drive.Files files;

    /**
     * Creates a DriveFile descriptor.
     *
     * @param path full path (scheme, '-', account and remote path joined by the separator).
     * @param folder directory flag.
     * @param context context used to obtain the Drive service.
     */
    public DriveFile(String path, boolean folder, Context context) {
        // Leaves size and lastModified null and metadataLoaded false, so the first size() or
        // getLastModified() call triggers a remote fetch.
        this.path = path;
        this.folder = folder;
        this.context = context;
        this.typeFlags = computeTypeFlags();
    }

    /**
     * Creates a DriveFile with pre-fetched metadata (used when listing).
     *
     * @param path full path.
     * @param folder directory flag.
     * @param size file size in bytes.
     * @param lastModified last-modified timestamp in millis.
     * @param context context used to obtain the Drive service.
     */
    public DriveFile(String path, boolean folder, long size, long lastModified, Context context) {
        this.path = path;
        this.folder = folder;
        this.lastModified = lastModified;
        this.size = size;
        this.metadataLoaded = true;
        // Entries created from a listing start with status 0 instead of FLAG_INITIAL, and their
        // metadata is already in place.
        this.status = 0;
        this.context = context;
        this.typeFlags = computeTypeFlags();
    }


    private int computeTypeFlags() {
        if (path.startsWith("gdrv://")) return FLAG_BIT2048_B;
        if (path.startsWith("gdr2://")) return FLAG_BIT2048_B | FLAG_BIT536M;
        if (path.startsWith("gdr3://")) return FLAG_BIT2048_B | FLAG_BIT1073M;
        return FLAG_BIT2048_B;
    }


    @Override
    public void close() { releaseService(); }

    /**
     * The error code comes back through the one-element err array and becomes the status when no
     * service is available. Returns true only when a non-null Files handle was stored. It is
     * called again after removeSession so that the retry uses a freshly obtained service.
     */
    boolean initService() {
        int err[] = new int[1];
        Drive service = GoogleDriveSession.getDrive(path, context, err);
        if (service == null) {
            status = err[0];
            return false;
        }
        files = service.files();
        if (files == null) {
            status = STATUS_ERROR;
            return false;
        } else {
            status = STATUS_OK;
            return true;
        }
    }

    private void releaseService() {
        files = null;
    }

    // Drive query literals need backslashes and quotes escaped
    private static String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped; otherwise the backslash added before
        // each quote would be doubled too. Example: O'Brien\x becomes O\'Brien\\x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    // Path segments: [0]=prefix, [1]='-', [2]=account, [3]=remotePath

    final StringMapCache.MapLoader pathResolver = new StringMapCache.MapLoader() {
        // Resolves a remote path such as "/a/b" to an id one level at a time. "/a" is looked up by
        // name under the root, or under shared-with-me for gdr2. "/a/b" takes the parent id for
        // "/a" from partialCache, or by recursion, then looks for 'b' inside that parent. Each
        // level it resolves is stored in partialCache; it returns null when files is unset or any
        // level is missing.
        @Override
        public String load(HashMap partialCache, String query) throws IOException {
            if (files == null) return null;
            // end == 0 means a single top-level segment such as "/Docs"; when there is no slash at
            // all (end == -1), the else branch returns null at its first check.
            int end = query.lastIndexOf('/');
            FileList result;
            if (end == 0) {
                if ((typeFlags & FLAG_BIT1073M) != 0) {
                    // gdr3:// single item: its id or link is encoded in the path prefix
                    try {
                        String[] segs = path.split(SEPARATOR_RS);
                        String encoded = segs[0].substring(7);
                        String decoded = BackupUtils.decodePath(encoded);
                        String fileId = extractFileId(decoded);
                        File f = files.get(fileId).setFields("id").execute();
                        if (f != null) {
                            partialCache.put(query, f.getId());
                            return f.getId();
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return null;
                }
                String parentQstr;
                if ((typeFlags & FLAG_BIT536M) != 0)
                    parentQstr = "sharedWithMe=true and trashed=false";
                else
                    parentQstr = "'root' in parents and trashed=false";

                // substring(1) strips the leading slash, so "/Docs" searches for name='Docs'; with
                // a page size of 1, only one of several same-named items is returned.
                String this_q = parentQstr + " and name='" + escapeQuery(query.substring(1)) + "'";
                result = files.list()
                        .setSpaces("drive")
                        .setQ(this_q)
                        .setFields("files(id)")
                        .setPageSize(1)
                        .execute();
            } else {
                if (end <= 0) return null;

                String this_q;

                String parent = query.substring(0, end);
                String parent_id = (String) partialCache.get(parent);

                if (parent_id == null) {
                    // Each recursive call climbs one level until it reaches a cached ancestor or
                    // the top-level case; a null at any level aborts the whole lookup.
                    parent_id = load(partialCache, parent);
                    if (parent_id == null) return null;
                }

                this_q = "'" + parent_id + "'" + " in parents" + " and trashed=false and name='" + escapeQuery(query.substring(end + 1)) + "'";
                result = files.list()
                        .setSpaces("drive")
                        .setQ(this_q)
                        .setFields("files(id)")
                        .setPageSize(1)
                        .execute();
            }

            if (!result.getFiles().isEmpty()) {
                String id = result.getFiles().get(0).getId();
                partialCache.put(query, id);
                return id;
            }

            return null;
        }
    };

    /**
     * Both markers, "folders/" and "/file/d/", are 8 characters long, so adding 8 lands on the id.
     * Example: "…/folders/ABC?usp=x" has no '/' after the id, so the cut falls at '?' and the
     * result is "ABC". A string with neither marker is returned as is.
     */
    private String extractFileId(String url) {
        int idx = url.indexOf("folders/");
        if (idx < 0) idx = url.indexOf("/file/d/");
        if (idx < 0) return url; // assume it is already an ID
        idx += 8;
        int end = url.indexOf('/', idx);
        if (end < 0) end = url.indexOf('?', idx);
        return end < 0 ? url.substring(idx) : url.substring(idx, end);
    }


    /**
     * A size missing from the response, as when the field was not requested, is reported as 0.
     */
    private long fileSize(File f) {
        Long val = f.getSize();
        return (val == null) ? 0L : val;
    }

    private long modifiedMillis(File f) {
        com.google.api.client.util.DateTime dt = f.getModifiedTime();
        return (dt != null) ? dt.getValue() : 0L;
    }

    /**
     * Resolves seg[3] under the key "prefix<TAB>account" and fetches only the requested fields.
     * When the path does not resolve, size and lastModified are zeroed, FLAG_BIT64 is set and null
     * is returned. On an authorisation error it retries once after a new session, and exceptions
     * from that retry propagate. Other IOExceptions are rethrown.
     */
    private File fetchFile(String[] seg, String fields) throws IOException {
        String seg0 = seg[2];
        try {
            String fid = StringMapCache.get(seg[0]+"\t"+seg[2], seg[3], pathResolver);
            if (fid == null) {
                size = lastModified = 0L;
                status = FLAG_BIT64;
                metadataLoaded = false;
                return null;
            }
            return files.get(fid).setFields(fields).execute();
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(seg0);
                if (!initService()) {
                    return null;
                }
                String fid = StringMapCache.get(seg[0]+"\t"+seg[2], seg[3], pathResolver);
                if (fid == null) {
                    size = lastModified = 0L;
                    status = FLAG_BIT64;
                    metadataLoaded = false;
                    return null;
                }
                return files.get(fid).setFields(fields).execute();
            }
            if (e instanceof IOException) throw (IOException) e;
        }
        // Other non-401 failures end here with the cached metadata left as it was.
        status = STATUS_OK | FLAG_BIT64;
        return null;
    }


    /**
     * Always builds a top-level path ("/" plus the name) under the same prefix and account,
     * whatever seg[3] holds; it is used for the gdr3 single item. Times are cut to whole seconds,
     * for example 12345 ms becomes 12000. The filter receives the name with a leading slash.
     */
    public void addFile(String[] seg, File f, EntryFilter filter, ArrayList results) {
        String fname = "/" + f.getName();
        String mimeType = f.getMimeType();
        boolean isFolder = ("application/vnd.google-apps.folder".equals(mimeType));
        if (filter == null || filter.accept(fname, true, !isFolder)) {
            results.add(new DriveFile(seg[0] + SEPARATOR_RS + "-" + SEPARATOR_RS + seg[2] + SEPARATOR_RS + fname,
                    isFolder, fileSize(f), (modifiedMillis(f)/1000)*1000, context));
            // Caches the name-to-id mapping, so later operations on this entry skip the path
            // lookup.
            StringMapCache.put(seg[0] + "\t" + seg[2], fname, f.getId());
        }
    }

    /**
     * At the account root (fewer than 4 segments) it lists root children, or shared-with-me items
     * for gdr2; otherwise it lists the children of the resolved folder id. Pages hold up to 1000
     * items and nextPageToken is followed. Any exception that escapes, including one from a 401
     * retry, ends with STATUS_OK | FLAG_BIT64.
     */
    private void listFolder(String[] seg, ArrayList results, EntryFilter filter) {
        if (!initService()) return;
        try {
            status = STATUS_OK;
            String qstr;
            String folderId;
            // Locks on the Files handle during path resolution, the same lock that fetchMetadata
            // and getMimeType hold around fetchFile.
            synchronized (files) {
                if (seg.length < 4) {
                    if ((typeFlags & FLAG_BIT536M) != 0) qstr = "sharedWithMe=true and trashed=false";
                    else qstr = "'root' in parents and trashed=false";
                } else {
                    folderId = StringMapCache.get(seg[0] + "\t" + seg[2], seg[3], pathResolver);
                    if (folderId == null) {
                        status = FLAG_BIT64;
                        return;
                    }
                    qstr = "'" + folderId + "' in parents and trashed=false";
                }
            }

            FileList fl;
            try {
                fl = files.list()
                        .setSpaces("drive")
                        .setQ(qstr)
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)")
                        .setPageSize(1000)
                        .execute();
            } catch (Exception e) {
                String msg = String.valueOf(e.getMessage()).toLowerCase();
                // The first list call is retried once with a new session; if that retry fails, the
                // outer catch records the error.
                if (msg.indexOf("401 unauthorized") >= 0) {
                    GoogleDriveSession.removeSession(seg[2]);
                    if (!initService()) {
                        return;
                    }
                    status = STATUS_OK;
                    synchronized(files) {
                        fl = files.list()
                                .setSpaces("drive")
                                .setQ(qstr)
                                .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)")
                                .setPageSize(1000)
                                .execute();
                    }
                }
                else {
                    status = STATUS_OK | FLAG_BIT64;
                    return;
                }
            }

            // An empty listing is told apart from a missing path: an unresolved path gives
            // FLAG_BIT64, and a missing or trashed item gives FLAG_ENCODE. An existing, untrashed
            // item, such as an empty folder, keeps STATUS_OK with no entries.
            if (fl == null || fl.getFiles().isEmpty()) {
                if (seg.length >= 4) {
                    // check if it is a file
                    folderId = StringMapCache.get(seg[0] + "\t" + seg[2], seg[3], pathResolver);
                    if (folderId == null) {
                        status = FLAG_BIT64;
                    } else {
                        File file = files.get(folderId)
                                .setFields("id, name, size, modifiedTime, mimeType, trashed")
                                .execute();
                        if (file == null || file.getTrashed()) status = FLAG_ENCODE;
                    }
                }
            } else {
                addFiles(seg, fl, filter, results);
                String nextPageToken = null;
                // Follows at most 1000 further pages and stops early at the first empty page.
                for (int i = 0 ; i < 1000 ; i++) {
                    nextPageToken = fl.getNextPageToken();
                    if (nextPageToken == null) break;
                    fl = files.list()
                            .setSpaces("drive")
                            .setQ(qstr)
                            .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)")
                            .setPageSize(1000)
                            .setPageToken(nextPageToken)
                            .execute();
                    if (fl != null && !fl.getFiles().isEmpty()) addFiles(seg, fl, filter, results);
                    else break;
                }
            }

        } catch (Exception e) {
            status = STATUS_OK | FLAG_BIT64;
        }
        releaseService();
    }

    /**
     * In gdr3 mode the account root lists just one item: the id decoded from the prefix, fetched
     * directly and added through addFile at the top level.
     */
    private void listSingleFile(String[] seg, ArrayList results, EntryFilter filter) {
        // gdr3:// single item: its id or link is encoded in the path prefix
        if (!initService()) return;
        try {
            status = STATUS_OK;
            String encoded = seg[0].substring(7);
            String decoded = BackupUtils.decodePath(encoded);
            String fileId = extractFileId(decoded);
            File f;
            try {
                f = files.get(fileId)
                        .setFields("id, name, size, modifiedTime, mimeType, trashed")
                        .execute();
            } catch (Exception e) {
                String msg = String.valueOf(e.getMessage()).toLowerCase();
                if (msg.indexOf("401 unauthorized") >= 0) {
                    GoogleDriveSession.removeSession(seg[2]);
                    if (!initService()) {
                        return;
                    }
                    status = STATUS_OK;
                    synchronized (files) {
                        f = files.get(fileId)
                                .setFields("id, name, size, modifiedTime, mimeType, trashed")
                                .execute();
                    }
                } else {
                    status = STATUS_OK | FLAG_BIT64;
                    return;
                }
            }
            if (f == null) {
                status = FLAG_ENCODE;
            } else {
                addFile(seg, f, filter, results);
            }
        } catch (Exception e) {
            status = STATUS_OK | FLAG_BIT64;
        }
        releaseService();
    }

    /**
     * Each child path is the listed path plus the name. For example, seg[3] "/a" and name "b" give
     * ".../a/b" and the cache key "/a/b", while at the root the base is "/". "." and ".." are
     * skipped, and here the filter receives the bare name without a slash.
     */
    private void addFiles(String[] seg, FileList fl, EntryFilter filter, java.util.ArrayList results) {
        String basePath;
        for (File f : fl.getFiles()) {
            String fname = f.getName();
            if (".".equals(fname) || "..".equals(fname)) continue;
            String fpath;
            String mimeType = f.getMimeType();
            boolean isFolder = ("application/vnd.google-apps.folder".equals(mimeType));
            if (filter != null && !filter.accept(fname, true, !isFolder)) continue;
            if (seg.length < 4) basePath = "/";
            else basePath = seg[3]+"/";
            fpath = seg[0]+SEPARATOR_RS+"-"+SEPARATOR_RS+seg[2]+SEPARATOR_RS+basePath+f.getName();
            DriveFile backup = new DriveFile(fpath, isFolder, fileSize(f), (modifiedMillis(f)/1000)*1000, context);
            results.add(backup);
            StringMapCache.put(seg[0]+"\t"+seg[2], basePath+fname, f.getId());
        }
    }

    /**
     * With a parentId the new item is placed in that folder; with null, no parents are set.
     * Returns the id of the created item and needs files to be initialised.
     */
    private String uploadFile(String name, AbstractInputStreamContent content, String parentId) throws IOException {
        File meta = new File();
        meta.setName(name);
        Drive.Files.Create create;
        if (parentId != null) {
            meta.setParents(Collections.singletonList(parentId));
            create = files.create(meta, content);
            return create.setFields("id, parents").execute().getId();
        } else {
            create = files.create(meta, content);
            return create.setFields("id").execute().getId();
        }
    }

    /**
     * Streams by id directly, with no path resolution. The account whose session is reset comes
     * from this object's own path, and a failed retry returns null without touching status.
     */
    public InputStream openMedia(String fileId) {
        if (!initService()) return null;
        if (files == null) return null;
        try {
            return files.get(fileId).executeMediaAsInputStream();
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(path.split(SEPARATOR_RS)[2]);
                if (!initService()) return null;
                try {
                    return files.get(fileId).executeMediaAsInputStream();
                } catch (Exception e2) {
                    return null;
                }
            }
            status = STATUS_OK | FLAG_BIT64;
            return null;
        }
    }

    /**
     * Looks for an untrashed item with the exact name in the parent or root, up to 10 matches.
     * With several matches it sorts them by modifiedTime ascending, so the oldest wins: times 200
     * and 100 return the item at 100. Matches beyond the first ten are never seen.
     */
    private String findFileId(String name, String parentId) throws IOException {
        String q = parentId != null
                ? ("name='" + escapeQuery(name) + "' and '" + parentId + "' in parents and trashed=false")
                : ("name='" + escapeQuery(name) + "' and 'root' in parents and trashed=false");
        List<File> found = files.list()
                .setSpaces("drive").setFields("files(id, modifiedTime)").setPageSize(10)
                .setQ(q).execute().getFiles();
        if (found.size() == 0) return null;
        if (found.size() == 1) return found.get(0).getId();
        else {
            // several matches: take the first one ordered by modified time
            ArrayList<File> match_lst = new ArrayList<>(found);
            Collections.sort(match_lst, new Comparator() {
                public int compareModified(File lhs, File rhs) {
                    return Long.compare(lhs.getModifiedTime().getValue(), rhs.getModifiedTime().getValue());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareModified((File)lhs, (File)rhs);
                }
            });
            return match_lst.get(0).getId();
        }
    }

    /**
     * Returns the id of an existing item with that name, otherwise creates a zero-length item and
     * returns its id. If creation fails it returns fid, which is null at that point.
     */
    public String findOrCreateFile(String name, String contentType, String parentId) {
        if (!initService()) return null;
        if (files == null) return null;
        String fid;
        try {
            fid = findFileId(name, parentId);
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(path.split(SEPARATOR_RS)[2]);
                if (!initService()) return null;
                status = STATUS_OK;
                try {
                    fid = findFileId(name, parentId);
                } catch (Exception e2) {
                    return null;
                }
            } else {
                status = STATUS_OK | FLAG_BIT64;
                return null;
            }
        }
        if (fid != null) return fid;
        try {
            // The empty content recreates its stream on each call, so it reports retrySupported as
            // true.
            AbstractInputStreamContent content = new AbstractInputStreamContent(contentType) {
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
                @Override public boolean retrySupported() { return true; }
                @Override public long getLength() { return 0L; }
            };
            return uploadFile(name, content, parentId);
        } catch (Exception e) {
            return fid;
        }
    }

    /**
     * Returns an HTTP-style code and sets the remote modified time to modifyTime millis. The
     * results are 200 on success; 503 when there is no service or on a non-JSON error; 401 when
     * re-initialising after a 401 fails; otherwise the JSON error's status code. Example: a 404
     * sets STATUS_OK | FLAG_BIT64 and returns 404. A failed 401 retry also ends there and returns
     * 401.
     */
    public int updateContent(AbstractInputStreamContent content, String fileId, long modifyTime) {
        if (!initService()) return 503;
        if (files == null) return 503;
        File meta = new File();
        meta.setModifiedTime(new DateTime(modifyTime));
        try {
            files.update(fileId, meta, content).execute();
            return 200;
        } catch (GoogleJsonResponseException e) {
            int statusCode = e.getStatusCode();
            if (statusCode == 401) {
                GoogleDriveSession.removeSession(path.split(SEPARATOR_RS)[2]);
                if (!initService()) return 401;
                status = STATUS_OK;
                try {
                    files.update(fileId, meta, content).execute();
                    return 200;
                } catch (Exception e2) {
                    // fall through to error
                }
            }
            status = STATUS_OK | FLAG_BIT64;
            return statusCode;
        } catch (Exception e) {
            return 503;
        }
    }

    public int updateFile(java.io.File file, String contentType, String fileId, long modifyTime) {
        AbstractInputStreamContent content = new FileContent(contentType, file);
        return updateContent(content, fileId, modifyTime);
    }

    /**
     * Uses the same name-and-parent query as findFileId. When nothing matches it either returns
     * null or creates an item with the folder mime type; with several matches the oldest by
     * modifiedTime is chosen.
     */
    private String findOrCreateFolder(String name, String parentId, boolean createIfNotExists) throws IOException {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(name);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        String q;

        if (parentId != null) q = "name='" + escapeQuery(name) + "' and '" + parentId + "' in parents and trashed=false";
        else q = "name='" + escapeQuery(name) + "' and 'root' in parents and trashed=false";

        FileList result = files.list()
                .setSpaces("drive")
                .setQ(q)
                .setFields("files(id, modifiedTime)")
                .setPageSize(10)
                .execute();
        com.google.api.services.drive.model.File folder;
        if (result.getFiles().size() == 0) {
            if (!createIfNotExists) return null;
            folder = files.create(fileMetadata).setFields("id").execute();
        }
        else if (result.getFiles().size() == 1) {
            folder = result.getFiles().get(0);
        }
        else {
            ArrayList match_lst = new ArrayList<>(result.getFiles());
            Collections.sort(match_lst, new Comparator() {
                public int compareModified(File lhs, File rhs) {
                    return Long.compare(lhs.getModifiedTime().getValue(), rhs.getModifiedTime().getValue());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareModified((File) lhs, (File) rhs);
                }
            });
            folder = (com.google.api.services.drive.model.File)match_lst.get(0);
        }
        return folder.getId();
    }

    /**
     * Always creates the folder when it is missing; returns null after any failure that is not
     * recovered by the single retry.
     */
    public String ensureFolder(String name, String parentId) {
        if (!initService()) return null;
        if (files == null) return null;
        try {
            return findOrCreateFolder(name, parentId, true);
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(path.split(SEPARATOR_RS)[2]);
                if (!initService()) return null;
                status = STATUS_OK;
                try {
                    return findOrCreateFolder(name, parentId, true);
                } catch (Exception e2) {
                    return null;
                }
            }
            status = STATUS_OK | FLAG_BIT64;
        }
        return null;
    }

    @Override
    public int getKind() { return status; }

    @Override
    public String getAbsolutePath() { return path;}

    /**
     * Returns the last component of the remote path, for example "b.txt" for "/a/b.txt", and an
     * empty string at the account root.
     */
    @Override
    public String getValue2() {
        String[] seg = path.split(SEPARATOR_RS);
        if (seg.length < 4 ) return "";
        int idx = seg[3].lastIndexOf('/');
        String fname = seg[3].substring(idx + 1);
        return fname;
    }

    @Override
    public java.io.File getLocalFile(Context context) {
        String[] seg = path.split(SEPARATOR_RS);
        // The second segment is forced to "-" before PathUtil maps the segments to a local file.
        seg[1] = "-";
        return PathUtil.localFile(context, seg);
    }

    @Override
    public boolean writeFrom(InputStream is) {
        return true;
    }

    /**
     * On the main thread the network call runs on a worker, because Android rejects network I/O
     * there. The join waits at most THREAD_JOIN_MS. If the worker is still running
     * then, false is returned while the delete may still complete.
     */
    @Override
    public boolean delete() {
        // The one-element array lets the worker hand its result back; an exception while starting
        // or joining leaves false.
        final boolean[] result = new boolean[1];
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        result[0] = deleteRemote();
                    }
                });
                t.start();
                t.join(THREAD_JOIN_MS);
            }
            catch (Exception e) { }
        } else {
            result[0] = deleteRemote();
        }
        return result[0];
    }

    /**
     * The account root (fewer than 4 segments) cannot be deleted. Otherwise the id is resolved,
     * using the cache, and deleted, with one retry on an authorisation error.
     */
    private boolean deleteRemote() {
        if (!initService()) return false;
        status = STATUS_OK;
        String[] seg = path.split(SEPARATOR_RS);
        if (seg.length < 4) return false;
        try {
            String fid = StringMapCache.get(seg[0]+"\t"+seg[2], seg[3], pathResolver);
            if (fid == null) {
                status = FLAG_BIT64;
                return false;
            }
            files.delete(fid).execute();
            return true;
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(seg[2]);
                if (!initService()) return false;
                status = STATUS_OK;
                try {
                    String fid = StringMapCache.get(seg[0]+"\t"+seg[2], seg[3], pathResolver);
                    if (fid == null) {
                        status = FLAG_BIT64;
                        return false;
                    }
                    files.delete(fid).execute();
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
            status = STATUS_OK | FLAG_BIT64;
        }
        return false;
    }

    @Override
    public int type() { return typeFlags; }

    @Override
    public List listFiltered(EntryFilter filter) {
        ArrayList results = new ArrayList();
        String[] seg = path.split(SEPARATOR_RS);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (seg.length < 4 && (typeFlags & FLAG_BIT1073M) != 0) {
                            listSingleFile(seg, results, filter);
                        } else {
                            listFolder(seg, results, filter);
                        }
                    }
                });
                t.start();
                t.join(THREAD_JOIN_MS);
                if (t.isAlive()) {
                    status = STATUS_OK | FLAG_BIT64;
                    return new ArrayList();
                }
            }
            catch (java.lang.InterruptedException e) { }
        } else {
            if (seg.length < 4 && (typeFlags & FLAG_BIT1073M) != 0) {
                listSingleFile(seg, results, filter);
            } else {
                listFolder(seg, results, filter);
            }
        }
        return results;
    }

    @Override
    public boolean isFolder() { return folder.booleanValue(); }

    /**
     * The result reports whether the metadata finished loading. On the main thread that is false
     * when the worker did not finish within THREAD_JOIN_MS.
     */
    private boolean ensureMetadata() {
        if (!metadataLoaded) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchMetadata();
                        }
                    });
                    t.start();
                    t.join(THREAD_JOIN_MS);
                }
                catch (Exception e) { }
            } else {
                fetchMetadata();
            }
        }
        return metadataLoaded;
    }

    @Override
    public long getLastModified() {
        if (lastModified != null) return lastModified;
        ensureMetadata();
        return (lastModified != null) ? lastModified : 0L;
    }

    @Override
    public InputStream openInputStream2(long pos, long length) {
        if (!initService()) return null;
        if (files == null) return null;
        status = STATUS_OK;
        String[] seg = path.split(SEPARATOR_RS);
        try {
            String fid = StringMapCache.get(seg[0]+"\t"+seg[2], seg[3], pathResolver);
            if (fid == null) {
                status = FLAG_BIT64;
                return null;
            }
            if (pos >= 0 && length > 0) {
                Drive.Files.Get get = files.get(fid);
                HttpHeaders headers = new HttpHeaders();
                headers.setRange("bytes="+pos+"-"+(pos+length-1));
                get.setRequestHeaders(headers);
                return get.executeMediaAsInputStream();
            } else {
                return files.get(fid).executeMediaAsInputStream();
            }
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(seg[2]);
                if (!initService()) return null;
                status = STATUS_OK;
                try {
                    String fid = StringMapCache.get(seg[0]+"\t"+seg[2], seg[3], pathResolver);
                    if (fid == null) {
                        status = FLAG_BIT64;
                        return null;
                    }
                    if (pos >= 0 && length > 0) {
                        Drive.Files.Get get = files.get(fid);
                        HttpHeaders headers = new HttpHeaders();
                        headers.setRange("bytes="+pos+"-"+(pos+length-1));
                        get.setRequestHeaders(headers);
                        return get.executeMediaAsInputStream();
                    } else {
                        return files.get(fid).executeMediaAsInputStream();
                    }
                } catch (Exception ex) {
                    return null;
                }
            }
            status = STATUS_OK | FLAG_BIT64;
        }
        return null;
    }

    @Override
    public void setLastModifiedTime(long t) {
        // Updates only the local value; nothing is sent to Drive.
        lastModified = t;
    }

    /**
     * Root entries (fewer than 4 segments) become folders with zero size and time, without a
     * query. Folders always get zero size and time; a missing or trashed item sets FLAG_ENCODE, or
     * STATUS_OK | FLAG_ENCODE for files.
     */
    private void fetchMetadata() {
        String[] seg = path.split(SEPARATOR_RS);
        if (!initService()) return;
        try {
            com.google.api.services.drive.model.File f;
            if (seg.length < 4) {
                folder = true;
                size = lastModified = 0L;
            } else {
                synchronized(files) {
                    f = fetchFile(seg, "id, name, size, modifiedTime, mimeType, trashed");
                    if (folder) {
                        lastModified = size = 0L;
                        if (f == null || f.getTrashed()) {
                             status = FLAG_ENCODE;
                        }
                    } else {
                        if (f != null && !f.getTrashed()) {
                            lastModified = (modifiedMillis(f)/1000)*1000;
                            size = fileSize(f);
                        } else {
                            size = lastModified = 0L;
                            status = STATUS_OK | FLAG_ENCODE;
                        }
                    }
                }
            }
            // Reached even when fetchFile returned null, so a path that did not resolve is marked
            // loaded and not fetched again; only an exception leaves it false for a later retry.
            metadataLoaded = true;
            releaseService();
        } catch (Exception e) {
            size = lastModified = 0L;
            status = STATUS_OK | FLAG_BIT64;
            metadataLoaded = false;
        }
    }

    @Override
    public String getMimeType() {
        String[] seg = path.split(SEPARATOR_RS);
        if (typeFlags == FLAG_BIT2048_B) return seg[2];
        if (!initService()) return null;
        com.google.api.services.drive.model.File f;
        synchronized(files) {
            try {
                f = fetchFile(seg, "owners(displayName,emailAddress)");
            } catch (Exception e){
                size = lastModified = 0L;
                status = STATUS_OK | FLAG_BIT64;
                metadataLoaded = false;
                return null;
            }
        }
        if (f == null) return null;
        List<User> owners = f.getOwners();
        if (owners != null && owners.size() > 0) {
            StringBuilder fb = new StringBuilder();
            for (User owner : owners) {
                fb.append('\n').append(owner.getDisplayName()).append('(').append(owner.getEmailAddress()).append(')');
            }
            return fb.substring(1);
        }
        return null;
    }

    /**
     * Unlike findOrCreateFile, it does not look for an existing item first, so repeated calls with
     * the same name create separate items.
     */
    public String createEmptyFile(String name, String contentType, String parentId) {
        if (!initService()) return null;
        if (files == null) return null;
        AbstractInputStreamContent content = new AbstractInputStreamContent(contentType) {
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
            @Override public long getLength() { return 0L; }
            @Override public boolean retrySupported() { return true; }
        };
        try {
            return uploadFile(name, content, parentId);
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.indexOf("401 unauthorized") >= 0) {
                GoogleDriveSession.removeSession(path.split(SEPARATOR_RS)[2]);
                if (!initService()) return null;
                status = STATUS_OK;
                try {
                    return uploadFile(name, content, parentId);
                } catch (Exception e2) {
                    return null;
                }
            }
            status = STATUS_OK | FLAG_BIT64;
            return null;
        }
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof DriveFile)) return false;
        return (path.equals(((DriveFile) o).path));
    }

    @Override
    public long size() {
        if (size != null) return size;
        ensureMetadata();
        return (size != null) ? size : 0L;
    }

    @Override
    public void setSize(long sz) {
        size = sz;
    }

    @Override
    public CloudFile parent() {
        String[] seg = path.split(SEPARATOR_RS);
        if (seg.length < 4) return this;
        int idx = seg[3].lastIndexOf('/');
        if (idx == 0) return new DriveFile(seg[0] + SEPARATOR_RS + seg[1] + SEPARATOR_RS+seg[2], true, context);
        else return new DriveFile(seg[0] + SEPARATOR_RS + "-" + SEPARATOR_RS + seg[2] + SEPARATOR_RS + seg[3].substring(0, idx), true, context);
    }

}
