/*
 * Minimal carrier of a type code and an optional text value, with a text item typed ZERO and an
 * empty item typed NO_VALUE whose value is null.
 */
package app.jaltetia;

import static app.jaltetia.DavConstants.NO_VALUE;
import static app.jaltetia.DavConstants.ZERO;

public interface Item {
  int type();
  String getValue2();

  public static class TextItem implements Item {

    public TextItem(String v) {
      value = v;
    }

    String value;

    @Override
    public String getValue2() {
      return value;
    }

    @Override
    public int type() {
      return ZERO;
    }
  }

  public static class EmptyItem implements Item {

    @Override
    public String getValue2() {
      return null;
    }

    @Override
    public int type() {
      return NO_VALUE;
    }
  }
}
