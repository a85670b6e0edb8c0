/*
 * Holds one response header whose value is a string, an int or a date, with a type tag that
 * selects which of the three write() emits. Each setter replaces the tag, so the last setter
 * called wins. An unset header (tag -1) writes nothing at all.
 */
package sun.server.http;

import java.io.IOException;

import sun.server.util.ExDate;

class ResponseHeader {

    String name;
    private String strValue;
    private int intValue;
    private long dateValue;
    /**
     * -1 means unset; isSet(), write() and unsetValue() all rely on this value.
     */
    private int type = -1;

    private final static int STR_VALUE = 0;
    private final static int INT_VALUE = 1;
    private final static int DATE_VALUE = 2;

    void setValue(String value) {
        strValue = value;
        type = STR_VALUE;
    }

    void setIntValue(int i) {
        intValue = i;
        type = INT_VALUE;
    }

    void setDateValue(long date) {
        dateValue = date;
        type = DATE_VALUE;
    }

    void unsetValue() {
        type = -1;
    }

    boolean isSet() {
        if (type == -1) {
            return false;
        }
        return true;
    }

    void write(HttpOutputStream out) throws IOException {
        if (type == -1) {
            return;
        }
        out.print(name);
        out.print(": ");
        switch(type) {
          case STR_VALUE:
          if (strValue != null) {
              out.println(strValue);
          } else {
              // A null string still writes the name and ": " followed by an empty value.
              out.println();
          }
          break;
          case INT_VALUE:
          out.println(intValue);
          break;
          case DATE_VALUE:
          // The date is rendered in GMT through ExDate.toGMTString().
          out.println(new ExDate(dateValue).toGMTString());
          break;
        }
    }
}
