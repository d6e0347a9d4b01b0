/*
 * Holds the parameters of one Graph request: a name, a result class, an optional tag and a list of
 * header options filled through addHeader.
 */
package my.remote;

import android.net.Uri;

import com.microsoft.graph.options.HeaderOption;

import java.util.ArrayList;

public class GraphRequestParams {
    String name;
    Object tag;
    Class type;
    public GraphRequestParams(String name, Class type) {
        this.name = name;
        this.type = type;
    }
    /**
     * The second argument of Uri.encode lists characters left unescaped, so here U, T, F, 8 and
     * '-' pass through as is.
     */
    public static String encodeUrlComponent(String component) {
        return Uri.encode(component,"UTF-8");
    }
    ArrayList headers = new ArrayList<HeaderOption>();
    public void addHeader(String name, String value) {
        headers.add(new HeaderOption(name,value));
    }
    public Object getTag() {
        return tag;
    }
}
