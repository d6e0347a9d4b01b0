// A stand-in for the EPUB library's reader (not served): reads container.xml, the package document
// (metadata, manifest, spine, cover) and the NCX or navigation document of an EPUB zip.
package epubparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import epubmodel.Author;
import epubmodel.Book;
import epubmodel.BookEntry;
import epubmodel.TocNode;
import mediatype.MimeTypes;

public class BookParser {

	/** Reads the book's structure; the entries' contents are read from zip when asked for. */
	public Book readBook(ZipFile zip) throws IOException {
		Book book = new Book();
		Element rootfile = first(parseXml(zip, "META-INF/container.xml"), "rootfile");
		if (rootfile == null) throw new IOException("META-INF/container.xml names no package document");
		String opfPath = rootfile.attr("full-path");
		Document opf = parseXml(zip, opfPath);
		String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);

		Element title = first(opf, "title");
		if (title != null) book.getMetadata().title = title.text().trim();
		for (Element creator : all(opf, "creator")) {
			book.getMetadata().getAuthors().add(new Author(creator.text().trim()));
		}

		Map<String, BookEntry> byId = new HashMap<String, BookEntry>();
		BookEntry nav = null;
		BookEntry ncx = null;
		for (Element item : all(opf, "item")) {
			String href = decode(item.attr("href"));
			ZipArchiveEntry zipEntry = zip.getEntry(resolve(base, href));
			if (zipEntry == null) continue;
			BookEntry entry = new BookEntry(zip, zipEntry, item.attr("id"), href, mediaType(item.attr("media-type"), href));
			book.getResources().add(entry);
			byId.put(item.attr("id"), entry);
			String properties = " " + item.attr("properties") + " ";
			if (properties.contains(" cover-image ")) book.coverImage = entry;
			if (properties.contains(" nav ")) nav = entry;
			if ("application/x-dtbncx+xml".equals(entry.getMediaType())) ncx = entry;
		}

		for (Element itemref : all(opf, "itemref")) {
			BookEntry entry = byId.get(itemref.attr("idref"));
			if (entry != null) book.getSpine().entries.add(entry);
		}

		if (book.coverImage == null) {
			for (Element meta : all(opf, "meta")) {
				if ("cover".equals(meta.attr("name"))) {
					BookEntry cover = byId.get(meta.attr("content"));
					book.coverImage = cover != null ? cover : book.getResources().getByHref(meta.attr("content"));
				}
			}
		}

		Element spine = first(opf, "spine");
		if (spine != null && byId.get(spine.attr("toc")) != null) ncx = byId.get(spine.attr("toc"));
		if (ncx != null) {
			Element navMap = first(parseXml(zip, resolve(base, ncx.getHref())), "navMap");
			if (navMap != null) readNavPoints(book, navMap, dir(ncx.getHref()), book.getTableOfContents().getReferences());
		} else if (nav != null) {
			Document doc = parseXml(zip, resolve(base, nav.getHref()));
			Element toc = null;
			for (Element element : all(doc, "nav")) {
				if (toc == null || element.attr("epub:type").contains("toc")) toc = element;
				if (element.attr("epub:type").contains("toc")) break;
			}
			Element list = toc == null ? null : first(toc, "ol");
			if (list != null) readNavList(book, list, dir(nav.getHref()), book.getTableOfContents().getReferences());
		}
		return book;
	}

	/** The NCX form: navPoint elements with a navLabel text and a content src, nested. */
	private void readNavPoints(Book book, Element parent, String dir, List<TocNode> out) {
		for (Element point : parent.children()) {
			if (!localName(point).equals("navpoint")) continue;
			Element label = first(point, "text");
			Element content = first(point, "content");
			TocNode node = toNode(book, label == null ? "" : label.text().trim(), content == null ? null : content.attr("src"), dir);
			out.add(node);
			readNavPoints(book, point, dir, node.getChildren());
		}
	}

	/** The EPUB 3 form: an ol of li, each with an a (or a span heading) and maybe a nested ol. */
	private void readNavList(Book book, Element list, String dir, List<TocNode> out) {
		for (Element li : list.children()) {
			if (!localName(li).equals("li")) continue;
			Element link = null;
			Element sub = null;
			for (Element child : li.children()) {
				String name = localName(child);
				if (link == null && (name.equals("a") || name.equals("span"))) link = child;
				if (sub == null && name.equals("ol")) sub = child;
			}
			TocNode node = toNode(book, link == null ? "" : link.text().trim(), link == null || !link.hasAttr("href") ? null : link.attr("href"), dir);
			out.add(node);
			if (sub != null) readNavList(book, sub, dir, node.getChildren());
		}
	}

	/** A node for a link relative to dir; its entry takes the title when it has none yet. */
	private TocNode toNode(Book book, String title, String src, String dir) {
		BookEntry entry = null;
		if (src != null) {
			int hash = src.indexOf('#');
			entry = book.getResources().getByHref(resolve(dir, decode(hash >= 0 ? src.substring(0, hash) : src)));
		}
		if (entry != null && entry.title == null && title.length() > 0) entry.title = title;
		return new TocNode(title, entry);
	}

	private static Document parseXml(ZipFile zip, String path) throws IOException {
		ZipArchiveEntry entry = zip.getEntry(path);
		if (entry == null) throw new IOException("missing " + path);
		InputStream in = zip.getInputStream(entry);
		try {
			return Jsoup.parse(in, null, "", Parser.xmlParser());
		} finally {
			in.close();
		}
	}

	/** The tag name without its namespace prefix, in lower case. */
	private static String localName(Element element) {
		String name = element.normalName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static List<Element> all(Element root, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Element element : root.getAllElements()) {
			if (localName(element).equalsIgnoreCase(name)) found.add(element);
		}
		return found;
	}

	private static Element first(Element root, String name) {
		List<Element> found = all(root, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Hrefs are URIs: percent escapes are decoded, a '+' stays. */
	private static String decode(String href) {
		try {
			return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return href;
		}
	}

	private static String dir(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** Joins dir and a relative path, dropping "." and folding ".." segments. */
	private static String resolve(String dir, String href) {
		List<String> parts = new ArrayList<String>();
		for (String part : (dir + href).split("/")) {
			if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) parts.remove(parts.size() - 1);
			else if (part.length() > 0 && !part.equals(".")) parts.add(part);
		}
		return String.join("/", parts);
	}

	/** The manifest's type, or for an HTML file listed as text/html or untyped, XHTML. */
	private static String mediaType(String declared, String href) {
		String lower = href.toLowerCase();
		if ((declared.length() == 0 || declared.equals("text/html"))
				&& (lower.endsWith(".xhtml") || lower.endsWith(".html") || lower.endsWith(".htm"))) return MimeTypes.XHTML;
		return declared;
	}
}
